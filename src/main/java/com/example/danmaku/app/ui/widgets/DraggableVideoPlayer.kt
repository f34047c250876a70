/*
 * Shows a video in a floating overlay window that the user can drag, pinch or double-tap to
 * resize, tap to pause or play, and swipe vertically to trigger callbacks. show or showWithEffects
 * builds one WindowManager.LayoutParams object and adds this view as its own window. The touch
 * listener and scale detector then change that object's position and size in place and push it
 * back with updateViewLayout. Playback goes through startVideo, pauseVideo, resumeVideo and
 * stopVideo, which keep the isPlaying and isPaused flags in step with the player. Swipes only
 * invoke callbacks, and the caller can then change the source in place with switchVideo or
 * switchVideoWithEffects.
 */
package com.example.danmaku.app.ui.widgets

import android.content.Context
import android.graphics.PixelFormat
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.VideoView
import com.example.danmaku.app.utils.VideoPreloader
import kotlin.math.abs

/**
 * 基于VideoView的悬浮视频播放器
 * 支持双击放大、拖动和控制
 */
class DraggableVideoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : VideoView(context, attrs, defStyleAttr) {
    
    companion object {
        private const val TAG = "DraggableVideoPlayer"
    }
    
    private var playPauseButton: ImageButton? = null
    private var closeButton: ImageButton? = null
    
    /**
     * Set by show or showWithEffects and null before either runs, so drag and resize updates do
     * nothing until the window exists.
     */
    private var windowManager: WindowManager? = null
    /**
     * The one LayoutParams object passed to addView; drag and pinch mutate its x, y, width and
     * height directly and resend it rather than building new parameters.
     */
    private var windowParams: WindowManager.LayoutParams? = null
    
    /**
     * Own playback flags: isPlaying is true from startVideo until stopVideo, and isPaused is only
     * acted on while isPlaying is true.
     */
    private var isPlaying = false
    private var isPaused = false
    /**
     * Set once a vertical swipe fires; it blocks further swipes and drags in the same gesture and
     * keeps ACTION_UP from treating the gesture as a tap until ACTION_DOWN clears it.
     */
    private var isSwipeGesture = false
    
    // 触摸事件相关
    private val clickThreshold = 10f // 点击阈值
    /**
     * Measured in raw screen pixels; the swipe test runs before the drag test, so a mostly
     * vertical move of 16 to 25 px becomes a swipe, not a drag.
     */
    private var swipeThreshold = 15f // 滑动阈值
    private var dragThreshold = 25f // 拖动阈值
    private var swipeStartTime = 0L
    private val swipeTimeThreshold = 500L // 滑动时间阈值（毫秒）
    
    // 双指缩放相关
    private var scaleGestureDetector: ScaleGestureDetector? = null
    /**
     * Multiplier on baseWidth and baseHeight, kept between minScale and maxScale by pinch clamping
     * and by double-tap, which jumps straight to one end.
     */
    private var currentScale = 1.0f
    private val minScale = 1.0f
    private val maxScale = 3.0f
    /**
     * Multiplied by currentScale and display density to give window pixels, e.g. 140 x 2.0 x
     * density 3.0 = 840 px wide.
     */
    private var baseWidth = 140  // 默认基础宽度（dp）
    private var baseHeight = 100  // 默认基础高度（dp）
    
    // 回调函数
    var onSwipeUpCallback: (() -> Unit)? = null
    /**
     * Invoked at most once per gesture when a downward swipe is recognised; onSwipeUpCallback is
     * the upward counterpart.
     */
    var onSwipeDownCallback: (() -> Unit)? = null
    var onCloseCallback: (() -> Unit)? = null


    
    /**
     * Both handlers are attached at construction, but dragging and resizing only take effect once
     * show has set windowParams.
     */
    init {
        setupScaleGestureDetector()
        setupTouchListener()
    }
    
    /**
     * 设置缩放手势检测器
     */
    private fun setupScaleGestureDetector() {
        // Each onScale call multiplies currentScale by the incremental scaleFactor, so the total
        // scale over a gesture is the product of all steps.
        scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val scaleFactor = detector.scaleFactor
                Log.d(TAG, "🔍 正在缩放: scaleFactor=$scaleFactor, currentScale=$currentScale")
                
                // Example: currentScale 2.5 and scaleFactor 1.4 give 3.5, clamped to 3.0; a
                // further outward pinch clamps to 3.0 again, matches currentScale and returns
                // early without relayout.
                val newScale = currentScale * scaleFactor
                
                // 限制缩放范围
                val clampedScale = newScale.coerceIn(minScale, maxScale)
                
                // 如果缩放值没有变化，直接返回
                if (clampedScale == currentScale) {
                    Log.d(TAG, "🔍 缩放超出限制，保持: $currentScale")
                    return true
                }
                
                val oldScale = currentScale
                currentScale = clampedScale
                
                // 更新视频窗口大小
                updateVideoSize()
                
                Log.d(TAG, "🔍 缩放应用: $oldScale -> $currentScale")
                
                // Returning true lets the detector take this event as its new reference, so the
                // next scaleFactor is relative to it rather than to the gesture start.
                return true 
            }
            
            // Returning true accepts the pinch; false would make the detector ignore the rest of
            // the gesture.
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                Log.d(TAG, "🔍 缩放开始")
                return true
            }
            
            override fun onScaleEnd(detector: ScaleGestureDetector) {
                super.onScaleEnd(detector)
                Log.d(TAG, "🔍 缩放结束，最终比例: $currentScale")
            }
        })
        
        Log.d(TAG, "缩放检测器已设置")
    }
    
    /**
     * 更新视频大小
     */
    private fun updateVideoSize() {
        // Recomputes the pixel size from currentScale; with no windowParams it does nothing, and a
        // WindowManager failure such as the view not being attached is logged, not thrown.
        try {
            // 计算新的尺寸
            val density = context.resources.displayMetrics.density
            // The dp values feed only the log line below.
            val newWidthDp = (baseWidth * currentScale).toInt()
            val newHeightDp = (baseHeight * currentScale).toInt()
            // toInt truncates: 140 x scale 1.37 x density 2.75 = 527.45, giving 527 px.
            val newWidthPx = (baseWidth * currentScale * density).toInt()
            val newHeightPx = (baseHeight * currentScale * density).toInt()
            
            Log.d(TAG, "🔧 准备更新尺寸: ${newWidthPx}x${newHeightPx}px (${newWidthDp}x${newHeightDp}dp)")
            
            val layoutParams = this.windowParams
            if (layoutParams != null) {
                Log.d(TAG, "🔧 更新前: width=${layoutParams.width}, height=${layoutParams.height}")
                
                // 先更新窗口参数（这会影响窗口管理器中的尺寸）
                layoutParams.width = newWidthPx
                layoutParams.height = newHeightPx
                
                Log.d(TAG, "🔧 更新后: width=${layoutParams.width}, height=${layoutParams.height}")
                
                // 更新窗口布局
                windowManager?.updateViewLayout(this, layoutParams)
                
                // 强制同步更新 this.windowParams 为最新的窗口参数
                val updatedParams = this.windowParams
                if (updatedParams != null) {
                    updatedParams.width = newWidthPx
                    updatedParams.height = newHeightPx
                    this.windowParams = updatedParams
                }
                
                Log.d(TAG, "🔧 容器和视频尺寸已同步更新")
            }
        } catch (e: Exception) {
            Log.e(TAG, "更新视频尺寸失败", e)
        }
    }
    

    /**
     * 设置触摸监听器
     */
    private fun setupTouchListener() {
        // Locals captured by the listener lambda, so they persist across events like fields;
        // lastTapTime also carries over between gestures for double-tap detection.
        var isDragging = false
        var lastTapTime = 0L
        // Every event goes to the scale detector first, because it needs the full pointer stream,
        // including the second finger's down, to recognise a pinch.
        setOnTouchListener { view, event ->
            Log.d(TAG, "📱 Touch: action=${event.actionMasked}, pointerCount=${event.pointerCount}")
            
            // 优先处理缩放手势
            scaleGestureDetector?.onTouchEvent(event)
            
            // 如果正在缩放，直接返回
            if (scaleGestureDetector?.isInProgress == true) {
                // While a pinch is active, drag, swipe and tap handling is skipped and both flags
                // are cleared, so no drag resumes mid-pinch.
                Log.d(TAG, "📱 正在缩放中，消费事件")
                isDragging = false
                isSwipeGesture = false
                return@setOnTouchListener true
            }
            
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    if (event.pointerCount == 1) {
                        Log.d(TAG, "📱 单指按下")
                        // Raw screen coordinates are used because the view itself moves during a
                        // drag, so view-local coordinates would shift under the finger.
                        initialTouchX = event.rawX
                        initialTouchY = event.rawY
                        swipeStartY = event.rawY
                        swipeStartTime = System.currentTimeMillis()
                        // The window position at touch-down is the origin each move adds its delta
                        // to.
                        windowParams?.let { params ->
                            initialX = params.x
                            initialY = params.y
                        }
                        isDragging = false
                        isSwipeGesture = false
                    }
                    true 
                }
                
                MotionEvent.ACTION_MOVE -> {
                    if (event.pointerCount == 1 && scaleGestureDetector?.isInProgress != true) {
                        val deltaX = event.rawX - initialTouchX
                        // Example for the checks below: deltaX 20, deltaY -18 passes the swipe
                        // test (18 > 15 and 18 >= 16) and fires onSwipeUpCallback; deltaX 30,
                        // deltaY 10 fails it (10 is not above 15) and starts a drag because 30 >
                        // 25.
                        val deltaY = event.rawY - initialTouchY
                        
                        // 垂直方向占优时识别为滑动手势
                        if (!isDragging && !isSwipeGesture && 
                            abs(deltaY) > swipeThreshold && 
                            abs(deltaY) >= abs(deltaX) * 0.8) {
                            
                            isSwipeGesture = true
                            Log.d(TAG, "📱 检测到垂直滑动手势: deltaY=$deltaY, deltaX=$deltaX")
                            
                            // Positive deltaY means the finger moved down, since raw y grows
                            // downward.
                            if (deltaY > 0) {
                                // 向下滑动 - 切换到下一个视频
                                Log.d(TAG, "📱 下滑手势 - 切换到下一个视频")
                                onSwipeDownCallback?.invoke()
                            } else {
                                // 向上滑动 - 切换到上一个视频
                                Log.d(TAG, "📱 上滑手势 - 切换到上一个视频")
                                onSwipeUpCallback?.invoke()
                            }
                            return@setOnTouchListener true
                        }
                        
                        // Reached only when no swipe fired; once a drag starts, isDragging keeps
                        // the swipe test off for the rest of the gesture.
                        if (!isSwipeGesture && !isDragging && 
                            (abs(deltaX) > dragThreshold || abs(deltaY) > dragThreshold)) {
                            isDragging = true
                            Log.d(TAG, "📱 开始拖动，消费事件")
                        }
                        
                        if (isDragging) {
                            // The position is recomputed from the touch-down origin on every move
                            // rather than accumulated, so skipped or batched moves cause no drift.
                            windowParams?.let { params ->
                                params.x = initialX + deltaX.toInt()
                                params.y = initialY + deltaY.toInt()
                                windowManager?.updateViewLayout(this@DraggableVideoPlayer, params)
                            }
                            return@setOnTouchListener true 
                        }
                    }
                    // Moves below both thresholds are still consumed, so VideoView's own touch
                    // handling never runs.
                    true
                }
                
                MotionEvent.ACTION_UP -> {
                    val currentTime = System.currentTimeMillis()
                    val duration = currentTime - swipeStartTime
                    
                    // Only a gesture that neither swiped nor dragged counts as a tap; a tap
                    // toggles play and pause and records lastTapTime, and a second tap within 300
                    // ms takes the double-tap branch instead.
                    if (!isDragging && !isSwipeGesture && event.pointerCount <= 1) {
                        // 检查双击 - 在最小和最大尺寸之间切换
                        val currentTime = System.currentTimeMillis()
                        // Example: a tap at 1000 ms pauses, a tap at 1200 ms is 200 ms later, so
                        // the size jumps between scale 1.0 and 3.0 and playback resumes; any scale
                        // below 3.0, such as 2.0 after a pinch, goes to 3.0. Because lastTapTime
                        // is updated here too, a third quick tap is another double tap.
                        if (currentTime - lastTapTime < 300) { // 双击间隔小于300ms
                            // 如果已是最大尺寸，就缩小到最小
                            if (currentScale >= maxScale) {
                                Log.d(TAG, "📱 双击缩小到最小尺寸")
                                currentScale = minScale
                                updateVideoSize()
                            } else {
                                // 否则放大到最大
                                Log.d(TAG, "📱 双击放大到最大尺寸")
                                currentScale = maxScale
                                updateVideoSize()
                            }
                            // 恢复播放
                            resumeVideo()
                            
                            lastTapTime = currentTime
                            // 重置标志
                            isDragging = false
                            isSwipeGesture = false
                            return@setOnTouchListener true
                        }
                        
                        Log.d(TAG, "📱 单击播放/暂停")
                        
                        // 单击 - 播放/暂停
                        togglePlayPause()
                        lastTapTime = currentTime
                        
                        // 重置所有标志
                        isDragging = false
                        isSwipeGesture = false
                        return@setOnTouchListener true
                    } else {
                        // 重置拖动和滑动状态
                        isDragging = false
                        // A drag or swipe ends here with no tap action.
                        isSwipeGesture = false
                    }
                    
                    true
                }
                
                // A second finger hands control to the scale detector; clearing the flags stops
                // any drag that was in progress.
                MotionEvent.ACTION_POINTER_DOWN -> {
                    // 多指按下，停止拖动和滑动
                    Log.d(TAG, "📱 多指按下，停止拖动和滑动")
                    isDragging = false
                    isSwipeGesture = false
                    true
                }
                
                MotionEvent.ACTION_POINTER_UP -> {
                    // 手指抬起，只剩一个手指时停止拖动和滑动
                    if (event.pointerCount <= 2) { // 从2变1
                        isDragging = false
                        // With this flag set, the remaining finger's moves neither swipe nor drag
                        // and lifting it is not taken as a tap, until the next ACTION_DOWN clears
                        // it.
                        isSwipeGesture = true
                    }
                    true
                }
                
                else -> true
            }
        }
    }
    
    /**
     * Declared after init, but the listener set up there only reads them once touch events arrive,
     * after construction has finished.
     */
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    private var swipeStartY = 0f
    
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
    
    /**
     * 显示视频播放器
     */
    fun show(context: Context, videoUri: Uri) {
        try {
            // The window manager comes from the caller's context; hide and the touch handlers
            // later use this same instance.
            windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            
            setVideoURI(videoUri)
            // Playback begins only from the prepared callback, with looping so the video restarts
            // at its end.
            setOnPreparedListener { mp ->
                mp.isLooping = true
                // 设置视频缩放模式为适应窗口
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
                startVideo()
            }
            // Returning true marks the error handled, so VideoView shows no error dialog of its
            // own.
            setOnErrorListener { _, what, extra ->
                Log.e(TAG, "视频播放错误: what=$what, extra=$extra")
                true // 表示已处理错误
            }
            
            val density = context.resources.displayMetrics.density
            // The first size uses currentScale, so a scale set before show carries over.
            val windowWidth = (baseWidth * currentScale * density).toInt()
            val windowHeight = (baseHeight * currentScale * density).toInt()
            
            windowParams = WindowManager.LayoutParams().apply {
                // This overlay window type needs the overlay permission; without it addView throws
                // and the exception is logged below.
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                width = windowWidth
                height = windowHeight
                // NOT_FOCUSABLE leaves key input to other windows, NOT_TOUCH_MODAL lets touches
                // outside this window reach windows behind it, and LAYOUT_NO_LIMITS lets a drag
                // move it partly off screen.
                flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or 
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                format = PixelFormat.TRANSLUCENT
                gravity = Gravity.NO_GRAVITY
                x = 100  // 初始位置
                y = 200
            }
            
            // After this the view has a parent, which showWithEffects and hide use to tell whether
            // the window is shown.
            windowManager?.addView(this, windowParams)
            
            Log.d(TAG, "视频播放器已显示")
        } catch (e: Exception) {
            Log.e(TAG, "显示视频播放器失败", e)
        }
    }
    
    /**
     * 显示视频播放器并应用效果
     */
    fun showWithEffects(context: Context, videoUri: Uri, playbackSpeed: Float, brightness: Float) {
        // Same setup as show plus speed and alpha; if already attached, it only changes the source
        // through switchVideoWithEffects, which also checks the video cache.
        try {
            windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            
            // 如果播放器已经显示，直接切换视频源
            if (parent != null) {
                Log.d(TAG, "视频播放器已经显示，直接切换视频源")
                // The URI string is passed on and used there both as the cache key and as the
                // fallback source.
                switchVideoWithEffects(videoUri.toString(), playbackSpeed, brightness)
                return
            }
            
            setVideoURI(videoUri)
            // Speed and alpha are applied only once the player is prepared, right before
            // startVideo.
            setOnPreparedListener { mp ->
                mp.isLooping = true
                // 设置视频缩放模式为适应窗口
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
                
                // 应用播放速度
                mp.playbackParams = mp.playbackParams.setSpeed(playbackSpeed)
                
                // 应用亮度
                // Brightness is shown by changing the view's alpha. Values below 0.3 are raised to
                // 0.3.
                setAlpha(brightness.coerceIn(0.3f, 1.5f))
                
                startVideo()
            }
            setOnErrorListener { _, what, extra ->
                Log.e(TAG, "视频播放错误: what=$what, extra=$extra")
                true // 表示已处理错误
            }
            
            val density = context.resources.displayMetrics.density
            val windowWidth = (baseWidth * currentScale * density).toInt()
            val windowHeight = (baseHeight * currentScale * density).toInt()
            
            windowParams = WindowManager.LayoutParams().apply {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                width = windowWidth
                height = windowHeight
                flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or 
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                format = PixelFormat.TRANSLUCENT
                gravity = Gravity.NO_GRAVITY
                x = 100  // 初始位置
                y = 200
            }
            
            windowManager?.addView(this, windowParams)
            
            Log.d(TAG, "视频播放器已显示并应用效果: 速度=$playbackSpeed, 亮度=$brightness")
        } catch (e: Exception) {
            Log.e(TAG, "显示视频播放器失败", e)
        }
    }
    
    /**
     * 隐藏视频播放器
     */
    fun hide() {
        // stopVideo runs first, then the window is removed only if attached; a second call finds
        // isPlaying false and no parent, so it only logs.
        try {
            stopVideo()
            // 检查视图是否已添加到窗口
            if (parent != null) {
                windowManager?.removeView(this)
                Log.d(TAG, "视频播放器已隐藏")
            } else {
                Log.d(TAG, "视频播放器未显示，无需隐藏")
            }
        } catch (e: Exception) {
            Log.e(TAG, "隐藏视频播放器失败", e)
        }
    }
    
    /**
     * 开始播放视频
     */
    private fun startVideo() {
        // Guarded so a repeated prepared callback or tap does not restart playback; after
        // stopVideo clears the flag, the next prepared callback can start again.
        if (!isPlaying) {
            start()
            isPlaying = true
            isPaused = false
            Log.d(TAG, "视频开始播放")
        }
    }
    
    /**
     * 暂停视频
     */
    private fun pauseVideo() {
        // Only a running, unpaused video is paused; otherwise nothing happens.
        if (isPlaying && !isPaused) {
            pause()
            isPaused = true
            Log.d(TAG, "视频暂停")
        }
    }
    
    /**
     * 恢复视频播放
     */
    private fun resumeVideo() {
        // Only a started and paused video is resumed, so a double tap while playing leaves
        // playback as it is.
        if (isPlaying && isPaused) {
            start()
            isPaused = false
            Log.d(TAG, "视频继续播放")
        }
    }
    
    /**
     * 停止视频播放
     */
    private fun stopVideo() {
        // Clearing isPlaying here is what lets the next prepared callback's startVideo begin
        // playback.
        if (isPlaying) {
            stopPlayback()
            isPlaying = false
            isPaused = false
            Log.d(TAG, "视频停止播放")
        }
    }
    
    /**
     * 切换播放/暂停状态
     */
    private fun togglePlayPause() {
        // Three cases: not started goes to start, playing goes to pause, paused goes to resume.
        if (isPlaying) {
            if (isPaused) {
                resumeVideo()
            } else {
                pauseVideo()
            }
        } else {
            startVideo()
        }
    }
    
    /**
     * 切换视频源 - 不重新创建播放器
     */
    fun switchVideo(videoUri: Uri) {
        // Stops first so isPlaying is false again, otherwise startVideo in the new prepared
        // listener would skip. Uses crop scaling, unlike show's scale-to-fit, so the video fills
        // the window and edges may be cut off.
        try {
            Log.d(TAG, "切换视频源: $videoUri")
            
            // 停止当前播放
            stopVideo()
            
            // 设置新的视频源
            setVideoURI(videoUri)
            
            // 重新设置准备监听器
            setOnPreparedListener { mp ->
                mp.isLooping = true
                // 设置视频缩放模式为裁剪铺满窗口
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                
                // 开始播放
                startVideo()
            }
            
            // 重新设置错误监听器
            setOnErrorListener { _, what, extra ->
                Log.e(TAG, "视频播放错误: what=$what, extra=$extra")
                true // 表示已处理错误
            }
            
            Log.d(TAG, "视频源切换完成")
        } catch (e: Exception) {
            Log.e(TAG, "切换视频源失败", e)
        }
    }
    
    /**
     * 切换视频源并应用播放速度和亮度 - 不重新创建播放器
     */
    fun switchVideoWithEffects(videoUrl: String, playbackSpeed: Float, brightness: Float) {
        // Same sequence as switchVideo, plus speed and alpha applied in the prepared callback.
        try {
            Log.d(TAG, "切换视频源并应用效果: 速度=$playbackSpeed, 亮度=$brightness")
            
            // 停止当前播放
            stopVideo()
            
            // 检查缓存文件
            val cachedFile = VideoPreloader.getCachedVideoFile(videoUrl)
            val videoUri = if (cachedFile != null) {
                Log.d(TAG, "使用缓存的视频文件: ${cachedFile.absolutePath}")
                Uri.fromFile(cachedFile)
            } else {
                Log.d(TAG, "缓存中没有视频文件，使用URL: $videoUrl")
                Uri.parse(videoUrl)
            }
            
            // 设置新的视频源
            setVideoURI(videoUri)
            
            // 重新设置准备监听器
            setOnPreparedListener { mp ->
                mp.isLooping = true
                // 设置视频缩放模式为裁剪铺满窗口
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                
                // 应用播放速度
                mp.playbackParams = mp.playbackParams.setSpeed(playbackSpeed)
                
                // 应用亮度
                setAlpha(brightness.coerceIn(0.3f, 1.5f))
                
                // 开始播放
                startVideo()
            }
            
            // 重新设置错误监听器
            setOnErrorListener { _, what, extra ->
                Log.e(TAG, "视频播放错误: what=$what, extra=$extra")
                true // 表示已处理错误
            }
            
            Log.d(TAG, "视频源切换并应用效果完成")
        } catch (e: Exception) {
            Log.e(TAG, "切换视频源并应用效果失败", e)
        }
    }
    

}
