/*
 * Builds a floating menu on a ConstraintLayout: a main button that expands or collapses a card of
 * buttons, plus a voice panel whose state can be driven two ways. One way is the local
 * press-and-hold prompt, which starts and stops recording, runs the pulse and wave animations and
 * fires the start, stop and cancel callbacks. The other is the public methods that outside
 * recognition code calls to show status text, results, button tints and short overlay messages.
 * Every delayed step shares one main-looper Handler, so each removeCallbacksAndMessages(null) in
 * the file drops all pending resets, auto-hides and delayed wave starts at once. The voice prompt
 * and the floating text are separate WindowManager overlay windows: they live outside this view's
 * hierarchy, and only the hide methods take them off the screen.
 */
package com.example.danmaku.app.ui.widgets

import android.animation.ObjectAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.example.danmaku.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

class FloatingMenuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    // 定义语音状态枚举
    enum class VoiceState {
        /**
         * Only setVoiceState and onDetachedFromWindow assign currentVoiceState; the long-press
         * path through startRecording and stopRecording never touches it, so the enum and
         * isRecording can disagree.
         */
        IDLE,           // 空闲状态
        LISTENING,      // 正在监听
        PROCESSING,     // 正在处理
        SUCCESS,        // 识别成功
        ERROR           // 识别错误
    }

    // UI 组件
    lateinit var mainButton: FloatingActionButton
    /**
     * These lateinit views are bound in initViews, which runs from init; touching one before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var sendDanmakuButton: ImageButton
    lateinit var voiceDanmakuButton: ImageButton
    lateinit var videoButton: ImageButton
    lateinit var characterSwitchButton: ImageButton
    lateinit var toggleClickableButton: ImageButton
    /**
     * Shown and hidden only by toggleMenu, and its constraints against mainButton are recomputed
     * by updateCardPosition each time it opens.
     */
    lateinit var expandedMenuCard: CardView
    
    // 语音相关UI组件
    lateinit var voiceStatusText: TextView
               /**
                * Fade in through showVoiceResult and fade out through hideVoiceResult, which also
                * empties the text once the fade ends.
                */
               lateinit var voiceResultContainer: LinearLayout
           lateinit var voiceResultText: TextView
           /**
            * Root of the prompt overlay window; it is non-null while that window is attached, and
            * isVoicePromptVisible is set and cleared together with it.
            */
           private var voicePromptButton: LinearLayout? = null
           private var isVoicePromptVisible = false
           /**
            * Drag anchors for handleContainerTouch, written on ACTION_DOWN and read on every
            * ACTION_MOVE of the same gesture.
            */
           private var initialX = 0
           private var initialY = 0
           private var initialTouchX = 0f
           private var initialTouchY = 0f
           /**
            * At most one floating text window is held here, because both show methods call
            * hideFloatingText before adding a new one.
            */
           private var floatingTextView: TextView? = null
           /**
            * Kept so hideFloatingText can cancel exactly this auto-hide task without touching the
            * handler's other tasks.
            */
           private var hideFloatingTextRunnable: Runnable? = null

    
    // 窗口管理器
    private var windowManager: WindowManager

       /**
        * Ripple layers under the microphone button; they stay GONE until startRecordingAnimation
        * and go back to GONE when stopRecordingAnimation ends its fade.
        */
       lateinit var voiceWave1: View // 语音波效第一层
     lateinit var voiceWave2: View // 语音波效第二层
     lateinit var voiceWave3: View // 语音波效第三层

     // 动画对象
     private var pulseAnimatorX: ObjectAnimator? = null
     /**
      * Each infinite animator is stored so stopAllAnimations can cancel it; an infinite
      * ObjectAnimator that was never cancelled keeps running on its view.
      */
     private var pulseAnimatorY: ObjectAnimator? = null
     private var alphaAnimatorButton: ObjectAnimator? = null
     private var alphaAnimatorText: ObjectAnimator? = null
     private var waveAnimator1: ObjectAnimator? = null
     private var waveAnimator2: ObjectAnimator? = null
     private var waveAnimator3: ObjectAnimator? = null
     private var waveScaleYAnimator1: ObjectAnimator? = null
     private var waveScaleYAnimator2: ObjectAnimator? = null
     private var waveScaleYAnimator3: ObjectAnimator? = null
     private var waveAlphaAnimator1: ObjectAnimator? = null
     private var waveAlphaAnimator2: ObjectAnimator? = null
     private var waveAlphaAnimator3: ObjectAnimator? = null
     
           // 录音状态跟踪
      private var isRecording = false
      private var recordingStartTime = 0L
      /**
       * Bound to the main looper, so every posted task runs on the UI thread and may touch views
       * directly; all delayed work in the class goes through this single handler.
       */
      private val recordingTimeHandler = Handler(Looper.getMainLooper())
      private var recordingTimeRunnable: Runnable? = null

    // 回调函数
    var onVoiceClickCallback: (() -> Unit)? = null
    /**
     * startRecording invokes the start callback, while stopRecording invokes exactly one of the
     * stop and cancel callbacks, depending on its cancelled flag.
     */
    var onVoiceStartCallback: (() -> Unit)? = null   // 开始录音回调
    var onVoiceStopCallback: (() -> Unit)? = null    // 停止录音回调
    var onVoiceCancelCallback: (() -> Unit)? = null  // 取消录音回调
    /**
     * Each click listener reads these properties when the click happens, so they can be assigned
     * at any time after the view is built.
     */
    var onVideoButtonClick: (() -> Unit)? = null
    var onCharacterSwitchClick: (() -> Unit)? = null

    /**
     * The window manager comes from the context this view was built with, and the overlay windows
     * are added through it.
     */
    init {
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        initViews()
    }

    /**
     * init has already run initViews, so this check only inflates again if mainButton was somehow
     * never bound.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // 确保 UI 组件已经初始化
        if (!::mainButton.isInitialized) {
            initViews()
        }
    }

    /**
     * Animations are cancelled and handler tasks removed before state is reset, so no delayed task
     * or animator can run against this view after it leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        
        // 停止所有动画
        stopAllAnimations()
        
        // 清理Handler和Runnable
        stateChangeRunnable?.let { runnable ->
            recordingTimeHandler.removeCallbacks(runnable)
        }
        // With a null token this removes every task still pending on the shared handler, including
        // status resets, auto-hides and delayed wave starts.
        recordingTimeHandler.removeCallbacksAndMessages(null)
        
        // 清理悬浮文本
        hideFloatingText()
        // The prompt lives in its own overlay window, so it is removed with this view.
        hideVoicePromptButton()
        
        // 重置录音状态
        isRecording = false
        // The field is assigned directly instead of through setVoiceState, so no tint or status
        // text change is made here.
        currentVoiceState = VoiceState.IDLE
        hideVoiceResult()
        hideVoiceStatus()
    }

    /**
     * Calling super keeps the accessibility click event and any OnClickListener on the layout; the
     * method then reports the click as handled.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Inflation has to come before the findViewById calls, and setClickListeners has to come after
     * them, because the listeners dereference the lateinit fields.
     */
    private fun initViews() {
        // With attachToRoot set to true the inflated views become children of this
        // ConstraintLayout, so findViewById on this view finds them.
        LayoutInflater.from(context).inflate(R.layout.floating_menu, this, true)
        mainButton = findViewById(R.id.mainButton)
        sendDanmakuButton = findViewById(R.id.sendDanmakuButton)
        voiceDanmakuButton = findViewById(R.id.voiceDanmakuButton)
        voiceStatusText = findViewById(R.id.voiceStatusText)
        voiceResultContainer = findViewById(R.id.voiceResultContainer)
        voiceResultText = findViewById(R.id.voiceResultText)
        toggleClickableButton = findViewById(R.id.toggleClickableButton)
        // The button stays hidden, yet toggleClickableButtonIcon can still change its icon.
        toggleClickableButton.visibility = View.GONE
        videoButton = findViewById(R.id.videoButton)
        characterSwitchButton = findViewById(R.id.characterSwitchButton)
        expandedMenuCard = findViewById(R.id.expandedMenuCard)
        
        // 🌊 初始化语音波效层
        voiceWave1 = findViewById(R.id.voiceWave1)
        voiceWave2 = findViewById(R.id.voiceWave2)
        voiceWave3 = findViewById(R.id.voiceWave3)
        
        // 确保波效层初始状态为隐藏
        voiceWave1.visibility = View.GONE
        voiceWave2.visibility = View.GONE
        voiceWave3.visibility = View.GONE
        
        setClickListeners()
    }

    /**
     * Wires the main button to toggleMenu, the voice button to the prompt, and the video and
     * character buttons to their optional callbacks.
     */
    private fun setClickListeners() {
        mainButton.setOnClickListener { toggleMenu() }
        sendDanmakuButton.setOnClickListener { }
        
        // 设置语音弹幕按钮
        setupVoiceButton()
        videoButton.setOnClickListener { onVideoButtonClick?.invoke() }
        characterSwitchButton.setOnClickListener { onCharacterSwitchClick?.invoke() }
    }

           /**
            * Each tap on the voice button flips the prompt overlay on or off, based on
            * isVoicePromptVisible.
            */
           private fun setupVoiceButton() {
           voiceDanmakuButton.setOnClickListener {
               if (!isVoicePromptVisible) {
                   showVoicePromptButton()
               } else {
                   hideVoicePromptButton()
               }
           }
           

    }
    
    /**
     * Builds the prompt as a vertical LinearLayout with a close button at index 0 and a label at
     * index 1. It then adds it as its own overlay window just above the voice button, attaches the
     * hold-to-record listener to the label and fades the window in; any exception is only logged.
     */
    private fun showVoicePromptButton() {
        // A second call while the prompt is shown, or while it is still fading out, returns here,
        // because the flag is cleared only when the fade-out ends.
        if (isVoicePromptVisible) return
        
        try {
            // 创建语音提示按钮
            val container = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission; without it
                // addView below throws, and the catch block logs the failure.
                layoutParams = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    android.graphics.PixelFormat.TRANSLUCENT
                )
                
                // 设置容器背景 - 简洁优雅
                background = ContextCompat.getDrawable(context, R.drawable.voice_prompt_elegant_background)
                // Padding is given in dp and turned into pixels; at density 2.0, 12 dp becomes 24
                // px and 10 dp becomes 20 px.
                setPadding(
                    (12 * context.resources.displayMetrics.density).toInt(),
                    (10 * context.resources.displayMetrics.density).toInt(),
                    (12 * context.resources.displayMetrics.density).toInt(),
                    (10 * context.resources.displayMetrics.density).toInt()
                )
                
                // This drag listener gets only touches that no child consumed; the label consumes
                // its own touches, so dragging starts from the padding around it.
                setOnTouchListener { _, event -> handleContainerTouch(event, this) }
            }
            
            // 创建删除按钮 - 位于容器右上角
            val closeButton = ImageButton(context).apply {
                // 24 dp square; at density 3.0 that is 72 px on each side.
                layoutParams = LinearLayout.LayoutParams(
                    (24 * context.resources.displayMetrics.density).toInt(), // 24dp 宽度
                    (24 * context.resources.displayMetrics.density).toInt()  // 24dp 高度
                ).apply {
                    gravity = Gravity.END // 右对齐
                    marginEnd = (4 * context.resources.displayMetrics.density).toInt()
                }
                setImageResource(R.drawable.ic_close)
                background = ContextCompat.getDrawable(context, R.drawable.voice_close_button_background)
                contentDescription = "关闭"
                // Closing goes through the same fade-out and removal path as tapping the voice
                // button again.
                setOnClickListener { hideVoicePromptButton() }
            }
            
            // 创建文本标题
            val textLabel = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                    topMargin = (8 * context.resources.displayMetrics.density).toInt()
                }
                text = "按住说话"
                textSize = 16f
                setTextColor(ContextCompat.getColor(context, android.R.color.white))
                background = ContextCompat.getDrawable(context, R.drawable.voice_prompt_text_background)
                gravity = Gravity.CENTER
                contentDescription = "按住说话"
                setPadding(
                    (12 * context.resources.displayMetrics.density).toInt(),
                    (8 * context.resources.displayMetrics.density).toInt(),
                    (12 * context.resources.displayMetrics.density).toInt(),
                    (8 * context.resources.displayMetrics.density).toInt()
                )
            }
            
            // 组装容器：删除按钮 + 文本标题
            container.addView(closeButton)
            // The close button is added first, so the label sits at index 1, and
            // setupVoicePromptButtonTouchListener finds it there with getChildAt(1).
            container.addView(textLabel)
            
            // 设置窗口参数 - 定位在语音按钮上方
            val voiceButtonLocation = IntArray(2)
            // Screen coordinates are used because the overlay window is placed in screen space,
            // not inside this view.
            voiceDanmakuButton.getLocationOnScreen(voiceButtonLocation)
            
            // The cast holds because the container was given WindowManager.LayoutParams above. x
            // and y are raw pixels from the screen's top left: 30 px left of and 80 px above the
            // button's screen position, not scaled by density.
            container.layoutParams = (container.layoutParams as WindowManager.LayoutParams).apply {
                gravity = Gravity.TOP or Gravity.START
                // For a button whose screen position is (500, 900), the prompt's top-left corner
                // goes to (470, 820).
                x = voiceButtonLocation[0] - 30 // 稍微靠左，在语音按钮上方
                y = voiceButtonLocation[1] - 80  // 在语音按钮上方80px
            }
            
            windowManager?.addView(container, container.layoutParams)
            // The flag and the reference are set only after addView returns, so a failed add
            // leaves the prompt marked as hidden.
            isVoicePromptVisible = true
            voicePromptButton = container // 保存容器引用
            
            // 设置语音提示按钮的触摸监听器
            setupVoicePromptButtonTouchListener()
            
            // 添加出现动画
            container.alpha = 0f
            // The window starts fully transparent and fades to opaque over 200 ms.
            container.animate()?.alpha(1f)?.setDuration(200)?.start()
            
            Log.d("VoiceUI", "显示语音提示按钮")
        } catch (e: Exception) {
            Log.e("VoiceUI", "显示语音提示按钮失败", e)
        }
    }
    
    /**
     * Fades the prompt out over 200 ms and removes its window in the end action; the flag and the
     * reference are cleared only then, so the prompt counts as visible until the fade finishes.
     */
    private fun hideVoicePromptButton() {
        if (isVoicePromptVisible && voicePromptButton != null) {
            try {
                // 直接检查容器是否存在
                if (voicePromptButton == null) return
                
                // 添加消失动画
                voicePromptButton?.animate()?.alpha(0f)?.setDuration(200)?.withEndAction {
                    try {
                        // Removes the window synchronously inside the end action, before the
                        // reference is set to null.
                        windowManager?.removeViewImmediate(voicePromptButton)
                        voicePromptButton = null
                        isVoicePromptVisible = false
                        Log.d("VoiceUI", "隐藏语音提示按钮")
                    } catch (e: Exception) {
                        Log.e("VoiceUI", "移除语音提示按钮失败", e)
                    }
                }?.start()
            } catch (e: Exception) {
                Log.e("VoiceUI", "隐藏语音提示按钮失败", e)
            }
        }
    }
    
           /**
            * Moves the overlay window by the finger's raw screen delta, measured from where the
            * gesture started. It returns true for down, move and up so the container keeps
            * receiving the rest of the gesture.
            */
           private fun handleContainerTouch(event: MotionEvent, container: LinearLayout): Boolean {
           return when (event.action) {
               MotionEvent.ACTION_DOWN -> {
                   // The window's position at touch-down is the base that every later move offsets
                   // from.
                   initialX = (container.layoutParams as WindowManager.LayoutParams).x
                   initialY = (container.layoutParams as WindowManager.LayoutParams).y
                   initialTouchX = event.rawX
                   initialTouchY = event.rawY
                   true
               }
               MotionEvent.ACTION_MOVE -> {
                   val deltaX = (event.rawX - initialTouchX).toInt()
                   val deltaY = (event.rawY - initialTouchY).toInt()
                   
                   // With the window at x 100 and a touch-down at rawX 400, a move to rawX 450
                   // gives deltaX 50 and newX 150.
                   val newX = initialX + deltaX
                   val newY = initialY + deltaY
                   
                   val screenWidth = context.resources.displayMetrics.widthPixels
                   val screenHeight = context.resources.displayMetrics.heightPixels
                   val buttonWidth = context.resources.displayMetrics.density * 60
                   val buttonHeight = context.resources.displayMetrics.density * 60
                   
                   // 动态获取容器实际尺寸
                   val actualWidth = if (container.width > 0) container.width else buttonWidth.toInt()
                   val actualHeight = if (container.height > 0) container.height else buttonHeight.toInt()
                   
                   (container.layoutParams as WindowManager.LayoutParams).x = newX
                   (container.layoutParams as WindowManager.LayoutParams).y = newY
                   
                   try {
                       // Pushes the new x and y to the window manager; a failure, for example once
                       // the window is gone, is logged and the gesture continues.
                       windowManager?.updateViewLayout(container, container.layoutParams)
                   } catch (e: Exception) {
                       Log.e("VoiceUI", "更新窗口位置失败", e)
                   }
                   true
               }
               // Up is consumed without any action of its own.
               MotionEvent.ACTION_UP -> {
                   // 点击事件由长按监听器处理
                   true
               }
               else -> false
           }
       }
    
       /**
        * 设置语音提示按钮的触摸监听器
        * 实现长按录音，释放停止的功能
        */
       private fun setupVoicePromptButtonTouchListener() {
           // 时间检测变量
           var pressStartTime = 0L
           // These locals are captured by the listener lambda below, so they persist across the
           // events of every gesture on this label.
           var isRecordingStarted = false
           // A press has to last this long before recording starts; a shorter press counts as a
           // tap.
           val LONG_PRESS_THRESHOLD = 300L // 300ms长按阈值
           
                   // The label is looked up by position, so this depends on the order in which
                   // showVoicePromptButton added its children.
                   voicePromptButton?.getChildAt(1)?.let { textLabel ->
              if (textLabel is TextView) {
               // Press and hold records, releasing stops, and sliding off the label cancels. The
               // long-press check is a delayed task on the shared handler that release removes.
               textLabel.setOnTouchListener { _, event ->
                   when (event.action) {
                                             MotionEvent.ACTION_DOWN -> {
                           // 按下时记录时间
                           pressStartTime = System.currentTimeMillis()
                           // Reset on every press, so the release branch sees only whether this
                           // press started a recording.
                           isRecordingStarted = false
                           
                           // 显示"正在录音"状态
                           textLabel.text = "正在录音..."
                           // The label changes to its pressed look at once, even before the press
                           // counts as long enough to record.
                           textLabel.background = ContextCompat.getDrawable(context, R.drawable.voice_prompt_text_background_pressed)
                           
                           // 延迟检测长按
                           recordingTimeHandler.postDelayed({
                               // The check runs 300 ms after the press; if the finger lifted
                               // earlier, release has already removed this task, so recording
                               // never starts for a short tap.
                               if (System.currentTimeMillis() - pressStartTime >= LONG_PRESS_THRESHOLD) {
                                   isRecordingStarted = true
                                   startRecording()
                               }
                           }, LONG_PRESS_THRESHOLD)
                           
                           // Asks the label's parents not to intercept the rest of this gesture
                           // while the press is held.
                           voicePromptButton?.requestDisallowInterceptTouchEvent(true)
                           true
                       }
                       
                       // Release and cancel are handled the same way: pending tasks are removed,
                       // the label is restored, and the press is then treated as a finished
                       // recording or as a tap that was too short.
                       MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                           // 松手时的处理
                           val pressDuration = System.currentTimeMillis() - pressStartTime
                           
                           // 立即移除所有待执行的回调
                           recordingTimeHandler.removeCallbacksAndMessages(null)
                           
                           // 恢复按钮状态
                           textLabel.text = "按住说话"
                           // Restores the resting background that was swapped out on press.
                           textLabel.background = ContextCompat.getDrawable(context, R.drawable.voice_prompt_text_background)
                           
                           // 允许父视图处理点击事件
                           voicePromptButton?.requestDisallowInterceptTouchEvent(false)
                           
                           // 处理录音逻辑
                           if (isRecordingStarted) {
                               // 长按录音模式，松手后停止录音
                               stopRecording()
                           } else if (pressDuration < LONG_PRESS_THRESHOLD) {
                               // 短时间点击，显示提示
                               showVoiceStatus("请长按说话", true)
                               // Example: a release after 120 ms gives a pressDuration of 120,
                               // under 300, so the hint shows and resets to the idle text 1500 ms
                               // later.
                               recordingTimeHandler.postDelayed({
                                   showVoiceStatus("按住说话", false)
                               }, 1500L)
                           }
                           
                           true
                       }
                       
                       // event.x and event.y are relative to the label, so any value below 0 or
                       // above its width or height means the finger has left it.
                       MotionEvent.ACTION_MOVE -> {
                           // 检查手指是否移出按钮范围
                           val x = event.x
                           val y = event.y
                           val buttonWidth = textLabel.width.toFloat()
                           val buttonHeight = textLabel.height.toFloat()
                           
                           // 如果手指移出按钮范围，取消录音
                           if (x < 0 || x > buttonWidth || y < 0 || y > buttonHeight) {
                               // After a cancel isRecording is false, so later moves do nothing,
                               // and the release branch's stopRecording call returns at once.
                               if (isRecordingStarted && isRecording) {
                                   // 取消录音
                                   showVoiceStatus("已取消录音", true)
                                   stopRecording(cancelled = true)
                                   // Reverts the cancel notice to the idle hint after one second,
                                   // unless a later removal on the shared handler drops this task.
                                   recordingTimeHandler.postDelayed({
                                       showVoiceStatus("按住说话", false)
                                   }, 1000L)
                               }
                           }
                           
                           true
                       }
                       
                       else -> false
                   }
               }
           }
           }
       }

    /**
     * AutoTransition over 100 ms animates the visibility change of the card and any layout shifts
     * it causes.
     */
    fun toggleMenu() {
        Log.d("TouchDebug", "toggleMenu called")
        val transition = android.transition.AutoTransition().apply { duration = 100 }
        android.transition.TransitionManager.beginDelayedTransition(this, transition)
        if (expandedMenuCard.visibility == View.VISIBLE) {
            expandedMenuCard.visibility = View.GONE
            Log.d("TouchDebug", "Menu collapsed")
        } else {
            expandedMenuCard.visibility = View.VISIBLE
            // Posting waits until the card has been laid out as VISIBLE, so updateCardPosition
            // reads its real height instead of 0.
            expandedMenuCard.post { updateCardPosition() }
            Log.d("TouchDebug", "Menu expanded")
        }
    }
    
    
    /**
     * Compares the space from the top of mainButton down to the bottom of the screen with the
     * card's height. Example: screen 2000 px, button top 1500, card 600 gives 500 of space, less
     * than 600, so the card is placed above the button.
     */
    private fun updateCardPosition() {
        val screenHeight = resources.displayMetrics.heightPixels
        val locationOnScreen = IntArray(2)
        mainButton.getLocationInWindow(locationOnScreen)
        val buttonTop = locationOnScreen[1]
        val cardHeight = expandedMenuCard.height
        val spaceBelow = screenHeight - buttonTop
        val shouldShowAbove = spaceBelow < cardHeight
        val params = expandedMenuCard.layoutParams as LayoutParams
        if (shouldShowAbove) {
            // -1 is ConstraintLayout's UNSET value, which removes the other constraint so the two
            // cannot conflict.
            params.topToBottom = -1
            params.bottomToTop = mainButton.id
        } else {
            params.topToBottom = mainButton.id
            params.bottomToTop = -1
        }
        expandedMenuCard.layoutParams = params
    }

    // 更新穿透按钮图标的函数，供外部调用
    fun toggleClickableButtonIcon(isClickable: Boolean) {
        // Changes only the icon; the button's visibility and click behavior stay as they are.
        if (isClickable) {
            toggleClickableButton.setImageResource(R.drawable.ic_floating_button_interaction_on)
        } else {
            toggleClickableButton.setImageResource(R.drawable.ic_floating_button_interaction_off)
        }
    }
    
    // 🎤 语音状态管理方法
    
    /**
     * 显示语音交互状态文本
     */
    private fun showVoiceStatus(text: String, highlighted: Boolean = false) {
        // Setting the text also makes the status visible; highlighted status uses orange at full
        // alpha, normal status uses white at 0.8 alpha.
        voiceStatusText.text = text
        voiceStatusText.visibility = View.VISIBLE
        
        if (highlighted) {
            voiceStatusText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_orange_light))
            voiceStatusText.alpha = 1.0f
        } else {
            voiceStatusText.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            voiceStatusText.alpha = 0.8f
        }
    }
    
    /**
     * 隐藏语音状态文本
     */
    private fun hideVoiceStatus() {
        // GONE removes the status from layout as well as from view.
        voiceStatusText.visibility = View.GONE
    }
    
    /**
     * 显示语音识别结果
     */
    private fun showVoiceResult(text: String, autoHide: Boolean = true) {
        // Alpha is set to 0 before the fade, so a result shown again fades in from transparent
        // each time.
        voiceResultText.text = text
        voiceResultContainer.visibility = View.VISIBLE
        
        // 添加淡入动画
        voiceResultContainer.alpha = 0f
        voiceResultContainer.animate()
            .alpha(1f)
            .setDuration(300)
            .start()
        
        // Each call posts its own 5 s hide task; earlier ones are not removed here, so any of them
        // can hide whatever is showing when it fires.
        if (autoHide) {
            // 5秒后自动隐藏
            recordingTimeHandler.postDelayed({
                hideVoiceResult()
            }, 5000)
        }
    }
    
    /**
     * 隐藏语音识别结果
     */
    private fun hideVoiceResult() {
        // The text is cleared and the view set to GONE only after the 300 ms fade, so the old text
        // stays readable while it fades.
        voiceResultContainer.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                voiceResultContainer.visibility = View.GONE
                voiceResultText.text = ""
            }
            .start()
    }
    
    /**
     * 更新语音识别结果（用于实时更新）
     */
    private fun updateVoiceResult(text: String) {
        // When a result is already visible, only the text changes and it pulses to 1.05 and back
        // over 200 ms; otherwise it is shown without an auto-hide, so partial results stay on
        // screen.
        if (voiceResultContainer.visibility == View.VISIBLE) {
            // 如果已经显示，直接更新文本
            voiceResultText.text = text
            
            // 添加轻微的缩放效果表示更新
            voiceResultText.animate()
                .scaleX(1.05f)
                .scaleY(1.05f)
                .setDuration(100)
                .withEndAction {
                    voiceResultText.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(100)
                        .start()
                }
                .start()
        } else {
            // 如果还没显示，就显示新结果
            showVoiceResult(text, autoHide = false)
        }
    }
    
    /**
     * 开始录音（长按模式）
     */
    private fun startRecording() {
        // The guard makes repeated calls harmless: the callback and the animations start only once
        // per recording.
        if (isRecording) return
        
        isRecording = true
        // Set at the start of each recording.
        recordingStartTime = System.currentTimeMillis()
        
        // 显示录音状态
        showVoiceStatus("正在录音...", true)
        
        // 触发开始录音回调
        onVoiceStartCallback?.invoke()
        
        // 开始录音动画
        startRecordingAnimation()
        
        Log.d("VoiceUI", "开始录音 - 长按模式")
    }
    
    /**
     * 停止录音
     * A cancelled recording keeps the cancel message and goes to the cancel callback, so its audio
     * is not handed on for recognition.
     */
    private fun stopRecording(cancelled: Boolean = false) {
        // The guard means only the first stop or cancel of a recording fires a callback; calls
        // after that return here.
        if (!isRecording) return
        
        isRecording = false
        // Clears the shared handler, which also drops any wave layer start still waiting at 300 or
        // 600 ms.
        recordingTimeHandler.removeCallbacksAndMessages(null)
        
        // 显示识别中状态
        if (!cancelled) showVoiceStatus("识别中...", true)
        
        // 触发停止录音回调
        (if (cancelled) onVoiceCancelCallback else onVoiceStopCallback)?.invoke()
        
        // 停止录音动画
        stopRecordingAnimation()
        
        // 2秒后恢复默认状态
        recordingTimeHandler.postDelayed({
            // Restores the idle hint two seconds after recording ends, unless a later removal on
            // the handler drops this task first.
            showVoiceStatus("按住说话", false)
        }, 2000)
        
        Log.d("VoiceUI", "停止录音")
    }
    
           /**
        * 🌊 开始录音动画 - 麦克风呼吸效果 + 语音波效
        */
       private fun startRecordingAnimation() {
           // 停止之前的动画
           stopAllAnimations()
           
           // 显示语音波效
           voiceWave1.visibility = View.VISIBLE
           // All three layers are made visible at once, but the second and third only start moving
           // after their delays.
           voiceWave2.visibility = View.VISIBLE
           voiceWave3.visibility = View.VISIBLE
           
           // 🎤 麦克风按钮变色为红色
           voiceDanmakuButton.setColorFilter(
               ContextCompat.getColor(context, android.R.color.holo_red_dark)
           )
           
           // 麦克风呼吸效果动画 - 放大缩小
           pulseAnimatorX = ObjectAnimator.ofFloat(voiceDanmakuButton, "scaleX", 1.0f, 1.1f, 1.0f).apply {
               // 1.0 to 1.1 to 1.0 over 800 ms in REVERSE mode, so the button keeps pulsing around
               // its normal size without a jump.
               duration = 800
               repeatCount = ObjectAnimator.INFINITE
               repeatMode = ObjectAnimator.REVERSE
               start()
           }
           pulseAnimatorY = ObjectAnimator.ofFloat(voiceDanmakuButton, "scaleY", 1.0f, 1.1f, 1.0f).apply {
               duration = 800
               repeatCount = ObjectAnimator.INFINITE
               repeatMode = ObjectAnimator.REVERSE
               start()
           }
           
           // 麦克风透明度闪烁效果
           alphaAnimatorButton = ObjectAnimator.ofFloat(voiceDanmakuButton, "alpha", 1.0f, 0.8f, 1.0f).apply {
               // A faster 600 ms cycle than the scale pulse, so the flicker and the pulse drift
               // out of step.
               duration = 600
               repeatCount = ObjectAnimator.INFINITE
               repeatMode = ObjectAnimator.REVERSE
               start()
           }
           
           // 录音状态文字闪烁
           alphaAnimatorText = ObjectAnimator.ofFloat(voiceStatusText, "alpha", 0.8f, 1.0f, 0.8f).apply {
               // Pulses the status text between 0.8 and full alpha while recording.
               duration = 800
               repeatCount = ObjectAnimator.INFINITE
               repeatMode = ObjectAnimator.REVERSE
               start()
           }
           
           // 🌊 第一层波效动画 - 从小到大，透明度渐变
           waveAnimator1 = ObjectAnimator.ofFloat(voiceWave1, "scaleX", 0.2f, 3.5f).apply {
               // RESTART mode grows the first layer from 0.2x to 3.5x over 2 s while its alpha
               // falls from 0.8 to 0, then jumps back and repeats.
               duration = 2000
               repeatCount = ObjectAnimator.INFINITE
               repeatMode = ObjectAnimator.RESTART
               start()
           }
           waveScaleYAnimator1 = ObjectAnimator.ofFloat(voiceWave1, "scaleY", 0.2f, 3.5f).apply {
               duration = 2000
               repeatCount = ObjectAnimator.INFINITE
               repeatMode = ObjectAnimator.RESTART
               start()
           }
           waveAlphaAnimator1 = ObjectAnimator.ofFloat(voiceWave1, "alpha", 0.8f, 0.0f).apply {
               duration = 2000
               repeatCount = ObjectAnimator.INFINITE
               repeatMode = ObjectAnimator.RESTART
               start()
           }
           
           // 🌊 第二层波效动画 - 延迟300ms开始，透明度较低
           recordingTimeHandler.postDelayed({
               // If recording stopped during the 300 ms delay, this layer is never started.
               if (isRecording) {
                   waveAnimator2 = ObjectAnimator.ofFloat(voiceWave2, "scaleX", 0.3f, 3.0f).apply {
                       duration = 1600
                       repeatCount = ObjectAnimator.INFINITE
                       repeatMode = ObjectAnimator.RESTART
                       start()
                   }
                   waveScaleYAnimator2 = ObjectAnimator.ofFloat(voiceWave2, "scaleY", 0.3f, 3.0f).apply {
                       duration = 1600
                       repeatCount = ObjectAnimator.INFINITE
                       repeatMode = ObjectAnimator.RESTART
                       start()
                   }
                   waveAlphaAnimator2 = ObjectAnimator.ofFloat(voiceWave2, "alpha", 0.6f, 0.0f).apply {
                       duration = 1600
                       repeatCount = ObjectAnimator.INFINITE
                       repeatMode = ObjectAnimator.RESTART
                       start()
                   }
               }
           }, 300)
           
           // 🌊 第三层波效动画 - 延迟600ms开始，透明度更低
           recordingTimeHandler.postDelayed({
               // Same guard for the third layer after 600 ms: a smaller 0.4x to 2.5x ripple on a
               // 1.2 s cycle, starting at alpha 0.4.
               if (isRecording) {
                   waveAnimator3 = ObjectAnimator.ofFloat(voiceWave3, "scaleX", 0.4f, 2.5f).apply {
                       duration = 1200
                       repeatCount = ObjectAnimator.INFINITE
                       repeatMode = ObjectAnimator.RESTART
                       start()
                   }
                   waveScaleYAnimator3 = ObjectAnimator.ofFloat(voiceWave3, "scaleY", 0.4f, 2.5f).apply {
                       duration = 1200
                       repeatCount = ObjectAnimator.INFINITE
                       repeatMode = ObjectAnimator.RESTART
                       start()
                   }
                   waveAlphaAnimator3 = ObjectAnimator.ofFloat(voiceWave3, "alpha", 0.4f, 0.0f).apply {
                       duration = 1200
                       repeatCount = ObjectAnimator.INFINITE
                       repeatMode = ObjectAnimator.RESTART
                       start()
                   }
               }
           }, 600)
       }
       
       /**
        * 🌊 停止所有动画
        */
       private fun stopAllAnimations() {
           // 停止所有ObjectAnimator
           pulseAnimatorX?.cancel()
           // cancel leaves each property at whatever value it had reached, which is why
           // stopRecordingAnimation animates the button and text back to rest afterward.
           pulseAnimatorY?.cancel()
           alphaAnimatorButton?.cancel()
           alphaAnimatorText?.cancel()
           waveAnimator1?.cancel()
           waveAnimator2?.cancel()
           waveAnimator3?.cancel()
           waveScaleYAnimator1?.cancel()
           waveScaleYAnimator2?.cancel()
           waveScaleYAnimator3?.cancel()
           waveAlphaAnimator1?.cancel()
           waveAlphaAnimator2?.cancel()
           waveAlphaAnimator3?.cancel()
           
           // 清空引用
           pulseAnimatorX = null
           // Cleared references let a later start build fresh animators and keep a repeated stop
           // from cancelling them twice.
           pulseAnimatorY = null
           alphaAnimatorButton = null
           alphaAnimatorText = null
           waveAnimator1 = null
           waveAnimator2 = null
           waveAnimator3 = null
           waveScaleYAnimator1 = null
           waveScaleYAnimator2 = null
           waveScaleYAnimator3 = null
           waveAlphaAnimator1 = null
           waveAlphaAnimator2 = null
           waveAlphaAnimator3 = null
           
           // 清空所有View的动画
           voiceDanmakuButton.clearAnimation()
           // clearAnimation affects only legacy view Animations, not the ObjectAnimators cancelled
           // above.
           voiceStatusText.clearAnimation()
           voiceWave1.clearAnimation()
           voiceWave2.clearAnimation()
           voiceWave3.clearAnimation()
           
           // 停止View的动画
           voiceDanmakuButton.animate().cancel()
           // Stops any running ViewPropertyAnimator, such as a fade left over from
           // stopRecordingAnimation.
           voiceStatusText.animate().cancel()
           voiceWave1.animate().cancel()
           voiceWave2.animate().cancel()
           voiceWave3.animate().cancel()
       }
       
           /**
        * 🌊 停止录音动画 - 恢复正常状态
        */
       private fun stopRecordingAnimation() {
           // 停止所有动画
           stopAllAnimations()
           
           // 🎤 麦克风按钮恢复原色
           voiceDanmakuButton.clearColorFilter()  // 清除红色滤镜
           // Brings the button back from wherever the cancelled pulse left it to scale 1 and alpha
           // 1 over 200 ms.
           voiceDanmakuButton.animate()
               .scaleX(1.0f)
               .scaleY(1.0f)
               .alpha(1.0f)
               .setDuration(200)
               .start()
           
           voiceStatusText.animate()
               .alpha(1.0f)
               .setDuration(200)
               .start()
           
           // 🌊 所有波效层渐隐消失
           voiceWave1.animate()
               .alpha(0.0f)
               .scaleX(1.0f)
               .scaleY(1.0f)
               .setDuration(300)
               .withEndAction {
                   voiceWave1.visibility = View.GONE
                   // After the fade, each layer is reset to the starting alpha its animator uses,
                   // 0.8 here, with scale 1, ready for the next recording.
                   voiceWave1.alpha = 0.8f
                   voiceWave1.scaleX = 1.0f
                   voiceWave1.scaleY = 1.0f
               }
               .start()
           voiceWave2.animate()
               .alpha(0.0f)
               .scaleX(1.0f)
               .scaleY(1.0f)
               .setDuration(300)
               .withEndAction {
                   voiceWave2.visibility = View.GONE
                   voiceWave2.alpha = 0.6f
                   voiceWave2.scaleX = 1.0f
                   voiceWave2.scaleY = 1.0f
               }
               .start()
           voiceWave3.animate()
               .alpha(0.0f)
               .scaleX(1.0f)
               .scaleY(1.0f)
               .setDuration(300)
               .withEndAction {
                   voiceWave3.visibility = View.GONE
                   voiceWave3.alpha = 0.4f
                   voiceWave3.scaleX = 1.0f
                   voiceWave3.scaleY = 1.0f
               }
               .start()
       }
    
    /**
     * 设置录音状态（公开接口）
     */
    fun setRecordingState(recording: Boolean) {
        // Goes through startRecording and stopRecording, so outside callers also fire the start or
        // stop callback and the animations; a call that matches the current state does nothing.
        if (recording && !isRecording) {
            startRecording()
        } else if (!recording && isRecording) {
            stopRecording()
        }
    }
    
    /**
     * 获取当前录音状态
     */
    fun isCurrentlyRecording(): Boolean = isRecording
    
    /**
     * 设置语音交互状态文本（兼容方法）
     */
    fun setVoiceStatus(text: String, highlighted: Boolean = false) {
        // A public pass-through to showVoiceStatus.
        showVoiceStatus(text, highlighted)
    }
    
    /**
     * 显示语音识别成功状态（兼容方法）
     */
    fun onVoiceRecognitionSuccess(result: String) {
        // An empty result shows only the status and leaves the result area as it is.
        setVoiceStatus("识别成功", highlighted = true)
        
        // 显示识别结果
        if (result.isNotEmpty()) {
            showVoiceResult(result, autoHide = true)
        }
        
        // 1.5秒后恢复默认状态
        recordingTimeHandler.postDelayed({
            // Reverts to the idle hint after 1.5 s; this is a separate handler task from the 5 s
            // result hide.
            setVoiceStatus("按住说话", highlighted = false)
        }, 1500)
    }
    
    /**
     * 显示语音识别错误状态（兼容方法）
     */
    fun onVoiceRecognitionError(error: String) {
        // The error text is not shown; the status reads only the fixed failure message and any
        // result is faded out.
        setVoiceStatus("识别失败", highlighted = true)
        hideVoiceResult()
        
        // 1.5秒后恢复默认状态
        recordingTimeHandler.postDelayed({
            setVoiceStatus("按住说话", highlighted = false)
        }, 1500)
    }
    
    /**
     * 显示自定义状态并延时恢复（可用于"已取消录音"等）
     */
    fun showCustomStatus(text: String, durationMs: Long = 1500L) {
        // Shows the text highlighted and reverts to the idle hint after durationMs, 1.5 s by
        // default.
        setVoiceStatus(text, highlighted = true)
        recordingTimeHandler.postDelayed({
            setVoiceStatus("按住说话", highlighted = false)
        }, durationMs)
    }
    
    // ========== 语音识别结果显示接口 ==========
    
    /**
     * 显示语音识别结果（公开接口）
     */
    fun displayVoiceResult(result: String, autoHide: Boolean = true) {
        // A public pass-through to showVoiceResult.
        showVoiceResult(result, autoHide)
    }
    
    /**
     * 更新语音识别结果（实时更新）
     */
    fun updateVoiceRecognitionResult(partialResult: String) {
        // Partial text updates the result in place when it is visible, or shows it with no
        // auto-hide.
        updateVoiceResult(partialResult)
    }
    
    /**
     * 隐藏语音识别结果
     */
    fun hideVoiceRecognitionResult() {
        // Fades the result area out and clears its text.
        hideVoiceResult()
    }
    
    /**
     * 显示语音播放结果（公开接口，使用悬浮文本）
     */
    fun displayVoicePlayback(text: String, autoHide: Boolean = true) {
        // Both cases auto-hide: true keeps the text for 8000 ms and false for 3000 ms.
        val duration = if (autoHide) 8000L else 3000L
        showFloatingTextWithRandomColor(text, duration)
    }
    
    /**
     * 更新语音播放结果（实时更新，使用悬浮文本）
     */
    fun updateVoicePlaybackResult(text: String) {
        // Uses the black floating text, not the random color, and replaces any floating text
        // already showing.
        showFloatingText(text, 8000L)
    }
    
    /**
     * 隐藏语音播放结果
     */
    fun hideVoicePlaybackResult() {
        // Cancels the pending auto-hide and removes the floating text window, if one is shown.
        hideFloatingText()
    }
    
    // ========== 增强的语音识别状态方法 ==========
    
    /**
     * 开始语音识别时调用
     */
    fun onVoiceRecognitionStart() {
        // Clears any earlier result before the recording status shows.
        hideVoiceResult() // 先隐藏之前的结果
        setVoiceStatus("正在录音...", highlighted = true)
    }
    
    /**
     * 语音识别处理中
     */
    fun onVoiceRecognitionProcessing() {
        // Changes only the status text; the button tint and result area stay as they are.
        setVoiceStatus("识别中...", highlighted = true)
    }
    
    /**
     * 实时显示识别结果（处理中）
     */
    fun onVoiceRecognitionPartial(partialResult: String) {
        // Empty partials are ignored; otherwise "..." is added, so "hello" shows as "hello...".
        if (partialResult.isNotEmpty()) {
            updateVoiceResult("$partialResult...")
            setVoiceStatus("识别中...", highlighted = true)
        }
    }
    
    /**
     * 语音识别完成，显示最终结果
     */
    fun onVoiceRecognitionFinalSimple(finalResult: String) {
        // The final text goes to the floating overlay for 4 s, not to the result area.
        if (finalResult.isNotEmpty()) {
            // 使用悬浮文本显示语音识别完成结果，4秒后消失
            showFloatingText(finalResult, 4000)
            setVoiceStatus("识别完成", highlighted = true)
        } else {
            setVoiceStatus("未识别到内容", highlighted = true)
        }
        
        // 1.5秒后恢复默认状态
        recordingTimeHandler.postDelayed({
            setVoiceStatus("按住说话", highlighted = false)
        }, 1500)
    }
    
    /**
     * 语音识别完成：有识别文本时按钮变绿并复制内容到剪贴板，
     * 没有文本时按钮变灰，2秒后恢复默认状态
     */
    fun onVoiceRecognitionFinalButton(finalResult: String) {
        // A non-empty result tints the button green and copies the text to the system clipboard;
        // an empty one tints it gray. Both cases show a 2 s overlay message, and both clear the
        // tint and reset the status after 2 s.
        if (finalResult.isNotEmpty()) {
            // 改变麦克风按钮为绿色
            voiceDanmakuButton.setColorFilter(
                ContextCompat.getColor(context, android.R.color.holo_green_light)
            )
            
            // 复制转换内容到剪贴板
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The first argument is the clip's user-visible label; the second is the copied text
            // itself.
            val clip = ClipData.newPlainText("语音识别结果", finalResult)
            // Replaces whatever the primary clipboard held before.
            clipboard.setPrimaryClip(clip)
            
            // 使用悬浮文本显示复制成功提示
            showFloatingText("已复制: $finalResult", 2000)
        } else {
            // 如果没有识别到文本，按钮变灰
            voiceDanmakuButton.setColorFilter(
                ContextCompat.getColor(context, android.R.color.darker_gray)
            )
            
            // 使用悬浮文本显示未识别到内容
            showFloatingText("未识别到内容", 2000)
        }
        
        // 2秒后恢复默认状态
        recordingTimeHandler.postDelayed({
            // Clearing the filter also removes any tint a setVoiceState call applied in the
            // meantime.
            voiceDanmakuButton.clearColorFilter()
            setVoiceStatus("按住说话", highlighted = false)
        }, 2000)
    }
    
    // ========== 状态驱动UI接口 ==========
    
    var currentVoiceState = VoiceState.IDLE
        /**
         * Outside code can read the state, but changes it only through setVoiceState.
         */
        private set
    /**
     * Holds the pending return to IDLE, so a newer state change can cancel exactly that task.
     */
    private var stateChangeRunnable: Runnable? = null
    
    /**
     * 声明式状态管理接口 - 统一的语音状态管理
     * @param newState 新的语音状态
     * @param data 状态相关数据（可选）
     */
    fun setVoiceState(newState: VoiceState, data: String = "") {
        // Removing the pending return to IDLE first means a state set within 2 s of SUCCESS is not
        // reset by the old timer.
        stateChangeRunnable?.let { recordingTimeHandler.removeCallbacks(it) }
        currentVoiceState = newState
        
        when (newState) {
            VoiceState.IDLE -> {
                voiceDanmakuButton.clearColorFilter()
                setVoiceStatus("按住说话", highlighted = false)
            }
            
            VoiceState.LISTENING -> {
                voiceDanmakuButton.setColorFilter(
                    ContextCompat.getColor(context, android.R.color.holo_red_light)
                )
                setVoiceStatus("正在录音...", highlighted = true)
            }
            
            VoiceState.PROCESSING -> {
                voiceDanmakuButton.setColorFilter(
                    ContextCompat.getColor(context, android.R.color.holo_orange_light)
                )
                setVoiceStatus("识别中...", highlighted = true)
            }
            
            VoiceState.SUCCESS -> {
                voiceDanmakuButton.setColorFilter(
                    ContextCompat.getColor(context, android.R.color.holo_green_light)
                )
                setVoiceStatus("识别完成", highlighted = true)
                if (data.isNotEmpty()) {
                    showFloatingText(data, 2000)
                }
                // SUCCESS returns to IDLE after 2000 ms through this same method, which clears the
                // tint and restores the idle hint.
                stateChangeRunnable = Runnable { setVoiceState(VoiceState.IDLE) }
                recordingTimeHandler.postDelayed(stateChangeRunnable!!, 2000)
            }
            
            VoiceState.ERROR -> {
                voiceDanmakuButton.setColorFilter(
                    ContextCompat.getColor(context, android.R.color.darker_gray)
                )
                setVoiceStatus("识别失败", highlighted = true)
                if (data.isNotEmpty()) {
                    showFloatingText(data, 2000)
                }
                stateChangeRunnable = Runnable { setVoiceState(VoiceState.IDLE) }
                // ERROR returns to IDLE sooner, after 1500 ms; if data is given, it is shown as a
                // 2 s overlay message.
                recordingTimeHandler.postDelayed(stateChangeRunnable!!, 1500)
            }
        }
    }
    
    /**
     * 显示悬浮文本 - 在屏幕顶部中间显示
     */
    private fun showFloatingText(text: String, duration: Long = 3000) {
        // 先隐藏之前的悬浮文本
        hideFloatingText()
        
        // 创建悬浮文本视图
        floatingTextView = TextView(context).apply {
            // this.text is needed because the parameter named text shadows the TextView property
            // inside apply.
            this.text = text
            setTextColor(Color.BLACK) // 固定使用黑色文字
            setBackgroundResource(R.drawable.danmaku_float_menu_bg)
            // Padding here is in raw pixels, not dp, so its visual size changes with screen
            // density.
            setPadding(40, 20, 40, 20)
            textSize = 16f
            gravity = Gravity.CENTER
            // Text longer than two lines is cut at the end with an ellipsis.
            maxLines = 2
            ellipsize = android.text.TextUtils.TruncateAt.END
        }
        
        // 设置窗口参数 - 定位在顶部中间
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            android.graphics.PixelFormat.TRANSLUCENT
        ).apply {
            // Centered horizontally, 200 px down from the top of the screen; FLAG_NOT_TOUCHABLE
            // lets touches pass through to whatever is beneath.
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            y = 200
        }
        
        // 添加到窗口
        try {
            // If adding fails, the exception is logged and no auto-hide is posted, while
            // floatingTextView still holds the view that was not added.
            windowManager?.addView(floatingTextView, params)
            
            // 设置自动隐藏
            hideFloatingTextRunnable = Runnable { hideFloatingText() }
            // The auto-hide is posted only after a successful add, and hideFloatingText cancels it
            // if the text is replaced sooner.
            recordingTimeHandler.postDelayed(hideFloatingTextRunnable!!, duration)
            
        } catch (e: Exception) {
            android.util.Log.e("FloatingMenuView", "显示悬浮文本失败: ${e.message}")
        }
    }
    
    /**
     * 显示随机颜色的悬浮文本 - 用于语音播放结果
     */
    private fun showFloatingTextWithRandomColor(text: String, duration: Long = 3000) {
        // 先隐藏之前的悬浮文本
        hideFloatingText()
        
        // 随机颜色
        val colors = arrayOf(
            Color.parseColor("#FF6B9D"), // 粉色
            Color.parseColor("#4ECDC4"), // 青绿
            Color.parseColor("#45B7D1"), // 蓝色
            Color.parseColor("#96CEB4"), // 绿色
            Color.parseColor("#FFEAA7"), // 黄色
            Color.parseColor("#DDA0DD"), // 紫色
            Color.parseColor("#FF8C42"), // 橙色
            Color.parseColor("#FF6B6B"), // 红色
            Color.parseColor("#A8E6CF"), // 淡绿
            Color.parseColor("#FFB3BA")  // 淡粉
        )
        
        // Picks one of the ten colors at random for each call.
        val randomColor = colors.random()
        
        // 创建悬浮文本视图
        floatingTextView = TextView(context).apply {
            this.text = text
            setTextColor(randomColor) // 设置随机颜色
            setBackgroundResource(R.drawable.danmaku_float_menu_bg)
            setPadding(40, 20, 40, 20)
            textSize = 16f
            gravity = Gravity.CENTER
            maxLines = 2
            ellipsize = android.text.TextUtils.TruncateAt.END
        }
        
        // 设置窗口参数 - 定位在顶部中间
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            android.graphics.PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            y = 200
        }
        
        // 添加到窗口
        try {
            windowManager?.addView(floatingTextView, params)
            
            // 设置自动隐藏
            hideFloatingTextRunnable = Runnable { hideFloatingText() }
            recordingTimeHandler.postDelayed(hideFloatingTextRunnable!!, duration)
            
        } catch (e: Exception) {
            android.util.Log.e("FloatingMenuView", "显示悬浮文本失败: ${e.message}")
        }
    }
    
    /**
     * 隐藏悬浮文本
     */
    private fun hideFloatingText() {
        // 取消自动隐藏任务
        hideFloatingTextRunnable?.let { recordingTimeHandler.removeCallbacks(it) }
        // Cleared before removal, so a second call finds no task to cancel.
        hideFloatingTextRunnable = null
        
        // 移除悬浮文本视图
        floatingTextView?.let { view ->
            try {
                // removeView throws if the view is not attached; that case is logged and the
                // reference is still cleared below.
                windowManager?.removeView(view)
            } catch (e: Exception) {
                android.util.Log.e("FloatingMenuView", "移除悬浮文本失败: ${e.message}")
            }
            // Cleared whether or not removal succeeded, so the next show starts from a clean
            // slate.
            floatingTextView = null
        }
    }
}
