/*
 * Inflates a layout with a center image button, tells single taps from double taps on its opaque
 * pixels only, and reports them through callback properties. It also manages two overlay windows
 * that are added directly to the WindowManager. One is a draggable voice prompt panel whose
 * press-and-hold text drives the start and stop recording callbacks. The other is a floating text
 * banner that ignores touches and hides itself after a delay. Collapse and expand logic tracks
 * whether the host window is docked on the right edge, but it never moves that window. It reports
 * offsets or target positions through onUpdatePosition and onMoveToPosition, and the host must
 * supply drag state via setUserDragging and positions via checkAndCollapseToEdge.
 */
package com.example.danmaku.app.ui.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.example.danmaku.R

/**
 * 浮动转盘菜单视图
 */
class FloatingWheelMenuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // 控件引用
    lateinit var centerButton: ImageView
    /**
     * Holds the pending auto-hide task for the floating text, so hideFloatingText can cancel it
     * before a new banner replaces the old one.
     */
    private var hideFloatingTextRunnable: Runnable? = null



    // 对外回调接口
    var onSectorClickListener: ((Int) -> Unit)? = null
    var onCenterButtonClickListener: (() -> Unit)? = null
    /**
     * Invoked from the delayed single-tap runnable at least 300 ms after the press, and only when
     * no second press arrived within that window.
     */
    var onCenterButtonSingleClick: (() -> Unit)? = null
    /**
     * Invoked on the second press of a pair that lands within 300 ms of the first.
     */
    var onCenterButtonDoubleClick: (() -> Unit)? = null
    /**
     * Fired once the prompt text has been held for at least 300 ms.
     */
    var onVoiceStartCallback: (() -> Unit)? = null
    /**
     * Fired on release or cancel after recording started, and also on a move event outside the
     * prompt text while recording is active.
     */
    var onVoiceStopCallback: (() -> Unit)? = null
    var onVoiceClickCallback: (() -> Unit)? = null
    // 语音提示按钮视图
    private var voicePromptButton: View? = null
    /**
     * Receives true about 300 ms after a collapse, and false about 300 ms after either expand
     * path.
     */
    var onCollapseStateChanged: ((Boolean) -> Unit)? = null

    /**
     * Main-looper handler that runs the banner auto-hide; removeCallbacks works because
     * hideFloatingTextRunnable keeps the same runnable instance that was posted.
     */
    private val recordingTimeHandler = Handler(Looper.getMainLooper())



    // 拖动相关变量
    private var initialX = 0
    /**
     * Window position and raw touch point captured on ACTION_DOWN of the voice prompt panel; each
     * move adds the finger's raw delta to the captured position, so the panel follows the finger
     * without jumping.
     */
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    /**
     * Set only through setUserDragging; while it is true, checkAndCollapseToEdge returns at once.
     */
    private var isUserDragging = false

    // 浮动文本View
    private var floatingTextView: TextView? = null

    // 贴边收起相关
    private var isCollapsed = false
    /**
     * Only RIGHT or NONE is ever assigned, because collapseToEdge rejects every other edge.
     */
    var collapsedEdge: Edge = Edge.NONE
        private set
    /**
     * The x distance sent to onUpdatePosition on collapse; expandFromEdge sends its negation so
     * the host window returns by the same amount, then both values are reset to zero.
     */
    private var lastCollapseOffsetX = 0
    private var lastCollapseOffsetY = 0
    
    // 丝滑动画效果相关
    private val collapseThreshold = 2 // 2dp高或宽
    /**
     * Both values are dp, converted with displayMetrics.density where used; at density 3.0 the
     * edge threshold is 6 px and the visible collapsed strip is 30 px.
     */
    private val collapseWidth = 10 // 收起时显示的宽度（dp）
    
    // 回调函数
    var onUpdatePosition: ((Int, Int, Boolean) -> Unit)? = null
    /**
     * Receives an absolute target position and is used only by expandToCenter, whereas
     * onUpdatePosition receives a relative offset.
     */
    var onMoveToPosition: ((Int, Int, Boolean) -> Unit)? = null
    /**
     * Called 400 ms after a collapse (a 300 ms delay plus a nested 100 ms delay) with the
     * collapsed edge; onHideIndicatorLine is called at the start of every expand.
     */
    var onShowIndicatorLine: ((Edge) -> Unit)? = null
    var onHideIndicatorLine: (() -> Unit)? = null
    
    // 指示线样式参数
    val indicatorLineColor: Int = Color.parseColor("#FF69B4") // 粉色
    /**
     * Style values exposed for the host that draws the indicator line; this view does not draw it.
     */
    val indicatorLineThickness: Int = 12 // 触屏边缘线的厚度
    val indicatorLineLength: Int = 200 // 触屏边缘线的长度

    enum class Edge { NONE, LEFT, RIGHT, TOP, BOTTOM }

    // 简化的语音状态枚举
    enum class VoiceState {
        IDLE, RECORDING, PLAYING, RECOGNIZING
    }

    init {
        // Inflation runs in init so the lateinit centerButton is assigned before any public method
        // can touch it.
        initView()
    }

    /**
     * 初始化视图
     */
    private fun initView() {
        // 加载布局
        val view = LayoutInflater.from(context).inflate(R.layout.floating_wheel_menu, this, true)

        // 初始化控件引用
        centerButton = view.findViewById(R.id.center_button)

        // 双击检测逻辑
        var lastTapTime = 0L
        // Tap state lives in locals captured by the touch listener's closure, so it persists
        // across events but only this listener can see it.
        var tapCount = 0
        val tapThreshold = 300L // 双击时间阈值（毫秒）
        val handler = Handler(Looper.getMainLooper())
        var pendingSingleTap: Runnable? = null

        // Only ACTION_DOWN is consumed, so timing is measured between presses. Presses at t=0 and
        // t=250 ms give one double click and cancel the posted single tap. Presses at t=0 and
        // t=400 ms give two single clicks, because the first runnable already fired at 300 ms.
        centerButton.setOnTouchListener { _, event ->


            // 检查点击位置是否在非透明像素上
            val hit = isPointOnNonTransparentPixel(centerButton, event.x, event.y)
            // Returning false on a transparent pixel lets the touch fall through, so only the
            // drawn shape is clickable and not the rectangular bounds.
            if (!hit) return@setOnTouchListener false

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    val currentTime = System.currentTimeMillis()

                    // 检查是否是双击
                    if (currentTime - lastTapTime < tapThreshold) {
                        // Reached only when the previous first press was under 300 ms ago, because
                        // lastTapTime is set only by first presses and reset to 0 afterwards.
                        tapCount++

                        // 取消延迟的单击事件
                        pendingSingleTap?.let { handler.removeCallbacks(it) }
                        // Cancelling the posted runnable ensures the first press of a double tap
                        // never also reports a single click.
                        pendingSingleTap = null

                        // 如果是第二次点击，触发双击
                        if (tapCount == 2) {
                            // Resetting both values makes the next press start a fresh sequence
                            // instead of chaining into a third tap.
                            tapCount = 0
                            lastTapTime = 0
                            onCenterButtonDoubleClick?.invoke()
                        }
                    } else {
                        // 第一次点击或超过时间阈值
                        tapCount = 1
                        lastTapTime = currentTime

                        // 设置延迟的单击事件
                        pendingSingleTap = Runnable {
                            // The tapCount check keeps a runnable from reporting a single click
                            // once the counter has moved past one.
                            if (tapCount == 1) { // 确保是单击而不是双击
                                onCenterButtonSingleClick?.invoke()
                            }
                            // Clearing state after the window ends makes the next press count as a
                            // first press.
                            tapCount = 0
                            lastTapTime = 0
                        }

                        // 延迟执行单击事件
                        handler.postDelayed(pendingSingleTap!!, tapThreshold)
                    }
                    // Consuming ACTION_DOWN keeps the gesture's later events coming here; they
                    // fall into the else branch and are ignored.
                    true
                }
                else -> false
            }
        }




    }

    /**
     * 显示转盘菜单
     */
    fun show() {
        visibility = VISIBLE
    }

    /**
     * 隐藏转盘菜单
     */
    fun hide() {
        // GONE also removes the view from layout, unlike INVISIBLE.
        visibility = GONE
    }

    /**
     * 切换转盘按钮可点击状态图标
     * 用于显示和隐藏转盘可点击状态标识
     */
    fun toggleClickableButtonIcon(isClickable: Boolean) {
        // Only the look changes; touch handling does not depend on this state.
        if (isClickable) {
            // 转盘可点击状态，完全不透明
            centerButton.alpha = 1.0f
        } else {
            // 转盘不可点击状态，降低透明度
            centerButton.alpha = 0.7f
        }
    }

    /**
     * 获取转盘按钮可点击状态切换按钮
     * 提供给外部监听器使用，用于识别点击事件
     */
    fun getToggleClickableButton(): ImageView {
        // Returns the same centerButton instance, so any click listener a caller adds runs
        // alongside the touch listener installed in initView.
        return centerButton
    }

    /**
     * 检查是否有点击监听器
     * 提供给外部用于检查点击监听器状态
     */
    fun hasToggleClickableButtonListeners(): Boolean {
        // Reports click listeners only; the touch listener from initView is not counted.
        return centerButton.hasOnClickListeners()
    }

    /**
     * 显示语音播放状态
     */
    fun displayVoicePlayback(text: String, isPlaying: Boolean) {
        // Only logs; no view is changed.
        Log.d("FloatingWheelMenuView", "语音播放状态: $text, 播放中: $isPlaying")
    }

    /**
     * 显示语音识别结果（简化版）
     */
    fun onVoiceRecognitionFinalSimple(text: String) {
        // Empty text shows nothing; non-empty text shows the banner for 4000 ms instead of the
        // 3000 ms default.
        if (text.isNotEmpty()) {
            Log.d("FloatingWheelMenuView", "语音识别完成，显示结果: $text")
            // 显示悬浮通知
            showFloatingText(text, 4000L)
        } else {
            Log.d("FloatingWheelMenuView", "语音识别完成，但未识别到内容")
        }
    }
    
    /**
     * 显示语音提示按钮
     */
    fun showVoicePromptButton() {
        // 检查是否已经存在语音提示按钮，避免重复创建
        if (voicePromptButton != null) {
            // The stored reference is the single-instance guard; it is cleared only after removal
            // in hideVoicePromptButton or forceHideVoicePromptButton.
            Log.d("FloatingWheelMenuView", "语音提示按钮已存在，不重复创建")
            return
        }
        
        // Any failure while building or adding the overlay is logged, and voicePromptButton stays
        // null, so a later call can try again.
        try {
            Log.d("FloatingWheelMenuView", "显示语音提示按钮")
            
            // 创建语音提示按钮容器
            val promptContainer = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                // These params belong to a top-level overlay window, not to this view's hierarchy;
                // TYPE_APPLICATION_OVERLAY needs the overlay permission, and FLAG_NOT_FOCUSABLE
                // leaves key focus with the window underneath.
                layoutParams = WindowManager.LayoutParams().apply {
                    width = WindowManager.LayoutParams.WRAP_CONTENT
                    height = WindowManager.LayoutParams.WRAP_CONTENT
                    type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    format = PixelFormat.TRANSLUCENT
                }
                
                // 设置优雅的桌面级悬浮窗背景
                background = ContextCompat.getDrawable(context, R.drawable.voice_prompt_elegant_background)
                // 增加内边距，让悬浮窗更透气
                setPadding(
                    (12 * resources.displayMetrics.density).toInt(),
                    (10 * resources.displayMetrics.density).toInt(),
                    (12 * resources.displayMetrics.density).toInt(),
                    (10 * resources.displayMetrics.density).toInt()
                )
                
                // 设置优雅的拖动功能
                setOnTouchListener { _, event ->
                    handleContainerTouch(event, this)
                }
            }
            

            
            // 创建优雅的关闭按钮
            val closeButton = ImageButton(context).apply {
                // A 24 dp square button aligned to the end of the vertical layout; at density 2.0
                // that is 48 px.
                layoutParams = LinearLayout.LayoutParams(
                    (24 * resources.displayMetrics.density).toInt(),
                    (24 * resources.displayMetrics.density).toInt()
                ).apply {
                    gravity = Gravity.END
                    setMarginEnd((4 * resources.displayMetrics.density).toInt())
                }
                setImageResource(R.drawable.ic_close)
                // 设置优雅的关闭按钮背景
                background = ContextCompat.getDrawable(context, R.drawable.voice_close_button_background)
                contentDescription = "关闭"
                setOnClickListener {
                    // Closing fades out before removal, so a showVoicePromptButton call during the
                    // 200 ms fade still finds the old reference and returns early.
                    hideVoicePromptButton()
                }
            }
            
            // 创建语音提示文本
            val promptText = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                    topMargin = (8 * resources.displayMetrics.density).toInt()
                }
                text = "按住说话"
                textSize = 16f
                setTextColor(ContextCompat.getColor(context, android.R.color.white))
                // 设置优雅的文本背景
                background = ContextCompat.getDrawable(context, R.drawable.voice_prompt_text_background)
                gravity = Gravity.CENTER
                contentDescription = "按住说话"
                // 增加优雅的内边距
                setPadding(
                    (12 * resources.displayMetrics.density).toInt(),
                    (8 * resources.displayMetrics.density).toInt(),
                    (12 * resources.displayMetrics.density).toInt(),
                    (8 * resources.displayMetrics.density).toInt()
                )
            }
            
            // 优化点击和长按事件处理
            var pressStartTime = 0L
            // Press state is captured by the listener closure and shared with the delayed runnable
            // posted on each press.
            var isRecordingActive = false
            var isPressing = false
            val longPressThreshold = 300L // 长按时间阈值（毫秒）

            // Recording starts only if the finger is still down 300 ms after the press; a shorter
            // tap only shows a toast. A release at 150 ms clears isPressing, so the runnable that
            // fires at 300 ms does nothing and the toast appears.
            promptText.setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        pressStartTime = System.currentTimeMillis()
                        isRecordingActive = false
                        isPressing = true

                        // 按下时显示优雅的视觉反馈
                        promptText.text = "正在录音..."
                        // Visual feedback appears right on press, before the hold threshold is
                        // reached.
                        promptText.setBackgroundColor(ContextCompat.getColor(context, android.R.color.holo_red_dark))

                        // 使用Handler延迟判断是否为长按
                        Handler(Looper.getMainLooper()).postDelayed({
                            // Both the flag and the elapsed time are checked because the runnable
                            // is not cancelled on release. For a press at 0, release at 100 and
                            // re-press at 200, the first runnable fires at 300 and sees only 100
                            // ms, so only the second press's runnable at 500 starts recording.
                            if (isPressing && System.currentTimeMillis() - pressStartTime >= longPressThreshold) {
                                // 开始录音
                                isRecordingActive = true
                                Log.d("FloatingWheelMenuView", "语音按钮长按开始录音")
                                onVoiceStartCallback?.invoke()
                            }
                        }, longPressThreshold)

                        true
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        isPressing = false
                        // Compared against the same 300 ms threshold; a release at or past it with
                        // no recording started shows no toast.
                        val pressDuration = System.currentTimeMillis() - pressStartTime

                        // 恢复优雅的按钮状态
                        promptText.text = "按住说话"
                        // Restores the drawable background that the solid color replaced on press.
                        promptText.background = ContextCompat.getDrawable(context, R.drawable.voice_prompt_text_background)

                        if (isRecordingActive) {
                            // 停止录音并发送
                            Log.d("FloatingWheelMenuView", "语音按钮长按结束，停止录音")
                            onVoiceStopCallback?.invoke()
                        } else if (pressDuration < longPressThreshold) {
                            // 只是点击，提示用户长按开始录音
                            Toast.makeText(context, "请长按开始录音", Toast.LENGTH_SHORT).show()
                        }

                        true
                    }

                    // event.x and event.y are relative to promptText, so the finger is outside
                    // when either is negative or beyond the width or height.
                    MotionEvent.ACTION_MOVE -> {
                        // 检查手指是否移出按钮区域
                        val x = event.x
                        val y = event.y
                        if (x < 0 || x > promptText.width || y < 0 || y > promptText.height) {
                            // 手指移出按钮，取消录音
                            if (isRecordingActive) {
                                Log.d("FloatingWheelMenuView", "语音按钮手指移出，取消录音")
                                // The move is still consumed, so the press stays with the prompt
                                // text and is not handed to the container for dragging.
                                isRecordingActive = false
                                onVoiceStopCallback?.invoke()
                            }
                        }
                        true
                    }

                    else -> false
                }
            }
            
            // The order of addView sets the vertical order: close button above the prompt text.
            promptContainer.addView(closeButton)
            promptContainer.addView(promptText)

            
            // 设置初始位置
            val centerLocation = IntArray(2)
            // The panel's start position is this view's window location plus 100 px on each axis;
            // a view at (40, 600) gives x=140 and y=700.
            getLocationInWindow(centerLocation)
            (promptContainer.layoutParams as WindowManager.LayoutParams).x = centerLocation[0] + 100
            (promptContainer.layoutParams as WindowManager.LayoutParams).y = centerLocation[1] + 100
            
            // 添加到WindowManager
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.addView(promptContainer, promptContainer.layoutParams)
            
            // Stored only after addView succeeds, so a failed add never blocks a later attempt.
            voicePromptButton = promptContainer
            
            // 设置入场动画
            promptContainer.alpha = 0f
            // Starts fully transparent and fades in over 200 ms.
            promptContainer.animate()
                .alpha(1f)
                .setDuration(200)
                .start()
                
            Log.d("FloatingWheelMenuView", "语音提示按钮显示成功")
        } catch (e: Exception) {
            Log.e("FloatingWheelMenuView", "显示语音提示按钮失败", e)
        }
    }
    
    /**
     * 隐藏语音提示按钮
     */
    private fun hideVoicePromptButton() {
        voicePromptButton?.let { button ->
            try {
                button.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction {
                        try {
                            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                            // Removal and clearing happen in the end action, so voicePromptButton
                            // stays set until the 200 ms fade has finished.
                            windowManager.removeViewImmediate(voicePromptButton)
                            voicePromptButton = null
                            Log.d("FloatingWheelMenuView", "隐藏语音提示按钮")
                        } catch (e: Exception) {
                            Log.e("FloatingWheelMenuView", "移除语音提示按钮失败", e)
                        }
                    }
                    .start()
            } catch (e: Exception) {
                Log.e("FloatingWheelMenuView", "隐藏语音提示按钮失败", e)
            }
        }
    }
    
    /**
     * 强制隐藏语音提示按钮
     */
    fun forceHideVoicePromptButton() {
        try {
            // Removes the window at once without the fade, for callers that need the overlay gone
            // immediately.
            voicePromptButton?.let { button ->
                val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                windowManager.removeViewImmediate(button)
                voicePromptButton = null
                Log.d("FloatingWheelMenuView", "强制隐藏语音提示按钮")
            }
        } catch (e: Exception) {
            Log.e("FloatingWheelMenuView", "强制隐藏语音提示按钮失败", e)
        }
    }
    
    /**
     * 显示悬浮文本
     */
    private fun showFloatingText(text: String, duration: Long = 3000L) {
        // 先隐藏之前的悬浮文本
        hideFloatingText()
        
        // 创建悬浮文本View
        floatingTextView = TextView(context).apply {
            this.text = text
            setTextColor(Color.BLACK) // 黑色字体
            setBackgroundResource(R.drawable.danmaku_float_menu_bg)
            // Padding here is raw pixels, not dp, unlike the voice prompt panel.
            setPadding(40, 20, 40, 20) // 增加内边距
            textSize = 16f
            gravity = Gravity.CENTER
            // Long text is cut to two lines with an ellipsis at the end.
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }
        
        // 设置WindowManager布局参数
        val params = WindowManager.LayoutParams().apply {
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            // FLAG_NOT_TOUCHABLE lets every touch pass through the banner to whatever lies
            // beneath.
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            format = PixelFormat.TRANSLUCENT
            // Anchored at top center, then moved down 200 px by y.
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            y = 200 // 确保在屏幕上方显示
        }
        
        // At most one banner exists: hideFloatingText has already removed any previous banner and
        // its timer before this one is added.
        try {
            // 添加到WindowManager
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.addView(floatingTextView, params)
            
            // 设置自动隐藏定时器
            hideFloatingTextRunnable = Runnable {
                hideFloatingText()
            }
            // The auto-hide is scheduled only after addView succeeds.
            recordingTimeHandler.postDelayed(hideFloatingTextRunnable!!, duration)
            
            Log.d("FloatingWheelMenuView", "悬浮文本显示成功: $text")
        } catch (e: Exception) {
            Log.e("FloatingWheelMenuView", "显示悬浮文本失败: ${e.message}")
        }
    }
    
    /**
     * 隐藏悬浮文本
     */
    private fun hideFloatingText() {
        // Both steps are null-guarded, so calling this with no banner showing does nothing.
        try {
            // 移除定时器
            hideFloatingTextRunnable?.let {
                // Cancelling the timer first stops a stale task from removing a banner shown
                // later.
                recordingTimeHandler.removeCallbacks(it)
            }
            
            // 移除悬浮文本View
            floatingTextView?.let { view ->
                val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                windowManager.removeViewImmediate(view)
                floatingTextView = null
                Log.d("FloatingWheelMenuView", "悬浮文本已隐藏")
            }
        } catch (e: Exception) {
            Log.e("FloatingWheelMenuView", "隐藏悬浮文本失败: ${e.message}")
        }
    }

    /**
     * 处理容器触摸事件（优雅拖动）
     */
    private fun handleContainerTouch(event: MotionEvent, container: LinearLayout): Boolean {
        // The panel position is the position captured at ACTION_DOWN plus the raw finger delta.
        // For a down at window x=140 and rawX=500, a move to rawX=560 sets x=200.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                initialX = (container.layoutParams as WindowManager.LayoutParams).x
                initialY = (container.layoutParams as WindowManager.LayoutParams).y
                // Raw screen coordinates are used because the panel moves under the finger, which
                // would shift view-relative coordinates on every frame.
                initialTouchX = event.rawX
                initialTouchY = event.rawY
                return true
            }
            
            MotionEvent.ACTION_MOVE -> {
                val deltaX = (event.rawX - initialTouchX).toInt()
                val deltaY = (event.rawY - initialTouchY).toInt()
                
                val newX = initialX + deltaX
                val newY = initialY + deltaY
                
                (container.layoutParams as WindowManager.LayoutParams).x = newX
                (container.layoutParams as WindowManager.LayoutParams).y = newY
                
                // 安全地更新布局
                try {
                    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    windowManager.updateViewLayout(container, container.layoutParams)
                } catch (e: Exception) {
                    // 避免崩溃，记录错误但继续运行
                    Log.e("FloatingWheelMenuView", "更新容器位置失败: ${e.message}")
                }
                
                return true
            }
            
            // ACTION_UP is consumed so a drag does not end as a click on the container.
            MotionEvent.ACTION_UP -> {
                return true
            }
            
            else -> return false
        }
    }

    /**
     * 检查并执行贴边收起
     */
    fun checkAndCollapseToEdge(x: Int, y: Int, viewWidth: Int, viewHeight: Int) {
        // 只有在用户拖动完成后才执行收起逻辑
        if (isUserDragging) return
        
        val screenWidth = context.resources.displayMetrics.widthPixels
        // Converts the 2 dp threshold to pixels; at density 3.0 this is 6 px.
        val edgeThreshold = (collapseThreshold * context.resources.displayMetrics.density).toInt() // 2dp转像素
        
        // 检查是否贴右边（只允许右边收起）
        val isRightEdge = (x + viewWidth) > (screenWidth - edgeThreshold)
        
        // 只允许右边收起，如果不是右边就尝试展开
        val newEdge = when {
            // For screen width 1080 px, a 6 px threshold and view width 816 px, x=260 gives 1076 >
            // 1074, so RIGHT. x=250 gives 1066, so NONE.
            isRightEdge -> Edge.RIGHT
            else -> Edge.NONE
        }
        
        // Acts only on a change of state: already collapsed at RIGHT does nothing, and NONE while
        // collapsed expands.
        if (newEdge != Edge.NONE && !isCollapsed) {
            collapseToEdge(newEdge)
        } else if (newEdge == Edge.NONE && isCollapsed) {
            expandFromEdge()
        }
    }
    

    
                    /**
         * 收起到指定边缘（仅支持右边）
         */
        private fun collapseToEdge(edge: Edge) {
            if (isCollapsed) return
            
            // 只支持右边收起
            if (edge != Edge.RIGHT) {
                Log.d("FloatingWheelMenuView", "只支持右边缘收起，忽略: $edge")
                return
            }
            
            // State is set before the host is notified, so any repeated call sees isCollapsed and
            // returns.
            isCollapsed = true
            collapsedEdge = edge
            
            Log.d("FloatingWheelMenuView", "收起到边缘: $edge")
            
            // 计算收起位置（只在X轴上收起，Y轴不变）
            val density = context.resources.displayMetrics.density
            // The host shifts by the view width minus the visible strip. At density 2.0 with width
            // 544 px the strip is 20 px and the shift is 524 px. When width is still 0, 272 dp
            // stands in for the width.
            val collapsedStripWidthPx = (collapseWidth * density).toInt()
            
            // 保存当前的移动距离，用于恢复时使用
            lastCollapseOffsetX = if (width > 0) width - collapsedStripWidthPx else (272 * density).toInt() - collapsedStripWidthPx
            // Y stays 0, so expanding reverses only the x shift.
            lastCollapseOffsetY = 0 // Y轴不移动
            
            // 通过回调通知外部移动窗口
            onUpdatePosition?.invoke(lastCollapseOffsetX, 0, true)
            
            // 延迟后通知收起状态
            Handler(Looper.getMainLooper()).postDelayed({
                if (!isCollapsed) return@postDelayed
                // 通知外部收起状态回调
                onCollapseStateChanged?.invoke(true)
                
                // 再延迟显示指示线
                Handler(Looper.getMainLooper()).postDelayed({
                    // 显示指示线
                    if (isCollapsed) showIndicatorLine(edge)
                }, 100)
            }, 300)
            
            // 添加收起动画
            centerButton.animate()
                .scaleX(0.6f)
                .scaleY(0.6f)
                .setDuration(200)
                .start()
        }
    
                    /**
         * 从边缘展开到原始位置
         */
        private fun expandFromEdge() {
            if (!isCollapsed) return
            
            isCollapsed = false
            // The previous edge is kept only for the log line.
            val previousEdge = collapsedEdge
            collapsedEdge = Edge.NONE
            
            Log.d("FloatingWheelMenuView", "从边缘展开: $previousEdge")
            
            // 隐藏指示线
            hideIndicatorLine()
            
            // 通过回调通知外部移动窗口回原始位置
            // 使用负数距离来向相反方向移动
            onUpdatePosition?.invoke(-lastCollapseOffsetX, -lastCollapseOffsetY, true)
            
            // 清空保存的移动距离
            lastCollapseOffsetX = 0
            // Cleared only after the negated offsets were sent, so the reverse move uses the
            // values stored at collapse.
            lastCollapseOffsetY = 0
            
            // 延迟通知展开状态
            Handler(Looper.getMainLooper()).postDelayed({
                // 通知外部展开状态回调
                onCollapseStateChanged?.invoke(false)
            }, 300)
            
            // 添加展开动画
            centerButton.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(200)
                .start()
        }
    
    /**
     * 设置用户拖动状态
     */
    fun setUserDragging(dragging: Boolean) {
        isUserDragging = dragging
        
        // 当用户拖动完成时，自动展开窗口
        if (!dragging && isCollapsed) {
            // Ending a drag always expands a collapsed menu; a later checkAndCollapseToEdge with
            // the new position can collapse it again.
            expandFromEdge()
        }
    }
    
    /**
     * 手动展开（用户主动调用）
     */
    fun manualExpand() {
        if (isCollapsed) {
            expandFromEdge()
        }
    }
    
    /**
     * 展开到屏幕中间
     */
    fun expandToCenter() {
        // Unlike expandFromEdge, this ignores the stored offset and moves the host window to an
        // absolute centered position.
        if (!isCollapsed) return
        
        isCollapsed = false
        val previousEdge = collapsedEdge
        collapsedEdge = Edge.NONE
        
        Log.d("FloatingWheelMenuView", "从边缘展开到屏幕中间: $previousEdge")
        
        // 隐藏指示线
        hideIndicatorLine()
        
        // 计算屏幕中间位置
        val screenWidth = context.resources.displayMetrics.widthPixels
        val screenHeight = context.resources.displayMetrics.heightPixels
        // With a 1080x2340 px screen, density 3.0 and an unmeasured view, the fallbacks give
        // 816x885 px, so the center is (132, 727) after integer division.
        val windowWidth = if (width > 0) width else (272 * context.resources.displayMetrics.density).toInt()
        val windowHeight = if (height > 0) height else (295 * context.resources.displayMetrics.density).toInt()
        
        val centerX = (screenWidth - windowWidth) / 2
        val centerY = (screenHeight - windowHeight) / 2
        
        // 移动到屏幕中间
        onMoveToPosition?.invoke(centerX, centerY, true)
        
        // 清空保存的移动距离
        lastCollapseOffsetX = 0
        // Offsets are cleared because an absolute move makes them meaningless.
        lastCollapseOffsetY = 0
        
        // 延迟通知展开状态
        Handler(Looper.getMainLooper()).postDelayed({
            // 通知外部展开状态回调
            onCollapseStateChanged?.invoke(false)
        }, 300)
        
        // 添加展开动画
        centerButton.animate()
            .scaleX(1.0f)
            .scaleY(1.0f)
            .setDuration(200)
            .start()
    }
    
    /**
     * 检查是否处于收起状态
     */
    fun isCollapsedState(): Boolean = isCollapsed
    
    /**
     * 显示指示线
     */
    private fun showIndicatorLine(edge: Edge) {
        // 通知外部显示指示线
        Log.d("FloatingWheelMenuView", "请求显示粉色指示线，方向: $edge")
        onShowIndicatorLine?.invoke(edge)
    }

    /**
     * 隐藏指示线
     */
    private fun hideIndicatorLine() {
        // 通知外部隐藏指示线
        Log.d("FloatingWheelMenuView", "请求隐藏粉色指示线")
        onHideIndicatorLine?.invoke()
    }

    /**
     * 检查指定坐标位置的像素是否透明
     */
    private fun isPointOnNonTransparentPixel(view: ImageView, x: Float, y: Float): Boolean {
        // Maps the touch point from view space to bitmap space in proportion and reads that
        // pixel's alpha.
        return try {
            val drawable = view.drawable ?: return false
            
            // 将Drawable转换为Bitmap
            val bitmap = if (drawable is BitmapDrawable) {
                drawable.bitmap
            } else {
                // 创建Bitmap并绘制Drawable
                val newBitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                // Non-bitmap drawables are rendered into a new bitmap at intrinsic size on every
                // touch event. A drawable with no intrinsic size reports -1, which makes
                // createBitmap throw, and the catch below then treats the touch as a hit.
                val canvas = Canvas(newBitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                newBitmap
            }
            
            // 计算点击位置在bitmap中的坐标
            val viewWidth = view.width.toFloat()
            val viewHeight = view.height.toFloat()
            val bitmapWidth = bitmap.width.toFloat()
            val bitmapHeight = bitmap.height.toFloat()
            
            // 将View坐标转换为Bitmap坐标
            val bitmapX = (bitmapWidth / viewWidth * x).toInt()
            // The mapping assumes the image spans the whole view; a 200 px bitmap in a 400 px view
            // maps x=150 to 75.
            val bitmapY = (bitmapHeight / viewHeight * y).toInt()
            
            // 确保坐标在bitmap范围内
            if (bitmapX < 0 || bitmapX >= bitmap.width || bitmapY < 0 || bitmapY >= bitmap.height) {
                Log.d("FloatingWheelMenuView", "点击坐标超出图片范围: ($bitmapX, $bitmapY), bitmap尺寸: (${bitmap.width}, ${bitmap.height})")
                // Out-of-range points count as misses, so the touch listener returns false and
                // does not consume the event.
                return false
            }
            
            // 获取像素颜色
            val pixel = bitmap.getPixel(bitmapX, bitmapY)
            
            // 检查alpha通道，如果alpha值大于阈值，则认为不透明
            val alpha = (pixel shr 24) and 0xFF
            // Alpha is the top 8 bits of the ARGB int: 0x80FFFFFF gives 128, a hit, while
            // 0x30FFFFFF gives 48, a miss.
            val isNonTransparent = alpha > 64 // 使用64作为阈值
            
            Log.d("FloatingWheelMenuView", "点击检测: 坐标($x, $y) -> bitmap($bitmapX, $bitmapY), alpha=$alpha")
            
            isNonTransparent
        } catch (e: Exception) {
            // Any exception counts as a hit, so a failing check never blocks taps.
            Log.e("FloatingWheelMenuView", "检测像素透明度失败", e)
            // 如果检测失败，允许点击（降级处理）
            true
        }
    }

    // ==================== 兼容性方法 ====================

    /**
     * 设置扇区选中状态（兼容性方法）
     */
    fun setSectorSelected(sectorIndex: Int, isSelected: Boolean) {
        // 简化版本，不做实际操作
    }

    /**
     * 清除所有扇区选中状态（兼容性方法）
     */
    fun clearAllSectorSelection() {
        // 简化版本，不做实际操作
    }

    /**
     * 设置录音状态（兼容性方法）
     */
    fun setRecordingState(isRecording: Boolean) {
        // 简化版本，不做实际操作
    }

    /**
     * 设置语音状态（兼容性方法）
     */
    fun setVoiceStatus(status: String, isActive: Boolean) {
        // 简化版本，不做实际操作
    }

    /**
     * 强制显示转盘（兼容性方法）
     */
    fun forceShowWheel() {
        // 简化版本，不做实际操作
    }

    /**
     * 强制隐藏转盘（兼容性方法）
     */
    fun forceHideWheel() {
        // 简化版本，不做实际操作
    }

    /**
     * 切换转盘可见性（兼容性方法）
     */
    fun toggleWheelVisibility() {
        // 简化版本，不做实际操作
    }
}
