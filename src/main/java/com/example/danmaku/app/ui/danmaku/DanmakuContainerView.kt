/*
 * Shows scrolling comment bubbles over its content. Callers hand items to addDanmaku, which drops
 * duplicates and error text and pushes the rest onto a pending queue. A posted Runnable drains
 * that queue at the style config's send interval. Each drained item gets a pooled or freshly
 * inflated view, a track chosen by free horizontal space, a Y offset derived from the container
 * height, and an ObjectAnimator that slides translationX from the right edge to past the left
 * edge. The animator sits in the view's plain tag and the track in the tag_track_index tag, and
 * selection, editing and clearing reach the running animation through that tag. Touches on empty
 * space bypass the children, feed a double-tap counter that starts a background story request, and
 * clear any selection.
 */
package com.example.danmaku.app.ui.danmaku

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.example.danmaku.R
import com.example.danmaku.app.data.model.DanmakuItem
import com.example.danmaku.app.ui.widgets.DanmakuPopupMenu
import com.example.danmaku.app.utils.DanmakuStyleManager
import com.example.danmaku.app.utils.ImageCache
import com.example.danmaku.app.utils.ImageLoader

import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The queue Runnable, view posts, animator callbacks and the story coroutine's continuation all
 * run on the main thread; only manager.onQuickClickStory() is moved to Dispatchers.IO.
 */
class DanmakuContainerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // 回收的弹幕View对象池
    private val viewPool = ArrayDeque<View>()

    // 当前正在显示的弹幕View及其数据
    private val activeDanmakus = ConcurrentHashMap<View, DanmakuItem>()

    /**
     * Incremented and decremented together with activeDanmakuCount in addDanmakuInternal,
     * removeAndRecycleView and clearAllDanmakus.
     */
    private val activeCount = AtomicInteger(0)
    /**
     * The counter that processPendingDanmaku compares against the style config's maxActiveDanmaku
     * before it takes the next queued item.
     */
    private var activeDanmakuCount = 0

    private val trackHeight: Float = 50f
    /**
     * Only updateDanmakuSpeed writes this, clamped to 1..5; animation durations are computed from
     * each item's own speed.
     */
    var danmakuSpeed: Float = 1f
    /**
     * Read when a view is set up, and reapplied to every live view by updateDanmakuClickable;
     * views get the click listener only while it is true.
     */
    var danmakuClickable: Boolean = true
    private val defaultAnimDuration = 10000L
    /**
     * Filled from the style config in calculateTracks, or clamped to 1..6 by updateTrackCount;
     * track Y positions divide the current height by it.
     */
    private var trackCount: Int = 0  // 将动态计算


    // 弹幕去重相关
    private val recentDanmakus = ArrayDeque<String>(5) // 最近10条弹幕内容

    // 弹幕弹出队列

    private val pendingDanmakuQueue = ArrayDeque<DanmakuItem>()

    /**
     * When the queue already holds this many items, addDanmaku drops the tail entry, which is the
     * oldest one added, before pushing the new one at the head.
     */
    private val MAX_PENDING_DANMAKU = 50 // 最大待弹出数量（防止内存占用）

    /**
     * Posted on this view's handler; each run takes at most one item and reposts itself while the
     * queue is non-empty.
     */
    private val pendingRunnable = Runnable { processPendingDanmaku() }
    /**
     * Keeps several pending posts from stacking up: set when the first post is scheduled, cleared
     * only when a run finds the queue empty.
     */
    private var isProcessingQueue = false

    /**
     * Read at every scheduling, so a change to the current style config takes effect from the next
     * item.
     */
    private fun getPendingQueueInterval(): Long {
        return DanmakuStyleManager.getCurrentStyleConfig().sendInterval
    }

    private fun getMaxActiveDanmaku(): Int {
        return DanmakuStyleManager.getCurrentStyleConfig().maxActiveDanmaku
    }

    private val TAG = "DanmakuContainerView"

    // 选中弹幕与编辑菜单
    private var selectedDanmaku: View? = null
    /**
     * Its copy, like and report callbacks receive the item of the tapped view, which
     * setClickListener looks up in activeDanmakus.
     */
    private var popupMenu: com.example.danmaku.app.ui.widgets.DanmakuPopupMenu? = null

    // 数据管理器引用
    private var dataManager: DanmakuDataManager? = null

    // 双击检测相关变量
    private var lastClickTime = 0L
    /**
     * A second DOWN on empty space within 300 ms of the previous one raises clickCount to 2 and
     * triggers the story request in dispatchTouchEvent.
     */
    private val DOUBLE_CLICK_THRESHOLD = 300L // 300毫秒内为双击
    private var clickCount = 0
    private val QUICK_CLICK_THRESHOLD = 2000L // 2秒内为快速点击
    /**
     * Parent of every story coroutine; onDetachedFromWindow cancels its children so pending story
     * requests stop when the view leaves the window.
     */
    private val storyJob = SupervisorJob()

    init {
        // 允许子View（字符和头像）超出父容器边界
        // 这样可以避免单个字符和头像在移动时被隐形裁剪
        setClipChildren(false)
        // Together with setClipChildren(false), children translated beyond the edges or into the
        // padding still draw.
        setClipToPadding(false)
        
        // The popup menu is built right after the view setup, so its callbacks exist before any
        // danmaku can be tapped.
        initializeView()
        initializePopupMenu()
    }

    private fun initializeView() {
        // 设置透明背景，确保点击事件能穿透到弹幕
        setBackgroundColor(Color.TRANSPARENT)
        // 设置最小尺寸，确保有足够的显示空间
        minimumWidth = 200
        minimumHeight = 100

        // 确保背景透明，不拦截点击事件
        isClickable = false  // 设为false，让点击事件能穿透到子View

        Log.d(TAG, "DanmakuContainerView initialized with transparent background")
        
        // 点击背景时清除选中
        setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                Log.d(TAG, "Background clicked")
                clearSelection()
            }
            // Returning false leaves the event unconsumed by this listener.
            false  // 让事件继续传播到子View
        }
    }

    private fun initializePopupMenu() {
        // The menu is created once per container and dropped by release.
        popupMenu = com.example.danmaku.app.ui.widgets.DanmakuPopupMenu(context).apply {
            onCopyClick = { item ->
                item?.let {
                    // Copies only the message text; the first argument is just the clip's label.
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("弹幕内容", it.message))
                    Toast.makeText(context, "已复制弹幕", Toast.LENGTH_SHORT).show()
                }
            }
            onLikeClick = { item ->
                item?.let {
                    // The like count is raised only on the in-memory item; nothing in this
                    // callback passes it on.
                    Toast.makeText(context, "已点赞弹幕", Toast.LENGTH_SHORT).show()
                    // 乐观UI：本地改变计数或标记
                    it.like_count = it.like_count + 1
                }
            }
            onReportClick = { item ->
                item?.let {
                    // Only shows a toast; the item itself is left unchanged.
                    Toast.makeText(context, "已举报弹幕", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun clearSelection() {
        // Undoes the selection made in setClickListener: the text is set back to white and the
        // animator paused in the view's tag resumes.
        selectedDanmaku?.let { sel ->
            // 还原文字颜色
            sel.findViewById<TextView>(R.id.danmakuTextView)?.setTextColor(Color.WHITE)
            // 还原动画
            (sel.tag as? ObjectAnimator)?.resume()
            selectedDanmaku = null
        }
        // The menu is dismissed even when nothing was selected.
        popupMenu?.dismiss()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Runs on every size change, including the first layout. calculateTracks then reloads
        // trackCount from the style config, so a value set earlier by updateTrackCount is replaced
        // by the config value here.
        super.onSizeChanged(w, h, oldw, oldh)
        // 动态计算轨道数量，使用配置管理器
        calculateTracks()

        // 重新计算所有已存在弹幕的轨道Y值
        updateAllDanmakuYPositions()

        Log.d(TAG, "Size changed: w=$w, h=$h, tracks=$trackCount")
    }

    /**
     * 计算轨道数量
     */
    private fun calculateTracks() {
        // 动态获取容器高度
        val containerHeight = height.toFloat()

        // 使用配置管理器中的轨道数量
        // 用户可以通过配置管理器或外部接口调整轨道数量
        trackCount = DanmakuStyleManager.getCurrentStyleConfig().trackCount

        // 计算实际轨道高度（用于内部计算）
        val actualTrackHeight = containerHeight / trackCount

        Log.d(
            TAG,
            "Calculated tracks: $trackCount (configurable), height=$containerHeight, actualTrackHeight=$actualTrackHeight"
        )
        Log.d(
            TAG,
            "Container bounds: width=${width}, height=$containerHeight, paddingTop=$paddingTop, paddingBottom=$paddingBottom"
        )
    }

    /**
     * 更新所有已存在弹幕的Y坐标
     *
     * 确保已存在的弹幕在容器发生大小变化时保持合理的Y坐标位置
     */
    private fun updateAllDanmakuYPositions() {
        // Nothing is placed before the first size pass or when there are no tracks, which also
        // keeps the divisor below from being zero.
        if (trackCount <= 0 || height <= 0) return

        // 动态计算轨道高度
        val actualTrackHeight = height.toFloat() / trackCount

        // Only views with a stored track index move, and the Y is clamped so the bubble's bottom
        // stays inside the container. Example: height 600 and 4 tracks give 150 per track, so
        // track 3 wants 450, but a 180 px tall view is capped at 600 − 180 = 420.
        activeDanmakus.forEach { (view, _) ->
            val trackIndex = view.getTag(R.id.tag_track_index) as? Int
            if (trackIndex != null) {
                val expectedY = trackIndex * actualTrackHeight
                val maxY = (height - view.measuredHeight).toFloat().coerceAtLeast(0f)

                // 确保Y坐标不超出边界，并将其限制到合理范围内
                val yPosition = expectedY.coerceAtMost(maxY)

                view.translationY = yPosition
            }
        }
    }

    /**
     * 动态更新轨道数量
     *
     * 支持运行时修改弹幕轨道数量，并清空已存在的弹幕
     *
     * @param newTrackCount 新的轨道数量
     */
    fun updateTrackCount(newTrackCount: Int) {
        val oldTrackCount = trackCount
        // Values outside 1..6 are clamped, so 0 becomes 1 and 9 becomes 6. All live danmaku are
        // then cleared rather than moved onto the new tracks.
        trackCount = newTrackCount.coerceIn(
            1,
            6
        )  // 支持1-6轨道：1=单轨、2=双轨、3=三轨、4=四轨、5=五轨、6=六轨

        Log.d(TAG, "📊 更新弹幕行数: $oldTrackCount → $trackCount")

        // 完全清空所有弹幕并重新布局
        clearAllDanmakus()
        requestLayout()
        invalidate()

        Log.d(TAG, "✅ 弹幕行数更新完成: $trackCount 行")
    }

    /**
     * 添加弹幕（带轨道防冲突检测）
     *
     * @param danmakuItem 弹幕数据
     */
    fun addDanmaku(danmakuItem: DanmakuItem) {
        // Items are never shown directly here: after the duplicate and error filters they only
        // enter the queue, and they appear later when the Runnable runs.
        Log.d(TAG, "尝试添加弹幕: ${danmakuItem.message}")

        // 检查弹幕是否重复（流式回复的占位弹幕内容为空，文字稍后填入，不算重复）
        if (danmakuItem.message.isNotEmpty() && recentDanmakus.contains(danmakuItem.message)) {
            Log.d(TAG, "弹幕被重复过滤: ${danmakuItem.message}")
            return
        }

        // 过滤错误信息，不显示为弹幕
        if (shouldFilterErrorDanmaku(danmakuItem.message)) {
            Log.d(TAG, "弹幕被错误信息过滤: ${danmakuItem.message}")
            return
        }

        Log.d(TAG, "弹幕通过重复检查，准备添加: ${danmakuItem.message}")

        // 记录弹幕内容，防止重复
        if (recentDanmakus.size >= 10) {
            // Keeps a sliding window of the last 10 messages. Empty placeholder messages are
            // recorded too, though they never trigger the duplicate check.
            recentDanmakus.removeFirst()
        }
        recentDanmakus.addLast(danmakuItem.message)

        // 加入队列，若超过最大数量则丢弃最早的
        if (pendingDanmakuQueue.size >= MAX_PENDING_DANMAKU) {
            // The queue is used head-first: new items go to the front and processPendingDanmaku
            // also takes from the front, so the newest item is shown next and the tail holds the
            // oldest, which is what gets dropped here.
            pendingDanmakuQueue.removeLast()
        }
        pendingDanmakuQueue.addFirst(danmakuItem)
        // Starts the drain loop only if it is not already running.
        startProcessingQueue()
    }

    /**
     * 过滤错误信息，不显示为弹幕
     */
    private fun shouldFilterErrorDanmaku(message: String): Boolean {
        // Matching is a case-insensitive substring test, so any message that merely contains one
        // of these phrases, such as "Timeout" inside a longer sentence, is dropped.
        val errorKeywords = arrayOf(
            "网络请求错误",
            "服务器错误",
            "timeout",
            "连接失败",
            "请求超时",
            "网络异常",
            "API错误",
            "服务不可用"
        )
        return errorKeywords.any { message.contains(it, ignoreCase = true) }
    }

    private fun startProcessingQueue() {
        if (!isProcessingQueue) {
            isProcessingQueue = true
            // The first item waits one full send interval before it can appear.
            postDelayed(pendingRunnable, getPendingQueueInterval())
        }
    }

    private fun processPendingDanmaku() {
        // At most one item is taken per run. While the active count is at the limit nothing is
        // taken, and the loop keeps polling every interval until a view finishes and frees a slot.
        if (pendingDanmakuQueue.isNotEmpty() && activeDanmakuCount < getMaxActiveDanmaku()) {
            val item = pendingDanmakuQueue.removeFirst()
            val track = findSuitableTrack()

            // −1 means every track's trailing bubble is still within 15% of the width from the
            // right edge; the item goes back to the head and is retried on the next run.
            if (track >= 0) {
                // 找到合适轨道，立即添加弹幕
                addDanmakuInternal(item, track)
            } else {
                // 没找到合适轨道，重新放回队列前端
                pendingDanmakuQueue.addFirst(item)
            }
        }

        // 继续处理队列
        if (pendingDanmakuQueue.isNotEmpty()) {
            postDelayed(pendingRunnable, getPendingQueueInterval())
        } else {
            isProcessingQueue = false
        }
    }

    /**
     * 内部添加弹幕方法
     */
    private fun addDanmakuInternal(danmakuItem: DanmakuItem, trackIndex: Int) {
        // Order matters here: the view is configured and measured before it is registered and
        // added, and the animation starts last so it can read the measured width.
        val danmakuView = obtainTextView()

        // 确保View处于干净状态
        // 从父容器中移除（如果存在），避免"child already has a parent"错误
        (danmakuView.parent as? android.view.ViewGroup)?.removeView(danmakuView)

        // 设置弹幕外观
        setupDanmakuView(danmakuView, danmakuItem)

        // 将弹幕定位到合适轨道（统一使用translation属性系统）
        positionDanmakuInTrack(danmakuView, trackIndex)

        // 添加到活动弹幕列表
        activeDanmakus[danmakuView] = danmakuItem
        activeCount.incrementAndGet()
        activeDanmakuCount++

        // 重要：立即添加到容器，让View可以被正确测量
        addView(danmakuView)

        // 确保View已经测量完成并获取准确的宽度
        danmakuView.post {
            // 特别处理TextView的宽度
            val textView = danmakuView.findViewById<TextView>(R.id.danmakuTextView)
            // This post runs after the view's first layout pass and pins the text and root widths
            // to the sizes measured there.
            if (textView != null && textView.measuredWidth > 0) {
                textView.layoutParams.width = textView.measuredWidth
                textView.requestLayout()
            }

            // 同样处理整个弹幕容器的宽度
            if (danmakuView.measuredWidth > 0) {
                danmakuView.layoutParams.width = danmakuView.measuredWidth
                danmakuView.requestLayout()
            }
        }

        // 启动动画
        startDanmakuAnimation(danmakuView, danmakuItem)
    }

    /**
     * 查找合适的轨道
     */
    private fun findSuitableTrack(): Int {
        // 确保轨道数量已初始化
        if (trackCount <= 0) {
            // A track lookup can run before onSizeChanged has set trackCount.
            calculateTracks()
        }

        val containerWidth = width.toFloat()
        // Example: a 1000 px wide container needs 150 px free. A track whose rightmost bubble ends
        // at translationX + measuredWidth = 900 has only 100 px and is skipped, while an empty
        // track counts as fully free.
        val minGap = containerWidth * 0.15f
        val availableTracks = mutableListOf<Int>()

        for (i in 0 until trackCount) {
            var maxRight = 0f

            activeDanmakus.forEach { (view, _) ->
                val trackIndex = view.getTag(R.id.tag_track_index) as? Int
                if (trackIndex == i) {
                    // Views that have not been laid out yet are measured unconstrained so that
                    // measuredWidth is usable.
                    if (view.width <= 0) {
                        view.measure(
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                        )
                    }

                    val right = view.translationX + view.measuredWidth
                    if (right > maxRight) {
                        maxRight = right
                    }
                }
            }

            // A bubble that has already passed the left edge leaves maxRight at 0, so its track is
            // treated as empty.
            val gap = if (maxRight == 0f) containerWidth else containerWidth - maxRight
            if (gap >= minGap) {
                availableTracks.add(i)
            }
        }

        // One of the free tracks is picked at random rather than the lowest index.
        return if (availableTracks.isEmpty()) -1 else availableTracks.random()
    }

    /**
     * 获取TextView（对象池优化）
     */
    private fun obtainTextView(): View {
        // Views in the pool were detached and reset by removeAndRecycleView before they entered
        // it.
        return if (viewPool.isEmpty()) {
            createDanmakuView()
        } else {
            viewPool.poll()!!
        }
    }

    /**
     * 创建弹幕视图
     */
    private fun createDanmakuView(): View {
        // Inflated against this container to get its layout params, but not attached;
        // addDanmakuInternal adds it later.
        return LayoutInflater.from(context)
            .inflate(R.layout.barrage_text_view, this, false)
    }

    /**
     * 设置弹幕视图属性
     */
    private fun setupDanmakuView(danmakuView: View, danmakuItem: DanmakuItem) {
        // Both child lookups may return null, and each part is configured only when it is present.
        val avatarView = danmakuView.findViewById<ImageView?>(R.id.danmakuAvatar)
        val textView = danmakuView.findViewById<TextView?>(R.id.danmakuTextView)

        // 设置头像
        if (avatarView != null) {
            // The avatar source is chosen from avatarUrl. An empty value or exactly "user" uses
            // the bundled drawable, and a value starting with "/" is decoded as a local file.
            // Anything else tries the synchronous full cache, then falls back to ImageLoader with
            // the default drawable as placeholder.
            avatarView.visibility = View.VISIBLE
            // 根据用户信息设置不同的头像
            if (danmakuItem.avatarUrl.isNotEmpty() && danmakuItem.avatarUrl != "user") {
                // 检查是否是本地文件路径
                if (danmakuItem.avatarUrl.startsWith("/")) {
                    // 本地文件路径，直接加载
                    try {
                        // Decoding runs on the calling thread; both a null bitmap and a thrown
                        // exception fall back to the default drawable.
                        val bitmap = android.graphics.BitmapFactory.decodeFile(danmakuItem.avatarUrl)
                        if (bitmap != null) {
                            avatarView.setImageBitmap(bitmap)
                            Log.d(TAG, "✅ 弹幕头像从本地文件加载: 角色=${danmakuItem.username}, 路径=${danmakuItem.avatarUrl}")
                        } else {
                            // 本地文件加载失败，使用默认头像
                            Log.w(TAG, "⚠️ 本地头像文件加载失败，使用默认头像: 角色=${danmakuItem.username}, 路径=${danmakuItem.avatarUrl}")
                            avatarView.setImageResource(R.drawable.characteravator)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "❌ 加载本地头像文件失败: 角色=${danmakuItem.username}, 路径=${danmakuItem.avatarUrl}", e)
                        avatarView.setImageResource(R.drawable.characteravator)
                    }
                } else {
                    // URL路径，使用缓存或异步加载
                    // 先尝试从缓存同步加载（快速显示），如果缓存中没有则异步加载
                    val cachedBitmap = ImageCache.getImageSyncFull(danmakuItem.avatarUrl)
                    if (cachedBitmap != null) {
                        // 缓存命中，立即显示
                        avatarView.setImageBitmap(cachedBitmap)
                        Log.d(TAG, "✅ 弹幕头像从缓存加载（同步）: 角色=${danmakuItem.username}, URL=${danmakuItem.avatarUrl}")
                    } else {
                        // 缓存未命中，异步加载（以默认头像作为占位图）
                        Log.w(TAG, "⚠️ 弹幕头像缓存未命中，将异步加载: 角色=${danmakuItem.username}, URL=${danmakuItem.avatarUrl}")
                        ImageLoader.loadImage(
                            context, danmakuItem.avatarUrl, avatarView, R.drawable.characteravator
                        )
                        Log.d(TAG, "✅ 弹幕头像加载请求已提交: 角色=${danmakuItem.username}, URL=${danmakuItem.avatarUrl}")
                    }
                }
            } else {
                // 默认头像的情况，直接使用默认图片，避免重复加载
                Log.d(TAG, "使用默认头像: 角色=${danmakuItem.username}, avatarUrl=${danmakuItem.avatarUrl}")
                avatarView.setImageResource(R.drawable.characteravator)
            }
        }

        // 设置文字
        if (textView != null) {
            textView.visibility = View.VISIBLE
            textView.text = danmakuItem.message
            // Text size is applied in raw pixels, so danmakuItem.textSize must already be a pixel
            // value.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, danmakuItem.textSize)
            textView.setTextColor(danmakuItem.color)  // 应用弹幕的颜色设置
            textView.setShadowLayer(4f, 2f, 2f, Color.BLACK)  // 阴影效果
            textView.typeface = if (danmakuItem.isBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT

            // 移除固定宽度设置，确保弹幕有足够空间显示
            textView.isSingleLine = true
            // A single line with no ellipsis and no width cap keeps the whole message on one line
            // however long it is; findSuitableTrack and startDanmakuAnimation work from that full
            // width.
            textView.setHorizontallyScrolling(false)
            textView.maxLines = 1
            textView.ellipsize = null  // 禁用省略号，确保完整显示
            textView.maxWidth = Integer.MAX_VALUE  // 移除最大宽度限制
            textView.minWidth = 0  // 设置最小宽度为0
            textView.minHeight = 0

            // 强制重新计算布局
            textView.post {
                textView.invalidate()
                textView.requestLayout()
            }
        }

        // 设置容器属性 - 确保背景透明并能显示内容
        danmakuView.layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )

        // 确保弹幕容器有足够的显示空间，但不影响点击事件
        val container = danmakuView.findViewById<LinearLayout?>(R.id.danmakuContainer)
        container?.let {
            it.layoutParams?.width = LayoutParams.WRAP_CONTENT
            // 这里不设置isClickable，让它使用XML中的配置
        }

        // 确保弹幕有足够的透明度设置
        danmakuView.alpha = danmakuItem.alpha / 255f

        // 设置弹幕缩放比例
        val scale = 1f
        // Scale is reset to 1 on every setup, so a pooled view never keeps a previous scale.
        danmakuView.scaleX = scale
        danmakuView.scaleY = scale

        // 初始水平偏移（最终位置由positionDanmakuInTrack设置）
        danmakuView.translationX = danmakuView.width.toFloat()

        // 设置点击监听器，确保点击事件能正确传递
        if (danmakuClickable) {
            // When clicks are off, the listener and the clickable flag are removed so taps are not
            // handled by the bubble.
            setClickListener(danmakuView, danmakuItem)
        } else {
            danmakuView.setOnClickListener(null)
            danmakuView.isClickable = false
        }
    }

    /**
     * 设置点击监听器
     */
    private fun setClickListener(danmakuView: View, danmakuItem: DanmakuItem) {
        // Tapping the selected bubble again deselects it. Tapping another bubble first clears the
        // old selection, then highlights this one, pauses the animator from its tag so it stays in
        // place, and opens the menu for the item registered in activeDanmakus.
        danmakuView.isClickable = true
        danmakuView.setOnClickListener { v ->
            if (selectedDanmaku === v) {
                clearSelection()
            } else {
                if (selectedDanmaku != null) clearSelection() // 取消其他选中
                selectedDanmaku = v
                // 高亮文本
                v.findViewById<TextView>(R.id.danmakuTextView)?.setTextColor(Color.YELLOW)
                // 暂停动画
                (v.tag as? ObjectAnimator)?.pause()
                // 弹出菜单
                val item = activeDanmakus[v]
                item?.let { popupMenu?.show(v, it) }
            }
        }
    }

    /**
     * 设置数据管理器
     */
    fun setDataManager(dataManager: DanmakuDataManager) {
        // Without a manager, double taps on empty space do nothing.
        this.dataManager = dataManager
    }

    /**
     * 重写触摸事件分发，实现弹幕穿透和双击检测
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_DOWN is inspected. A DOWN inside a registered danmaku's hit rectangle is
        // dispatched normally so its click listener can fire. A DOWN elsewhere is passed neither
        // to the children nor to this view's own touch listener and returns false, so the rest of
        // that gesture is not delivered here and the touch goes on to the views behind.
        if (event.action == MotionEvent.ACTION_DOWN) {
            // 检查点击是否在弹幕上
            val currentTime = System.currentTimeMillis()

            // 遍历所有子View，检查点击是否在弹幕上
            for (i in 0 until childCount) {
                // Children are checked in index order, and the first hit wins.
                val child = getChildAt(i)
                if (child != null && activeDanmakus.containsKey(child)) {
                    // 检查点击是否在该弹幕上
                    val hitRect = Rect()
                    child.getHitRect(hitRect)
                    // getHitRect includes the view's translation, so the test follows the bubble's
                    // current animated position.
                    if (hitRect.contains(event.x.toInt(), event.y.toInt())) {
                        // 点击在弹幕上，正常处理事件
                        val textView = child.findViewById<TextView>(R.id.danmakuTextView)
                        Log.d(TAG, "Hit danmaku: ${textView?.text}")
                        return super.dispatchTouchEvent(event)
                    }
                }
            }

            // 如果点击不在弹幕上，处理双击检测
            if (currentTime - lastClickTime < DOUBLE_CLICK_THRESHOLD) {
                // Example: DOWNs at 0 ms and 250 ms give clickCount 2 and trigger the story.
                // Because the count is then reset to 0, a third DOWN at 500 ms only reaches 1.
                clickCount++
            } else {
                clickCount = 1
            }
            lastClickTime = currentTime

            // 检查是否是快速双击
            if (clickCount >= 2) {
                Log.d(TAG, "检测到快速点击，触发剧情弹幕功能")
                handleQuickClickStory()
                clickCount = 0 // 重置计数
            }

            // 点击在空白区域，允许事件穿透到父容器
            clearSelection()
            Log.d(TAG, "Touch event not hit any danmaku")
            return false
        }

        // 对于非DOWN事件，正常处理
        return super.dispatchTouchEvent(event)
    }

    /**
     * 处理快速点击剧情功能
     */
    private fun handleQuickClickStory() {
        // The coroutine is launched on Main with storyJob as its parent, so the toasts and
        // addDanmaku run on the main thread while manager.onQuickClickStory() runs on
        // Dispatchers.IO. A returned danmaku goes through addDanmaku and so through the same
        // filters and queue as any other item. Exceptions are only logged.
        dataManager?.let { manager ->
            // 在后台线程中执行剧情生成
            CoroutineScope(Dispatchers.Main + storyJob).launch {
                try {
                    val success = withContext(Dispatchers.IO) {
                        manager.onQuickClickStory()
                    }

                    if (success) {
                        Log.d(TAG, "快速点击剧情识别成功")
                        Toast.makeText(context, "快速剧情模式已启动", Toast.LENGTH_SHORT).show()

                        // 如果有快速点击弹幕，添加到显示队列
                        manager.consumeQuickClickDanmaku()?.let { danmaku ->
                            addDanmaku(danmaku)
                        }
                    } else {
                        Log.w(TAG, "快速点击剧情识别失败")
                        Toast.makeText(context, "未识别到剧情内容", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "快速点击剧情处理出错", e)
                }
            }
        }
    }

    /**
     * 显示快速点击模式指示器
     */
    fun showQuickClickModeIndicator(show: Boolean) {
        // 通过改变背景颜色显示快速点击模式
        if (show) {
            // Alpha 30 of 255 gives a faint green tint; only the background changes, not touch
            // handling.
            setBackgroundColor(Color.argb(30, 0, 255, 0)) // 淡绿色背景
        } else {
            setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * 定位弹幕到指定轨道
     *
     * 根据轨道索引计算弹幕的Y坐标，确保弹幕在正确的轨道上运行。
     *
     * @param danmakuView 弹幕View
     * @param trackIndex 轨道索引（0开始）
     */
    private fun positionDanmakuInTrack(danmakuView: View, trackIndex: Int) {
        // 确保弹幕View完全可见，避免绘制不完整
        val textView = danmakuView.findViewById<TextView?>(R.id.danmakuTextView)

        // Text and root are measured unconstrained and their layout params pinned to the results,
        // so the bubble already has its full text width before it is added to the container.
        if (textView != null) {
            // 确保TextView完全显示，禁用所有宽度限制
            textView.maxWidth = Integer.MAX_VALUE
            textView.ellipsize = null

            // 再次测量确保完整显示（无限制测量）
            textView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )

            // 强制设置最终宽度和高度
            textView.layoutParams.width = textView.measuredWidth
            textView.layoutParams.height = textView.measuredHeight

            Log.d(
                TAG,
                "TextView测量完成: width=${textView.measuredWidth}, text=${textView.text}, textSize=${textView.textSize}"
            )
        }

        val container = danmakuView.findViewById<LinearLayout?>(R.id.danmakuContainer)
        container?.let {
            it.layoutParams.width = LayoutParams.WRAP_CONTENT
            it.layoutParams.height = LayoutParams.WRAP_CONTENT
        }

        // 确保弹幕View完全显示，不限制测量宽度
        danmakuView.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )

        // 强制设置弹幕容器宽度为内容宽度
        danmakuView.layoutParams.width = danmakuView.measuredWidth
        danmakuView.layoutParams.height = danmakuView.measuredHeight

        // 计算轨道Y坐标（使用translation属性系统）
        val actualTrackHeight = height.toFloat() / trackCount
        // Example: height 600 with 3 tracks gives 200 per track, so track 2 starts at 400, unless
        // the view is taller than 200 and the clamp below lifts it.
        val expectedY = trackIndex * actualTrackHeight

        // 确保Y坐标在合理范围内
        val maxY = (height - danmakuView.measuredHeight).toFloat().coerceAtLeast(0f)
        val yPosition = expectedY.coerceAtMost(maxY)

        danmakuView.translationY = yPosition

        // Spreads the starting point beyond the right edge by 0 to 1500 px in steps of 30; the
        // animator later drives translationX starting from the container width.
        val randomOffset = (0..50).random() * 30f
        danmakuView.translationX = width + randomOffset
        // 存储轨道信息，用于碰撞检测和位置更新
        danmakuView.setTag(R.id.tag_track_index, trackIndex)

        Log.d(
            TAG,
            "Positioned danmaku in track $trackIndex: y=$yPosition, actualTrackHeight=$actualTrackHeight, " + "containerHeight=$height, danmakuWidth=${danmakuView.measuredWidth}, " + "textViewWidth=${textView?.measuredWidth}, layoutWidth=${danmakuView.layoutParams.width}"
        )
    }

    /**
     * 开始弹幕动画
     *
     * 使用translationX属性从屏幕右侧移动到左侧
     */
    private fun startDanmakuAnimation(danmakuView: View, danmakuItem: DanmakuItem) {
        // 如果弹幕View的宽度还没有被正确测量，先进行测量
        if (danmakuView.width <= 0) {
            // The view may not be laid out yet, so it is measured unconstrained here to give a
            // usable width.
            danmakuView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
        }

        // 计算可用移动的总路程（弹幕宽度 + 容器宽度）
        val danmakuWidth = maxOf(danmakuView.measuredWidth, danmakuView.width).toFloat()
        // The travel distance covers the container width plus the bubble's own width, so the
        // bubble fully leaves past the left edge.
        val totalDistance = width + danmakuWidth

        // 使用速度计算持续时间
        val baseSpeed = 300f
        // Example: width 1080 plus a 420 px bubble is 1500 px, and item speed 1 gives 300 px/s and
        // 5000 ms. Speed 5 gives 1500 px/s and 1000 ms, which is raised to 1500 ms. Speed 0.1 is
        // lifted to 60 px/s, giving 25000 ms, which is exactly the cap.
        val speed = (danmakuItem.speed * baseSpeed).coerceAtLeast(60f)
        val animationDuration = ((totalDistance / speed) * 1000).toLong()
        val duration = if (animationDuration < 1500L) {
            // 弹幕太短，移动过快：降速到最小时长
            1500L
        } else {
            // 超过25s时上限截断
            animationDuration.coerceAtMost(25000L)
        }

        Log.d(
            "DanmakuSpeed",
            "弹幕宽度=$danmakuWidth, 距离=$totalDistance, 速度倍率=${danmakuItem.speed}, 像素速率=$speed px/s, 持续=${duration}ms"
        )

        // The animation runs from the container width to minus the bubble width.
        val animator = ObjectAnimator.ofFloat(
            danmakuView, "translationX", width.toFloat(), -danmakuWidth
        )
        animator.duration = duration
        animator.interpolator = LinearInterpolator() // 匀速移动，而不是加速移动
        animator.addListener(object : AnimatorListenerAdapter() {
            // onAnimationEnd also fires after cancel(), so cancelled animators recycle their views
            // as well.
            override fun onAnimationEnd(animation: Animator) {
                removeAndRecycleView(danmakuView)
            }
        })

        // The plain tag holds the animator, where selection, text edits and clearAllDanmakus look
        // it up; the track index lives under its own tag key.
        danmakuView.tag = animator
        animator.start()
    }

    /**
     * 移除并回收弹幕View
     */
    private fun removeAndRecycleView(danmakuView: View) {
        // Called from onAnimationEnd, including after cancel(). Removing from the
        // ConcurrentHashMap is allowed while clearAllDanmakus iterates over its keys.
        activeDanmakus.remove(danmakuView)
        activeCount.decrementAndGet()
        activeDanmakuCount--

        // 取消选中状态
        if (danmakuView === selectedDanmaku) clearSelection()

        // 从容器中移除
        (danmakuView.parent as? android.view.ViewGroup)?.removeView(danmakuView)

        // 回收到池中
        recycleView(danmakuView)
    }

    /**
     * 回收弹幕View
     */
    private fun recycleView(danmakuView: View) {
        // 重置文本内容
        danmakuView.findViewById<TextView?>(R.id.danmakuTextView)?.text = ""

        // 重置头像
        danmakuView.findViewById<ImageView?>(R.id.danmakuAvatar)?.let { avatarView ->
            avatarView.setImageDrawable(null)
            avatarView.tag = null
        }

        // 清理监听器
        danmakuView.setOnClickListener(null)
        danmakuView.clearAnimation()
        // Drops the animator reference; the track-index tag stays until the next
        // positionDanmakuInTrack overwrites it.
        danmakuView.tag = null

        // 限制对象池大小
        if (viewPool.size < 20) {
            // Once the pool holds 20 views, further ones are not kept and are left for garbage
            // collection.
            viewPool.offer(danmakuView)
        }
    }

    /**
     * 更新弹幕速度
     */
    fun updateDanmakuSpeed(speed: Float) {
        // Example: 0.5 becomes 1 and 7 becomes 5.
        danmakuSpeed = speed.coerceIn(1f, 5f)
    }

    /**
     * 更新弹幕可点击
     */
    fun updateDanmakuClickable(clickable: Boolean) {
        // Live views switch at once, and views created later read danmakuClickable in
        // setupDanmakuView.
        danmakuClickable = clickable

        // 将可点击性应用到所有现有屏幕弹幕
        for (danmakuView in activeDanmakus.keys) {
            val danmakuItem = activeDanmakus[danmakuView]
            if (danmakuItem != null) {
                if (clickable) {
                    setClickListener(danmakuView, danmakuItem)
                } else {
                    danmakuView.setOnClickListener(null)
                    danmakuView.isClickable = false
                }
            }
        }
    }

    /**
     * 更新弹幕文本（用于编辑功能）
     */
    fun updateDanmakuText(danmakuId: Long, newText: String): Boolean {
        // Finds the first live view whose item id matches. The new text is applied in a post, so
        // true means the update was scheduled, not that it has been drawn. The item stored in
        // activeDanmakus keeps its old message.
        try {
            // 查找对应的弹幕View
            val danmakuViewEntry =
                activeDanmakus.entries.firstOrNull { it.value.id == danmakuId }
            val danmakuView = danmakuViewEntry?.key

            if (danmakuView != null) {
                // 更新文本内容
                val textView = danmakuView.findViewById<TextView?>(R.id.danmakuTextView)
                if (textView != null) {
                    // 在主线程更新文本并重新布局
                    post {
                        textView.text = newText
                        textView.measure(
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                        )
                        textView.layoutParams.width = textView.measuredWidth
                        textView.requestLayout()
                        danmakuView.measure(
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                        )
                        // The running animator's end point is moved to minus the new width, so a
                        // wider bubble still leaves fully past the left edge.
                        danmakuView.layoutParams.width = danmakuView.measuredWidth
                        (danmakuView.tag as? ObjectAnimator)?.setFloatValues(
                            width.toFloat(), -danmakuView.measuredWidth.toFloat()
                        )
                        // 确保父容器也重新布局
                        danmakuView.requestLayout()
                    }
                    return true
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "更新弹幕文本失败: danmakuId=$danmakuId", e)
        }
        // Returns false when no live view has that id, when it has no text view, or when the
        // lookup throws.
        return false
    }

    /**
     * 清除所有弹幕
     */
    fun clearAllDanmakus() {
        // 取消所有动画
        for (danmakuView in activeDanmakus.keys) {
            (danmakuView.tag as? ObjectAnimator)?.cancel()
        }

        // Runs after the cancels above, whose onAnimationEnd callbacks have already unregistered
        // and pooled the views. The counters and pool are then reset outright, so the pool starts
        // out empty.
        activeDanmakus.clear()
        activeCount.set(0)
        activeDanmakuCount = 0

        // 移除所有子View
        removeAllViews()

        // 清空对象池
        viewPool.clear()
    }

    /**
     * 释放资源
     */
    fun release() {
        // The container can still take items afterwards, but taps open no menu because popupMenu
        // is null.
        clearAllDanmakus()
        popupMenu = null
    }

    override fun onDetachedFromWindow() {
        // Story coroutines are cancelled first, so none of them adds a danmaku to the container
        // while it is being cleared.
        storyJob.cancelChildren()
        release()
        super.onDetachedFromWindow()
    }
}
