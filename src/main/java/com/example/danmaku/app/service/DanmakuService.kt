package com.example.danmaku.app.service

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.IntentCompat
import com.example.danmaku.R
import com.example.danmaku.app.data.api.SiliconFlowApi
import com.example.danmaku.app.data.api.SiliconFlowApiImpl
import com.example.danmaku.app.data.model.DanmakuItem
import com.example.danmaku.app.ui.danmaku.AiCharacterManageActivity
import com.example.danmaku.app.ui.danmaku.DanmakuContainerView
import com.example.danmaku.app.ui.danmaku.DanmakuDataManager
import com.example.danmaku.app.ui.main.MainActivity
import com.example.danmaku.app.ui.main.RechargeActivity
import com.example.danmaku.app.ui.main.SlidingFragment
import com.example.danmaku.app.ui.widgets.FloatingWheelMenuView
import com.example.danmaku.app.utils.DanmakuStyleManager
import com.example.danmaku.app.utils.ForegroundAppMonitor
import com.example.danmaku.app.utils.MediaProjectionSingleton
import com.example.danmaku.app.utils.PermissionHelper
import com.example.danmaku.app.utils.PermissionUtils
import com.example.danmaku.app.utils.PointLogHelper
import com.example.danmaku.app.utils.RealtimeSensitiveWordFilter
import com.example.danmaku.app.utils.RolePromptManager
import com.example.danmaku.app.utils.SensitiveWordManager
import com.example.danmaku.app.utils.SparkChainASRHelper
import com.example.danmaku.app.utils.SystemDetector
import com.example.danmaku.databinding.DialogDanmakuStyleSettingsBinding
import com.example.danmaku.databinding.FloatWindowLayoutBinding
import com.example.danmaku.databinding.FloatingSidebarExpandedBinding
import com.example.danmaku.databinding.VoiceInputDialogBinding
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * 悬浮弹幕服务
 *
 * 前台运行，持有屏幕录制的 MediaProjection，在其他应用之上显示弹幕窗口、转盘菜单和侧边悬浮窗，
 * 循环截图识别当前画面并由 AI 角色生成弹幕；用户可以在侧边栏输入文字或语音与角色对话。
 */
class DanmakuService : Service() {

    /**
     * 支持的游戏。toString() 作为 game_name 上传，并用于选择 R.raw 下的 anchor_/danmaku_ 数据
     */
    enum class GameName {
        /**
         * none is the only value that sends generateDanmakuRound down the non-game OCR path.
         * updateGame scans these values in declaration order and takes the first match, so
         * reordering them changes which game wins if two ever share a display name.
         */
        none, yuanshen, starrail, zzz, lysk, evol, reverse1999, feishu, sjzw, debug
    }

    /**
     * The receiver registered in onCreate handles the first group of actions.
     * ACTION_DANMAKU_DISPLAY_CHANGED and ACTION_REQUEST_AUDIO_PERMISSION are only sent by this
     * service and are left out of its IntentFilter.
     */
    companion object {
        const val ACTION_SHOW_FLOATING_SIDEBAR = "ACTION_SHOW_FLOATING_SIDEBAR"
        const val ACTION_COLLAPSE_FLOATING_SIDEBAR = "ACTION_COLLAPSE_FLOATING_SIDEBAR"
        const val ACTION_EXPAND_FLOATING_SIDEBAR = "ACTION_EXPAND_FLOATING_SIDEBAR"
        const val ACTION_REINIT_ASR = "ACTION_REINIT_ASR"
        const val ACTION_REFRESH_DANMAKU_AVATARS = "ACTION_REFRESH_DANMAKU_AVATARS"
        /**
         * Carries an Int extra "position" in 0..100, which updateDanmakuPosition turns into a
         * window y offset; the receiver reads a missing extra as 0, the top.
         */
        const val ACTION_UPDATE_POSITION = "com.example.danmaku.UPDATE_POSITION"
        /**
         * Carries an Int extra "trackCount"; if it is missing, the receiver uses the trackCount of
         * the current style config, so the row count stays as it is.
         */
        const val ACTION_UPDATE_TRACK_COUNT = "com.example.danmaku.UPDATE_TRACK_COUNT"
        const val ACTION_DANMAKU_DISPLAY_CHANGED = "ACTION_DANMAKU_DISPLAY_CHANGED"
        const val ACTION_REQUEST_AUDIO_PERMISSION = "ACTION_REQUEST_AUDIO_PERMISSION"

        /**
         * Preference file holding danmaku_enabled, danmaku_position, time_period_enabled,
         * start_time and end_time, all read by this service.
         */
        private const val PREFS_NAME = "danmaku_settings"
        private const val CHANNEL_ID = "danmaku_service_channel"
        /**
         * Both startForeground calls use this one id, so a repeated call updates the same
         * notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 1001

        /** 普通弹幕窗口：满屏宽度，固定220dp高度（与鸿蒙紧凑窗口一致） */
        private const val DANMAKU_WINDOW_HEIGHT_DP = 220f

        /** 两轮弹幕生成之间的间隔 */
        private const val GENERATION_INTERVAL_MS = 8000L

        /** 提示弹幕逐条出现的间隔 */
        private const val HINT_DANMAKU_INTERVAL_MS = 1500L

        /** 流式回复时更新弹幕文本的最短间隔 */
        private const val STREAM_UPDATE_INTERVAL_MS = 100L

        /** 流式回复结束后，最多等这么久让排队中的占位弹幕上屏 */
        private const val PLACEHOLDER_WAIT_MS = 10_000L

        /**
         * The bounce duration goes with an OvershootInterpolator on the menu window;
         * POSITION_ANIMATION_MS moves the danmaku window with the animator's default interpolator.
         */
        private const val BOUNCE_DURATION_MS = 300L
        private const val POSITION_ANIMATION_MS = 250L
    }

    /**
     * Not private, because the top-level drag and animation functions log through service.TAG.
     */
    val TAG = "DanmakuService"

    // 窗口与线程
    lateinit var mainHandler: Handler
        private set
    lateinit var windowManager: WindowManager
        private set
    /**
     * SupervisorJob keeps one failing child, such as a reply coroutine, from cancelling the
     * generation loop or its siblings. Children default to the main dispatcher, and onDestroy
     * cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // 弹幕窗口（普通模式为 float_window_layout，鸿蒙紧凑模式为 HarmonyCompactManager 的窗口）
    lateinit var danmakuView: DanmakuContainerView
        private set
    var isDanmakuViewAdded = false
        private set
    var rootView: View? = null
        private set
    var windowParams: WindowManager.LayoutParams? = null
        private set
    /**
     * Decided on the first start only, from SystemDetector or the force_harmony_mode extra, and it
     * selects which window addDanmakuWindow creates.
     */
    var isHarmonyOS = false
        private set
    var harmonyCompactManager: HarmonyCompactManager? = null
        private set

    // 转盘菜单
    var menuView: FloatingWheelMenuView? = null
        private set
    private var menuParams: WindowManager.LayoutParams? = null
    private var indicatorLineView: View? = null

    // 侧边悬浮窗、语音窗口、样式窗口
    private var sidebarBinding: FloatingSidebarExpandedBinding? = null
    private var sidebarParams: WindowManager.LayoutParams? = null
    private var isSidebarShown = false
    private var inputSensitiveWordFilter: RealtimeSensitiveWordFilter? = null
    private var voiceDialogBinding: VoiceInputDialogBinding? = null
    private var styleDialogBinding: DialogDanmakuStyleSettingsBinding? = null

    // 数据与生成
    var dataManager: DanmakuDataManager? = null
        private set
    val siliconFlowApi: SiliconFlowApi = SiliconFlowApiImpl.getInstance()
    /**
     * Holds only the generation loop; reply streams run in their own serviceScope coroutines and
     * are not cancelled through this field.
     */
    var currentStreamJob: Job? = null
        private set
    /**
     * Both flags are read again on every round and passed to getDanmakuList, so a change takes
     * effect on the next cycle without restarting the loop.
     */
    var isAutoDanmaku = true
    var isAutoTranslate = false
    /**
     * Loaded from danmaku_enabled on the first start. While false, the danmaku window is GONE and
     * the loop skips rounds, but it still waits out each interval.
     */
    private var isDisplayEnabled = true

    // 语音
    var sparkChainASRHelper: SparkChainASRHelper? = null
        private set
    private var textToSpeech: TextToSpeech? = null

    private var foregroundAppMonitor: ForegroundAppMonitor? = null
    /**
     * Guards onDestroy so unregisterReceiver runs only once, and only after a successful
     * registration.
     */
    private var isReceiverRegistered = false

    /**
     * Registered without a Handler, so onReceive runs on the main thread and may touch windows
     * directly. Show and expand both open the sidebar; a repeated show only refreshes the sidebar,
     * because showSidebar checks isSidebarShown.
     */
    private val danmakuReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "收到广播: ${intent?.action}")
            when (intent?.action) {
                ACTION_SHOW_FLOATING_SIDEBAR, ACTION_EXPAND_FLOATING_SIDEBAR -> showSidebar()
                ACTION_COLLAPSE_FLOATING_SIDEBAR -> hideSidebar()
                ACTION_REINIT_ASR -> initSpeechRecognition()
                ACTION_REFRESH_DANMAKU_AVATARS -> {
                    // 新弹幕按角色名重新查找头像，这里预加载更新后的头像
                    Log.d(TAG, "刷新角色头像: ${intent.getStringExtra("character_id")}")
                    RolePromptManager.preloadAllEnabledAvatars(this@DanmakuService)
                }
                ACTION_UPDATE_POSITION -> updateDanmakuPosition(intent.getIntExtra("position", 0))
                ACTION_UPDATE_TRACK_COUNT -> updateTrackCount(
                    intent.getIntExtra("trackCount", DanmakuStyleManager.getCurrentStyleConfig().trackCount)
                )
                SlidingFragment.ACTION_UPDATE_GAME -> updateGame(intent.getStringExtra(SlidingFragment.EXTRA_GAME_NAME))
            }
        }
    }

    /**
     * Binding is not supported; the service is driven only through start intents and broadcasts.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * mainHandler and windowManager are set first because the receiver and the window helpers read
     * them. The service enters the foreground before doing any other work.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "弹幕服务创建")
        mainHandler = Handler(Looper.getMainLooper())
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        createNotificationChannel()
        startForegroundWithNotification()
        registerDanmakuReceiver()

        // 前台应用切换到支持的游戏时，启用该游戏的匹配
        foregroundAppMonitor = ForegroundAppMonitor(this).apply {
            // A change of foreground game switches the data manager's matching; before the first
            // start dataManager is still null, so the change is dropped.
            setOnGameChangedCallback { gameName, packageName ->
                Log.d(TAG, "前台游戏变化: $gameName ($packageName)")
                dataManager?.enableBM25MatchingForGame(gameName)
            }
            startMonitoring()
        }

        initSpeechRecognition()
        SensitiveWordManager.getInstance().initialize(this)
    }

    /**
     * Runs on every startService. The first call with a usable projection builds all state, and
     * later calls only hand the new projection to the existing dataManager. START_NOT_STICKY tells
     * the system not to restart the service with a null intent after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 必须先进入前台，才能使用 MediaProjection
        startForegroundWithNotification()

        val projection = resolveMediaProjection(intent)
        // With no projection, the service sends MainActivity to ask for screen capture again and
        // stops itself; no windows have been added at this point.
        if (projection == null) {
            Log.e(TAG, "获取MediaProjection失败，重新申请屏幕捕获权限")
            startActivity(Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(MainActivity.EXTRA_FORCE_SCREEN_CAPTURE, true)
            })
            stopSelf()
            return START_NOT_STICKY
        }

        // A non-null dataManager marks a service that has already started, so windows and the loop
        // are never created twice.
        val existingManager = dataManager
        if (existingManager != null) {
            // 服务已在运行：只更换截图用的 MediaProjection
            existingManager.updateMediaProjection(projection)
            Log.d(TAG, "弹幕服务已在运行，已更新MediaProjection")
            return START_NOT_STICKY
        }

        isHarmonyOS = SystemDetector.isHarmonyOS() || intent?.getBooleanExtra("force_harmony_mode", false) == true
        isDisplayEnabled = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("danmaku_enabled", true)
        // dataManager must exist before addDanmakuWindow, which hands it to the container, and
        // before the loop, whose rounds return early without it.
        dataManager = DanmakuDataManager(this, projection, serviceScope)

        addDanmakuWindow()
        addMenuWindow()
        startDanmakuGeneration()
        Log.d(TAG, "弹幕服务已启动 (鸿蒙紧凑模式: $isHarmonyOS)")
        return START_NOT_STICKY
    }

    /**
     * Portrait and landscape swap the screen size, so the capture display metrics are refreshed
     * from the shared projection and the compact window adjusts itself.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d(TAG, "屏幕方向变化: ${newConfig.orientation}")
        dataManager?.updateScreenOrientation(newConfig.orientation)
        MediaProjectionSingleton.getInstance().getMediaProjection()?.let { projection ->
            dataManager?.screenShotRepository?.updateDisplayMetrics(this, projection)
        }
        harmonyCompactManager?.adjustForOrientation()
    }

    /**
     * Coroutines and queued Handler messages are stopped first so that nothing posts into windows
     * while they are being removed. Recognition, speech, monitoring and screenshot resources are
     * released afterwards, and dataManager is cleared last among them.
     */
    override fun onDestroy() {
        Log.d(TAG, "弹幕服务销毁")
        currentStreamJob?.cancel()
        serviceScope.cancel()
        mainHandler.removeCallbacksAndMessages(null)

        removeWindows()

        if (isReceiverRegistered) {
            try {
                unregisterReceiver(danmakuReceiver)
            } catch (e: Exception) {
                Log.e(TAG, "注销广播接收器失败", e)
            }
            isReceiverRegistered = false
        }
        foregroundAppMonitor?.stopMonitoring()
        foregroundAppMonitor = null
        sparkChainASRHelper?.release()
        sparkChainASRHelper = null
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        textToSpeech = null
        dataManager?.screenShotRepository?.cleanup()
        dataManager = null

        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    // ==================== 前台通知 ====================

    private fun createNotificationChannel() {
        // Channels exist only from API 26; IMPORTANCE_LOW keeps the ongoing notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "弹幕服务", NotificationManager.IMPORTANCE_LOW).apply {
                description = "悬浮弹幕运行状态"
            }
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(): Notification {
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents from API 31.
        val contentIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("弹幕服务运行中")
            .setContentText("弹幕正在屏幕上显示")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .build()
    }

    /**
     * The declared type must cover what the service uses: media projection always, plus microphone
     * only when audio permission is already held. A failure is logged and the service keeps
     * running without the foreground state.
     */
    private fun startForegroundWithNotification() {
        // 有录音权限时同时声明麦克风类型，语音输入才能在后台录音
        var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        if (PermissionHelper.hasAudioPermission(this)) {
            type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), type)
        } catch (e: Exception) {
            Log.e(TAG, "启动前台服务失败", e)
        }
    }

    // ==================== MediaProjection ====================

    private fun resolveMediaProjection(intent: Intent?): MediaProjection? {
        val singleton = MediaProjectionSingleton.getInstance()
        if (intent?.getBooleanExtra("use_existing_permission", false) == true) {
            Log.d(TAG, "使用已有的MediaProjection")
            return singleton.getMediaProjection()
        }

        // A missing resultCode defaults to RESULT_CANCELED, which the platform does not accept as
        // a granted consent.
        val resultCode = intent?.getIntExtra("resultCode", Activity.RESULT_CANCELED) ?: Activity.RESULT_CANCELED
        val data = intent?.let { IntentCompat.getParcelableExtra(it, "data", Intent::class.java) }
        if (data == null) {
            Log.e(TAG, "启动参数中没有屏幕捕获授权数据")
            return null
        }
        return try {
            val projectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // Only a non-null projection is stored, together with its consent Intent, so a failed
            // attempt leaves the earlier saved projection unchanged.
            projectionManager.getMediaProjection(resultCode, data)?.also { projection ->
                // 保存下来，之后可以用 use_existing_permission 直接复用
                singleton.setMediaProjection(projection)
                PermissionUtils.saveScreenCaptureIntent(data)
            }
        } catch (e: Exception) {
            Log.e(TAG, "创建MediaProjection失败", e)
            null
        }
    }

    // ==================== 广播 ====================

    private fun registerDanmakuReceiver() {
        val filter = IntentFilter().apply {
            addAction(ACTION_SHOW_FLOATING_SIDEBAR)
            addAction(ACTION_COLLAPSE_FLOATING_SIDEBAR)
            addAction(ACTION_EXPAND_FLOATING_SIDEBAR)
            addAction(ACTION_REINIT_ASR)
            addAction(ACTION_REFRESH_DANMAKU_AVATARS)
            addAction(ACTION_UPDATE_POSITION)
            addAction(ACTION_UPDATE_TRACK_COUNT)
            addAction(SlidingFragment.ACTION_UPDATE_GAME)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(danmakuReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(danmakuReceiver, filter)
        }
        isReceiverRegistered = true
        Log.d(TAG, "弹幕广播接收器已注册")
    }

    /**
     * Example: "yuanshen" matches the enum name directly, and a display name matches when a string
     * resource named after an enum value has that text; getIdentifier returns 0 when there is no
     * such resource. Null, empty and unknown names change nothing.
     */
    private fun updateGame(name: String?) {
        if (name.isNullOrEmpty()) return
        // 游戏名可以是枚举名，也可以是同名字符串资源的显示名（如 R.string.yuanshen 为“原神”）
        val gameName = GameName.values().firstOrNull { game ->
            val resId = resources.getIdentifier(game.name, "string", packageName)
            game.name == name || (resId != 0 && getString(resId) == name)
        }
        Log.d(TAG, "收到游戏名称: $name -> $gameName")
        if (gameName != null) {
            dataManager?.enableBM25MatchingForGame(gameName)
        }
    }

    // ==================== 语音识别与语音合成 ====================

    private fun initSpeechRecognition() {
        if (!PermissionHelper.hasAudioPermission(this)) {
            // MainActivity 申请到权限后回复 ACTION_REINIT_ASR
            Log.w(TAG, "没有录音权限，通知MainActivity申请")
            sendBroadcast(Intent(ACTION_REQUEST_AUDIO_PERMISSION).setPackage(packageName))
            return
        }
        sparkChainASRHelper?.release()
        val helper = SparkChainASRHelper(this)
        sparkChainASRHelper = if (helper.init()) helper else null
        Log.d(TAG, "语音识别初始化: ${if (sparkChainASRHelper != null) "成功" else "失败"}")
    }

    /**
     * 显示语音输入窗口并开始录音，识别结果作为用户弹幕发送并由角色语音回复
     */
    fun showNewVoiceInputDialogAndStartRecording() {
        val helper = sparkChainASRHelper ?: return
        if (voiceDialogBinding == null) {
            val binding = VoiceInputDialogBinding.inflate(LayoutInflater.from(this))
            val params = overlayParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            ).apply { gravity = Gravity.CENTER }
            // Shared with the touch handler, so only the first tap while listening stops
            // recognition. A new dialog gets a fresh holder set to true.
            val isListening = Ref.BooleanRef().apply { element = true }
            binding.root.setOnTouchListener(
                DragTouchListener(
                    Ref.IntRef(), params, Ref.IntRef(), Ref.FloatRef(), Ref.FloatRef(), Ref.BooleanRef(),
                    this, binding.root, isListening, Ref.LongRef(), binding.speakingStateGroup, binding.wave799
                )
            )
            try {
                windowManager.addView(binding.root, params)
                voiceDialogBinding = binding
                binding.wave799.startAnimation(AnimationUtils.loadAnimation(this, R.anim.wave_pulse))
            } catch (e: Exception) {
                Log.e(TAG, "显示语音输入窗口失败", e)
                return
            }
        }
        sidebarBinding?.microphoneIcon?.setImageResource(R.drawable.voiceselected)

        helper.startListening(
            onResult = { text ->
                mainHandler.post {
                    dismissVoiceInputDialog()
                    menuView?.onVoiceRecognitionFinalSimple(text)
                    serviceScope.launch { replyToVoiceInput(text) }
                }
            },
            onError = { message ->
                mainHandler.post {
                    dismissVoiceInputDialog()
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            },
            onPartialResult = { partial -> Log.d(TAG, "语音识别中间结果: $partial") }
        )
    }

    /**
     * Safe to call repeatedly: the binding is cleared even if removeView fails, and the microphone
     * icon goes back to its idle image.
     */
    private fun dismissVoiceInputDialog() {
        voiceDialogBinding?.let { binding ->
            binding.wave799.clearAnimation()
            try {
                windowManager.removeView(binding.root)
            } catch (e: Exception) {
                Log.e(TAG, "移除语音输入窗口失败", e)
            }
        }
        voiceDialogBinding = null
        sidebarBinding?.microphoneIcon?.setImageResource(R.drawable.voicenew)
    }

    /**
     * 用系统 TextToSpeech 朗读文本
     */
    suspend fun playTextToSpeech(text: String) {
        val engine = textToSpeech ?: createTextToSpeech()
        val result = engine?.speak(text, TextToSpeech.QUEUE_ADD, null, "danmaku_${System.currentTimeMillis()}")
            ?: TextToSpeech.ERROR
        withContext(Dispatchers.Main) {
            if (result == TextToSpeech.SUCCESS) {
                playTextToSpeechDone()
            } else {
                Log.e(TAG, "语音合成失败: $result")
                showTextToSpeechFailure()
            }
        }
    }

    /**
     * Suspends on the main thread until the engine's init listener completes the deferred. Only a
     * successful engine is cached in textToSpeech; a failed one is shut down and the next call
     * tries again.
     */
    private suspend fun createTextToSpeech(): TextToSpeech? = withContext(Dispatchers.Main) {
        val status = CompletableDeferred<Int>()
        val engine = TextToSpeech(this@DanmakuService) { status.complete(it) }
        if (status.await() == TextToSpeech.SUCCESS) {
            engine.language = Locale.CHINESE
            textToSpeech = engine
            engine
        } else {
            Log.e(TAG, "TextToSpeech初始化失败")
            engine.shutdown()
            null
        }
    }

    // ==================== 弹幕窗口 ====================

    private fun overlayParams(width: Int, height: Int, flags: Int): WindowManager.LayoutParams {
        return WindowManager.LayoutParams(
            width, height,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            flags,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START }
    }

    /**
     * Example: heightPixels 2400 and a 660px window give maxY 1740, so progress 50 gives y 870 and
     * progress 100 puts the window's bottom on the screen's bottom. A window taller than the
     * screen is clamped to y 0.
     */
    private fun danmakuWindowY(progress: Int, windowHeight: Int): Int {
        val maxY = (resources.displayMetrics.heightPixels - windowHeight).coerceAtLeast(0)
        return (maxY * progress / 100f).toInt()
    }

    /**
     * The saved position is applied in both modes. In Harmony mode, the manager receives a lambda
     * that turns its own window height into y. If show returns null or addView fails, the method
     * returns with isDanmakuViewAdded still false, so later danmaku are dropped.
     */
    private fun addDanmakuWindow() {
        val position = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("danmaku_position", 0)
        if (isHarmonyOS) {
            val manager = HarmonyCompactManager(this, windowManager)
            harmonyCompactManager = manager
            val container = manager.show { height -> danmakuWindowY(position, height) } ?: return
            danmakuView = container
            rootView = manager.rootView
            windowParams = manager.layoutParams
        } else {
            val binding = FloatWindowLayoutBinding.inflate(LayoutInflater.from(this))
            val container = DanmakuContainerView(this)
            binding.barrageContainer.addView(
                container,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            )
            // Example: 220dp at density 3.0 is 660px. NOT_FOCUSABLE with NOT_TOUCH_MODAL lets
            // touches and keys outside the strip reach the app underneath, and LAYOUT_NO_LIMITS
            // allows offsets past the screen bounds.
            val height = (DANMAKU_WINDOW_HEIGHT_DP * resources.displayMetrics.density).toInt()
            val params = overlayParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                height,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            ).apply { y = danmakuWindowY(position, height) }
            try {
                windowManager.addView(binding.root, params)
            } catch (e: Exception) {
                Log.e(TAG, "添加弹幕窗口失败", e)
                return
            }
            danmakuView = container
            rootView = binding.root
            windowParams = params
        }
        dataManager?.let { danmakuView.setDataManager(it) }
        isDanmakuViewAdded = true
        applyDisplayEnabled()
        Log.d(TAG, "弹幕窗口已添加，位置: $position")
    }

    /**
     * 把弹幕加到当前使用的弹幕容器（鸿蒙紧凑窗口或普通弹幕窗口）
     */
    fun addDanmakuToActiveContainer(danmakuItem: DanmakuItem) {
        val compactManager = harmonyCompactManager
        if (isHarmonyOS && compactManager != null) {
            compactManager.addDanmaku(danmakuItem)
        } else if (isDanmakuViewAdded) {
            danmakuView.addDanmaku(danmakuItem)
        }
    }

    /**
     * 按进度（0-100，0为顶部）移动弹幕窗口
     */
    fun updateDanmakuPosition(progress: Int) {
        val params = windowParams ?: return
        val view = rootView ?: return
        val targetY = danmakuWindowY(progress, params.height)
        if (params.y == targetY) {
            try {
                windowManager.updateViewLayout(view, params)
            } catch (e: Exception) {
                Log.e(TAG, "更新弹幕位置失败", e)
            }
        } else {
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = POSITION_ANIMATION_MS
                addUpdateListener(LayoutAnimationListenerAlt(params, params.x, params.y, params.x, targetY, this@DanmakuService))
                start()
            }
        }
        Log.d(TAG, "弹幕位置更新: progress=$progress, y=$targetY")
    }

    /**
     * Ignored until a container exists; in Harmony mode danmakuView is the container returned by
     * show, so both modes update.
     */
    private fun updateTrackCount(trackCount: Int) {
        if (isDanmakuViewAdded) {
            danmakuView.updateTrackCount(trackCount)
            Log.d(TAG, "弹幕行数已更新: ${trackCount}行")
        }
    }

    /**
     * Flips the flag, applies it to the views, persists it under danmaku_enabled, and broadcasts
     * the new value inside this package so other screens can follow.
     */
    private fun toggleDanmakuDisplay() {
        isDisplayEnabled = !isDisplayEnabled
        applyDisplayEnabled()
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("danmaku_enabled", isDisplayEnabled).apply()
        sendBroadcast(Intent(ACTION_DANMAKU_DISPLAY_CHANGED).apply {
            setPackage(packageName)
            putExtra("display_enabled", isDisplayEnabled)
        })
        Log.d(TAG, "弹幕显示: $isDisplayEnabled")
    }

    /**
     * GONE rather than INVISIBLE keeps the strip out of layout; the sidebar label is refreshed
     * only if the sidebar has been created.
     */
    private fun applyDisplayEnabled() {
        rootView?.visibility = if (isDisplayEnabled) View.VISIBLE else View.GONE
        sidebarBinding?.danmakuSwitchStatus?.text = if (isDisplayEnabled) "已开启" else "已关闭"
    }

    // ==================== 转盘菜单 ====================

    private fun addMenuWindow() {
        val menu = FloatingWheelMenuView(this)
        val metrics = resources.displayMetrics
        val params = overlayParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        ).apply {
            // 初始位置：屏幕右侧三分之一高度处
            x = metrics.widthPixels - (272 * metrics.density).toInt()
            y = metrics.heightPixels / 3
        }
        menu.setOnTouchListener(MenuDragTouchListener(this, params))
        menu.onCenterButtonClickListener = { toggleSidebar() }
        menu.onCenterButtonSingleClick = { toggleSidebar() }
        menu.onCenterButtonDoubleClick = { menu.showVoicePromptButton() }
        menu.onVoiceStartCallback = { checkVoiceStart(this) }
        menu.onVoiceStopCallback = { sparkChainASRHelper?.stopListening() }
        menu.onUpdatePosition = { dx, dy, animate -> moveMenu(params, params.x + dx, params.y + dy, animate) }
        menu.onMoveToPosition = { x, y, animate -> moveMenu(params, x, y, animate) }
        menu.onShowIndicatorLine = { edge -> showIndicatorLine(edge) }
        menu.onHideIndicatorLine = { hideIndicatorLine() }
        menu.onCollapseStateChanged = { collapsed -> menu.toggleClickableButtonIcon(!collapsed) }
        try {
            windowManager.addView(menu, params)
        } catch (e: Exception) {
            Log.e(TAG, "添加转盘菜单失败", e)
            return
        }
        // Set only after addView succeeds, so a failed menu leaves menuView null and the animation
        // frames skip their layout updates.
        menuView = menu
        menuParams = params
    }

    /**
     * The animated path starts from the current params, so a later call during a running bounce
     * starts a second animator over the same params.
     */
    private fun moveMenu(params: WindowManager.LayoutParams, x: Int, y: Int, animate: Boolean) {
        if (animate) {
            bounceToPosition(params, params.x, params.y, x, y)
        } else {
            params.x = x
            params.y = y
            try {
                windowManager.updateViewLayout(menuView, params)
            } catch (e: Exception) {
                Log.e(TAG, "移动转盘菜单失败", e)
            }
        }
    }

    /**
     * 带回弹效果地把菜单窗口从 (fromX, fromY) 移到 (toX, toY)
     */
    fun bounceToPosition(params: WindowManager.LayoutParams, fromX: Int, fromY: Int, toX: Int, toY: Int) {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = BOUNCE_DURATION_MS
            interpolator = OvershootInterpolator()
            addUpdateListener(LayoutAnimationListener(params, fromX, fromY, toX, toY, this@DanmakuService))
            start()
        }
    }

    /**
     * 菜单收起到边缘后，在该边缘显示粉色指示线，点击指示线展开菜单
     */
    private fun showIndicatorLine(edge: FloatingWheelMenuView.Edge) {
        val menu = menuView ?: return
        val params = menuParams ?: return
        hideIndicatorLine()
        val line = View(this).apply {
            setBackgroundColor(menu.indicatorLineColor)
            setOnClickListener { menu.manualExpand() }
        }
        val metrics = resources.displayMetrics
        val lineParams = overlayParams(
            menu.indicatorLineThickness,
            menu.indicatorLineLength,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        ).apply {
            x = if (edge == FloatingWheelMenuView.Edge.LEFT) 0 else metrics.widthPixels - menu.indicatorLineThickness
            y = params.y + (menu.height - menu.indicatorLineLength) / 2
        }
        try {
            windowManager.addView(line, lineParams)
            indicatorLineView = line
        } catch (e: Exception) {
            Log.e(TAG, "显示指示线失败", e)
        }
    }

    /**
     * Idempotent: the reference is cleared even if removeView throws.
     */
    private fun hideIndicatorLine() {
        indicatorLineView?.let { line ->
            try {
                windowManager.removeView(line)
            } catch (e: Exception) {
                Log.e(TAG, "隐藏指示线失败", e)
            }
        }
        indicatorLineView = null
    }

    // ==================== 侧边悬浮窗 ====================

    private fun toggleSidebar() {
        if (isSidebarShown) hideSidebar() else showSidebar()
    }

    /**
     * The sidebar is built lazily on first use. The balance and switch label refresh on every
     * call, even when it is already shown, and the isSidebarShown guard stops a second addView of
     * the same root, which would throw.
     */
    private fun showSidebar() {
        val binding = sidebarBinding ?: createSidebar()
        binding.balanceText.text = (dataManager?.userCota ?: 0).toString()
        applyDisplayEnabled()
        if (isSidebarShown) return
        try {
            windowManager.addView(binding.root, sidebarParams)
            isSidebarShown = true
            Log.d(TAG, "侧边悬浮窗已显示")
        } catch (e: Exception) {
            Log.e(TAG, "显示侧边悬浮窗失败", e)
        }
    }

    /**
     * The binding is kept for reuse, and the flag is cleared even if removal failed so the next
     * show tries addView again.
     */
    private fun hideSidebar() {
        val binding = sidebarBinding ?: return
        if (!isSidebarShown) return
        try {
            windowManager.removeView(binding.root)
        } catch (e: Exception) {
            Log.e(TAG, "隐藏侧边悬浮窗失败", e)
        }
        isSidebarShown = false
        Log.d(TAG, "侧边悬浮窗已收起")
    }

    /**
     * The sidebar takes the full screen height and sits at the left edge. Without
     * FLAG_NOT_FOCUSABLE it can take input focus, while NOT_TOUCH_MODAL still passes outside
     * touches to the app below.
     */
    private fun createSidebar(): FloatingSidebarExpandedBinding {
        // 借一个父布局来解析根布局的宽度（280dp），窗口按这个宽度打开
        val binding = FloatingSidebarExpandedBinding.inflate(LayoutInflater.from(this), FrameLayout(this), false)
        // 侧边栏需要可聚焦，输入框才能弹出键盘
        sidebarParams = overlayParams(
            binding.root.layoutParams.width,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        )

        // Card taps that open an activity also hide the sidebar so it does not cover the new
        // screen; the settings tap hides it before opening the style dialog.
        binding.characterGroupCard.setOnClickListener {
            startActivity(Intent(this, AiCharacterManageActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            hideSidebar()
        }
        binding.danmakuSettingsCard.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("show_danmaku_settings", true)
            })
            hideSidebar()
        }
        binding.settings.setOnClickListener {
            hideSidebar()
            showStyleSettingsDialog()
        }
        binding.danmakuSwitchCard.setOnClickListener { toggleDanmakuDisplay() }
        binding.rechargeButton.setOnClickListener {
            startActivity(Intent(this, RechargeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            hideSidebar()
        }
        binding.microphone.setOnClickListener { checkVoiceStart(this) }
        binding.sendButton.setOnClickListener {
            // Blank input is ignored and the field is cleared before the send coroutine starts, so
            // a second tap cannot send the same text.
            val text = binding.inputText.text?.toString()?.trim().orEmpty()
            if (text.isEmpty()) return@setOnClickListener
            binding.inputText.setText("")
            // 发送期间显示 sending 图标，发送后 sendDelayedTextDanmaku 恢复为 sendnew
            binding.sendButtonIcon.setImageResource(R.drawable.sending)
            serviceScope.launch { sendDelayedTextDanmaku(text, binding.sendButtonIcon) }
        }
        // Destroyed in removeWindows; a later sidebar gets a new filter bound to its own input
        // field.
        inputSensitiveWordFilter = RealtimeSensitiveWordFilter(this, binding.inputText)
        sidebarBinding = binding
        return binding
    }

    // ==================== 弹幕样式窗口 ====================

    private fun showStyleSettingsDialog() {
        if (styleDialogBinding != null) return
        val binding = DialogDanmakuStyleSettingsBinding.inflate(LayoutInflater.from(this))
        val style = DanmakuStyleManager.getCurrentStyleConfig()

        // 先按当前样式摆好滑块，再挂监听器，避免初始化时写回样式或清空弹幕
        binding.seekbarFontSize.progress = ((style.fontSize - 10f) / 14f * 100f).toInt()
        binding.seekbarSpeed.progress = ((style.speed - 0.5f) / 1.5f * 100f).toInt()
        binding.seekbarAlpha.progress = ((style.alpha - 0.2f) / 0.8f * 100f).toInt()
        binding.seekbarTrackCount.progress = style.trackCount - 2
        binding.tvFontSizeValue.text = String.format("%.0fsp", style.fontSize)
        binding.tvSpeedValue.text = String.format("%.1fx", style.speed)
        binding.tvAlphaValue.text = String.format("%d%%", (style.alpha * 100).toInt())
        binding.tvTrackCountValue.text = "${style.trackCount}行"
        binding.seekbarFontSize.setOnSeekBarChangeListener(FontSizeSeekBarListener(binding.tvFontSizeValue, this))
        binding.seekbarSpeed.setOnSeekBarChangeListener(SpeedSeekBarListener(binding.tvSpeedValue, this))
        binding.seekbarAlpha.setOnSeekBarChangeListener(AlphaSeekBarListener(binding.tvAlphaValue, this))
        binding.seekbarTrackCount.setOnSeekBarChangeListener(TrackCountSeekBarListener(binding.tvTrackCountValue, this))
        // Unlike the other sliders, this listener is attached before the saved position is set, so
        // a non-zero saved value is delivered to PositionSeekBarListener as a non-user change.
        binding.seekbarPosition.setOnSeekBarChangeListener(PositionSeekBarListener(binding.tvPositionValue, this))
        binding.seekbarPosition.progress =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("danmaku_position", 0)

        mapOf(
            binding.colorWhite to Color.WHITE,
            binding.colorYellow to Color.parseColor("#FFD700"),
            binding.colorCoral to Color.parseColor("#FF7F7F"),
            binding.colorGreen to Color.parseColor("#90EE90"),
            binding.colorTeal to Color.parseColor("#20B2AA"),
            binding.colorPurple to Color.parseColor("#9370DB")
        ).forEach { (colorView, color) ->
            colorView.setOnClickListener {
                // textColors is replaced with a one-element list, so picking a swatch replaces any
                // multi-colour setting with one colour.
                DanmakuStyleManager.updateStyleConfig(
                    DanmakuStyleManager.getCurrentStyleConfig().copy(textColor = color, textColors = listOf(color))
                )
                Log.d(TAG, "弹幕颜色已更新: ${Integer.toHexString(color)}")
            }
        }

        binding.btnGenerate.setOnClickListener {
            serviceScope.launch(Dispatchers.IO) { generateStyle(this@DanmakuService, binding.etAiPrompt, binding.etAiResult) }
        }
        // The result must parse as a JSON array or the catch shows the invalid-list toast. The raw
        // text is appended as custom roles; only entries with a non-blank name are enabled, while
        // the toast counts every entry.
        binding.btnUse.setOnClickListener {
            val result = binding.etAiResult.text?.toString().orEmpty()
            try {
                // 生成结果是角色JSON数组：加入自定义角色并启用
                val characters = JSONArray(result)
                RolePromptManager.appendCustom(this, result)
                for (i in 0 until characters.length()) {
                    val name = characters.optJSONObject(i)?.optString("name")?.trim().orEmpty()
                    if (name.isNotEmpty()) RolePromptManager.setCharacterEnabled(this, name, true)
                }
                Toast.makeText(this, "已添加${characters.length()}个角色", Toast.LENGTH_SHORT).show()
                dismissStyleSettingsDialog()
            } catch (e: Exception) {
                Log.e(TAG, "使用生成结果失败", e)
                Toast.makeText(this, "生成结果不是有效的角色列表", Toast.LENGTH_SHORT).show()
            }
        }
        binding.btnCancel.setOnClickListener { dismissStyleSettingsDialog() }

        // Full-screen and focusable so its text fields receive the keyboard; touches never reach
        // the app below while it is open.
        val params = overlayParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        )
        try {
            windowManager.addView(binding.root, params)
            styleDialogBinding = binding
        } catch (e: Exception) {
            Log.e(TAG, "显示弹幕样式窗口失败", e)
        }
    }

    private fun dismissStyleSettingsDialog() {
        styleDialogBinding?.let { binding ->
            try {
                windowManager.removeView(binding.root)
            } catch (e: Exception) {
                Log.e(TAG, "关闭弹幕样式窗口失败", e)
            }
        }
        styleDialogBinding = null
    }

    /**
     * Dialogs, sidebar and indicator line come first, then the menu, then the danmaku window. The
     * compact manager releases its own window; otherwise the container is released before its root
     * is removed, and all window state is reset.
     */
    private fun removeWindows() {
        dismissVoiceInputDialog()
        dismissStyleSettingsDialog()
        hideSidebar()
        inputSensitiveWordFilter?.destroy()
        inputSensitiveWordFilter = null
        sidebarBinding = null
        hideIndicatorLine()
        menuView?.let { menu ->
            menu.forceHideVoicePromptButton()
            try {
                windowManager.removeView(menu)
            } catch (e: Exception) {
                Log.e(TAG, "移除转盘菜单失败", e)
            }
        }
        menuView = null
        menuParams = null
        val compactManager = harmonyCompactManager
        if (compactManager != null) {
            compactManager.release()
            harmonyCompactManager = null
        } else if (isDanmakuViewAdded) {
            danmakuView.release()
            rootView?.let { view ->
                try {
                    windowManager.removeView(view)
                } catch (e: Exception) {
                    Log.e(TAG, "移除弹幕窗口失败", e)
                }
            }
        }
        isDanmakuViewAdded = false
        rootView = null
        windowParams = null
    }

    // ==================== 弹幕生成循环 ====================

    private fun startDanmakuGeneration() {
        currentStreamJob?.cancel()
        currentStreamJob = serviceScope.launch(Dispatchers.IO) {
            showHintDanmaku()
            while (isActive) {
                if (isDisplayEnabled && isInDanmakuTimePeriod()) {
                    try {
                        generateDanmakuRound()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.e(TAG, "本轮弹幕生成失败", e)
                    }
                } else {
                    Log.d(TAG, "弹幕已关闭或不在显示时段，跳过本轮")
                }
                delay(GENERATION_INTERVAL_MS)
            }
        }
    }

    /**
     * A null dataManager skips the round. Game rounds create the counter here so loadDanmakuItems
     * and updateDanmakuView see the same count.
     */
    private suspend fun generateDanmakuRound() {
        val manager = dataManager ?: return
        if (manager.currentGameName != GameName.none) {
            // 游戏：截图识图后流式生成角色弹幕
            val streamedCount = AtomicInteger(0)
            val danmakuItems = loadDanmakuItems(streamedCount)
            withContext(Dispatchers.Main) { updateDanmakuView(streamedCount, danmakuItems) }
        } else {
            // 其他应用：OCR后交给大模型
            streamNonGameDanmaku()
        }
    }

    /**
     * Example: three hints appear at 1.5s, 3.0s and 4.5s. They are launched in serviceScope rather
     * than the loop job, so cancelling the loop alone does not stop them; a failed hint lookup
     * shows none.
     */
    private suspend fun showHintDanmaku() {
        val hints = try {
            dataManager?.getHintDanmakuList().orEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "获取提示弹幕失败", e)
            emptyList()
        }
        hints.forEachIndexed { index, hint ->
            serviceScope.launch { addDanmakuAfterDelay(HINT_DANMAKU_INTERVAL_MS * (index + 1), hint) }
        }
    }

    /**
     * 开启了时段限制时，只在 start_time 到 end_time（可跨午夜）之间生成弹幕
     */
    private fun isInDanmakuTimePeriod(): Boolean {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs.getBoolean("time_period_enabled", false)) return true
        val start = minutesOfDay(prefs.getString("start_time", "07:30") ?: "07:30")
        val end = minutesOfDay(prefs.getString("end_time", "20:30") ?: "20:30")
        val calendar = Calendar.getInstance()
        val now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        return if (start <= end) now in start..end else now >= start || now <= end
    }

    /**
     * "07:30" gives 450; a part that does not parse counts as 0, so "x:15" gives 15. Values are
     * not range-checked, so "25:00" gives 1500.
     */
    private fun minutesOfDay(time: String): Int {
        val parts = time.split(":")
        return (parts.getOrNull(0)?.trim()?.toIntOrNull() ?: 0) * 60 + (parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 0)
    }


    private suspend fun loadDanmakuItems(
        streamedCount: AtomicInteger
    ): List<DanmakuItem>? {
        android.util.Log.d(TAG, "开始获取弹幕数据...")
        // A null dataManager gives null and leaves the count at zero.
        val danmakuItems = dataManager?.getDanmakuList(isAutoDanmaku, isAutoTranslate) { danmaku ->
            // 流式添加弹幕到视图
            streamedCount.incrementAndGet()
            // The count rises before the posted add runs, so a later streamedCount check skips the
            // list even while posts are pending.
            mainHandler.post {
                // The callback can run off the main thread, so each streamed item is posted to the
                // main thread before it touches the container.
                addDanmakuToActiveContainer(danmaku)
                android.util.Log.d(TAG, "流式添加弹幕: ${danmaku.message}")
            }
        }
        android.util.Log.d(TAG, "获取到弹幕数据: ${danmakuItems?.size ?: 0} 条")

        return danmakuItems
    }

    /**
     * A non-zero streamedCount means loading already added the items, so the list is skipped to
     * avoid showing them twice.
     */
    private fun updateDanmakuView(
        streamedCount: AtomicInteger,
        danmakuItems: List<DanmakuItem>?
    ) {
        android.util.Log.d(TAG, "开始更新UI，添加弹幕到视图...")

        // 如果是流式处理模式，弹幕已经在回调中添加
        if (streamedCount.get() == 0) {
            // A null list adds nothing.
            danmakuItems?.forEach { danmakuItem ->
                addDanmakuToActiveContainer(danmakuItem)
                android.util.Log.d(TAG, "已添加弹幕: ${danmakuItem.message}")
            }
        }

        // 最后输出日志
        android.util.Log.d(TAG, "UI更新完成")
    }

    private suspend fun streamNonGameDanmaku() {
        // 非游戏应用：执行OCR生成弹幕
        val danmakuItem = dataManager?.processNonGameAppOcr()
        // A null result, including a missing dataManager, means nothing is shown this round.
        if (danmakuItem != null) {
            // Only the view change moves to the main thread.
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                addNonGameDanmaku(danmakuItem)
            }
        }
    }

    /**
     * No thread switch happens here, so call this from the main thread.
     */
    private fun addNonGameDanmaku(danmakuItem: DanmakuItem) {
        // 添加到活动弹幕容器
        addDanmakuToActiveContainer(danmakuItem)
        android.util.Log.d(TAG, "已显示非游戏应用弹幕: ${danmakuItem.message}")
    }

    private suspend fun addDanmakuAfterDelay(delayMs: Long, danmakuItem: DanmakuItem) {
        try {
            // The view is checked only after the wait, because it may be removed meanwhile;
            // cancellation here is caught and logged below.
            kotlinx.coroutines.delay(delayMs)
            // 检查弹幕视图是否仍然存在
            if (isDanmakuViewAdded && danmakuView != null) {
                // 在主线程添加弹幕
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    addDanmakuToActiveContainer(danmakuItem)
                    android.util.Log.d(TAG, "延迟弹幕已添加: ${danmakuItem.message}")
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "延迟添加弹幕失败", e)
        }
    }

    // ==================== 用户输入与AI回复 ====================

    /**
     * 把用户输入（过滤敏感词后）作为用户弹幕显示，并上报和上传
     */
    suspend fun sendUserInputAsDanmaku(text: String) {
        val manager = dataManager ?: return
        val filteredText = SensitiveWordManager.getInstance().filterText(text)
        val userDanmaku = manager.newTemporaryDanmaku(filteredText)
        withContext(Dispatchers.Main) { addUserInputDanmaku(userDanmaku, filteredText) }
        PointLogHelper.reportSendDanmaku(this, filteredText)
        try {
            withContext(Dispatchers.IO) { manager.uploadUserDanmaku(filteredText) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "上传用户弹幕失败", e)
        }
    }

    /**
     * 把用户文字发给AI：回复先流式显示在一条弹幕里，结束后按角色拆成多条弹幕
     */
    suspend fun sendTextDanmaku(text: String) {
        // These holders are shared by the stream callback on IO, the PendingDanmakuUpdate runnable
        // and finishStreamedReply. lastUpdateTime starts at 0, so the first chunk with a
        // placeholder is posted at once.
        val fullResponse = Ref.ObjectRef<StringBuilder>().apply { element = StringBuilder() }
        val currentDanmakuId = Ref.ObjectRef<Long?>()
        val pendingText = Ref.ObjectRef<String?>()
        val pendingDanmakuId = Ref.ObjectRef<Long?>()
        val lastUpdateTime = Ref.LongRef()
        val updateRunnable = PendingDanmakuUpdate(pendingText, pendingDanmakuId, this)
        try {
            withContext(Dispatchers.IO) {
                streamReplyToDanmaku(
                    buildReplyPrompt(text), fullResponse, currentDanmakuId, pendingText, pendingDanmakuId,
                    lastUpdateTime, STREAM_UPDATE_INTERVAL_MS, updateRunnable
                )
            }
            // Runs only after the stream has returned normally; a failure skips it and shows the
            // error toast instead.
            finishStreamedReply(fullResponse.element.toString().trim(), currentDanmakuId.element, updateRunnable, false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "处理文本弹幕失败", e)
            withContext(Dispatchers.Main) { showProcessTextErrorToast(this@DanmakuService, e) }
        }
    }

    /**
     * 语音识别结果：作为用户弹幕发送，AI回复流式显示后再朗读出来
     */
    private suspend fun replyToVoiceInput(recognizedText: String) {
        // The user's words appear before the AI request starts; the rest mirrors sendTextDanmaku
        // but streams through streamVoiceReply and finishes with speech turned on.
        sendUserInputAsDanmaku(recognizedText)
        val fullResponse = Ref.ObjectRef<StringBuilder>().apply { element = StringBuilder() }
        val currentDanmakuId = Ref.ObjectRef<Long?>()
        val pendingText = Ref.ObjectRef<String?>()
        val pendingDanmakuId = Ref.ObjectRef<Long?>()
        val lastUpdateTime = Ref.LongRef()
        val updateRunnable = PendingDanmakuUpdate(pendingText, pendingDanmakuId, this)
        try {
            withContext(Dispatchers.IO) {
                streamVoiceReply(
                    buildReplyPrompt(recognizedText), fullResponse, currentDanmakuId, pendingText, pendingDanmakuId,
                    lastUpdateTime, STREAM_UPDATE_INTERVAL_MS, updateRunnable
                )
            }
            finishStreamedReply(fullResponse.element.toString().trim(), currentDanmakuId.element, updateRunnable, true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "❌ 处理语音回复失败", e)
            withContext(Dispatchers.Main) { showProcessingError(e) }
        }
    }

    /**
     * 流式回复结束：占位弹幕改为第一条角色回复，其余回复追加为角色弹幕；然后朗读（语音时）、上传、上报
     */
    private suspend fun finishStreamedReply(
        aiResponse: String,
        currentDanmakuId: Long?,
        updateRunnable: Runnable,
        enableVoice: Boolean
    ) {
        val replies = withContext(Dispatchers.Main) {
            // A throttled update still queued would write the raw streamed text over the final
            // first reply, so it is dropped first.
            mainHandler.removeCallbacks(updateRunnable)
            if (aiResponse.isEmpty()) {
                Log.w(TAG, "AI返回内容为空")
                showNoAiResponseToast(this@DanmakuService)
                return@withContext emptyList<String>()
            }
            val characterReplies = parseCharacterReplies(aiResponse)
            // A response with no character lines is treated as one reply.
            val parsed = characterReplies.ifEmpty { listOf(aiResponse) }
            // 占位弹幕还在容器队列里时，等它上屏后填入第一条回复；等不到（已离开屏幕或没有创建）时作为新弹幕添加
            var firstShown = currentDanmakuId != null && updateVoiceDanmakuText(currentDanmakuId, parsed.first())
            var waited = 0L
            while (!firstShown && currentDanmakuId != null && waited < PLACEHOLDER_WAIT_MS) {
                delay(STREAM_UPDATE_INTERVAL_MS)
                waited += STREAM_UPDATE_INTERVAL_MS
                firstShown = updateVoiceDanmakuText(currentDanmakuId, parsed.first())
            }
            val rest = parsed.drop(if (firstShown) 1 else 0)
            val manager = dataManager
            // Plain replies get empty name and avatar; character replies are joined and parsed
            // again by addParsedReplyToDanmaku.
            if (characterReplies.isEmpty() && manager != null) {
                rest.forEach { addCharacterDanmaku(manager.newTemporaryDanmaku(it, "", ""), it, "", "") }
            } else {
                addParsedReply(rest.joinToString("\n"))
            }
            parsed
        }
        // Empty means the AI sent nothing, so no speech, upload or report happens.
        if (replies.isEmpty()) return
        if (enableVoice) {
            playTextToSpeech(aiResponse)
        }
        // Every parsed reply is uploaded, including the first one written into the placeholder.
        withContext(Dispatchers.IO) { replies.forEach { uploadStreamingReply(this@DanmakuService, it) } }
        PointLogHelper.reportDanmakuReply(this, aiResponse)
        Log.i(TAG, "✅ AI回复弹幕发送成功: ${replies.size}条")
    }

    /**
     * The role restriction is left out when no character is enabled, and the samples are left out
     * when they are blank or the literal "[]".
     */
    private fun buildReplyPrompt(userText: String): String {
        val characterRolePrompt = RolePromptManager.getStyleSamples(this)
        val enabledCharacters = RolePromptManager.getEnabledCharactersList(this)
        val characterRestriction = if (enabledCharacters.isNotEmpty()) {
            "仅允许使用以下角色名进行发言：${enabledCharacters.joinToString("、")}。严禁创造新角色名。"
        } else ""
        val styleSamples = if (characterRolePrompt.isNotBlank() && characterRolePrompt != "[]") {
            "角色风格样例（仅作参考）：\n${characterRolePrompt}\n\n"
        } else ""
        return "${styleSamples}${characterRestriction}\n回复内容必须使用中文，不要使用日文或其他语言。\n${SiliconFlowApi.REFUSAL_RULE}\n" +
            "用户发送了弹幕：${userText}\n请用弹幕风格回复用户（严格按【角色名｜性格标签】：内容）："
    }

    /**
     * 流式请求AI回复并按行解析：每收到完整一行，就把解析出的角色回复交给 onLine（最多 maxLines 条）
     *
     * @param characters 本次提示词中的角色限制，ocrText/ocrLabel 为识别出的屏幕内容及其名称（记录日志）
     * @param fullResponseOut 接收完整的原始回复
     */
    suspend fun streamAiResponseForPromptWithLineParsing(
        prompt: String,
        characters: String = "",
        ocrText: String = "",
        ocrLabel: String = "",
        maxLines: Int = Int.MAX_VALUE,
        fullResponseOut: StringBuilder? = null,
        onLine: (String) -> Unit
    ) {
        Log.d(TAG, "流式请求AI: 角色=$characters, $ocrLabel=$ocrText, 最多${maxLines}条")
        val lineBuffer = StringBuilder()
        var emittedCount = 0
        fun emitLine(line: String) {
            if (line.isBlank()) return
            parseCharacterReplies(line).forEach { reply ->
                if (emittedCount < maxLines) {
                    emittedCount++
                    onLine(reply)
                }
            }
        }
        // onLine is invoked from the stream callback inside this IO context, so callers must post
        // any view work themselves.
        withContext(Dispatchers.IO) {
            siliconFlowApi.chatCompletionStream(prompt) { chunk ->
                fullResponseOut?.append(chunk)
                lineBuffer.append(chunk)
                var newline = lineBuffer.indexOf("\n")
                while (newline >= 0) {
                    emitLine(lineBuffer.substring(0, newline))
                    lineBuffer.delete(0, newline + 1)
                    newline = lineBuffer.indexOf("\n")
                }
            }
        }
        // 最后一行没有换行符
        emitLine(lineBuffer.toString())
    }

    /**
     * 流式请求AI回复，逐条把角色回复显示为弹幕并上传；enableVoice 时再朗读完整回复
     */
    suspend fun processVoiceDanmakuResponseStreaming(
        prompt: String,
        characters: String,
        ocrText: String,
        ocrLabel: String,
        maxLines: Int,
        enableVoice: Boolean
    ) {
        val fullResponse = StringBuilder()
        val replies = mutableListOf<String>()
        try {
            streamAiResponseForPromptWithLineParsing(prompt, characters, ocrText, ocrLabel, maxLines, fullResponse) { reply ->
                replies.add(reply)
                val manager = dataManager
                if (isDanmakuViewAdded && manager != null) {
                    val characterName = extractCharacterName(reply)
                    val avatarUrl = if (characterName.isNotEmpty()) RolePromptManager.getCharacterAvatarUrl(this, characterName) else ""
                    val danmakuItem = manager.newTemporaryDanmaku(reply, characterName, avatarUrl)
                    mainHandler.post { addOcrDanmakuToView(this, danmakuItem, reply, characterName, avatarUrl) }
                }
            }
            val aiResponse = fullResponse.toString().trim()
            if (aiResponse.isEmpty()) {
                Log.w(TAG, "AI返回内容为空")
                withContext(Dispatchers.Main) { showNoAiResponseToast(this@DanmakuService) }
                return
            }
            if (enableVoice) {
                playTextToSpeech(aiResponse)
            }
            withContext(Dispatchers.IO) { replies.forEach { dataManager?.uploadUserDanmaku(it) } }
            PointLogHelper.reportDanmakuReply(this, aiResponse)
            Log.i(TAG, "✅ ${replies.size}条角色弹幕发送成功")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "❌ 处理AI回复失败", e)
            withContext(Dispatchers.Main) { showAiReplyError(e) }
        }
    }

    /**
     * 把「【角色名｜标签】：内容」格式的多行回复逐行显示为角色弹幕（主线程调用）
     */
    fun addParsedReplyToDanmaku(aiResponse: String) {
        val manager = dataManager ?: return
        parseCharacterReplies(aiResponse).forEach { reply ->
            val characterName = extractCharacterName(reply)
            val avatarUrl = if (characterName.isNotEmpty()) RolePromptManager.getCharacterAvatarUrl(this, characterName) else ""
            addCharacterDanmaku(manager.newTemporaryDanmaku(reply, characterName, avatarUrl), reply, characterName, avatarUrl)
        }
    }

    /**
     * 解析多角色回复（规则与 DanmakuDataManager 相同，由它执行）
     */
    fun parseCharacterReplies(aiResponse: String): List<String> =
        dataManager?.parseCharacterReplies(aiResponse).orEmpty()

    /**
     * 从回复中提取角色名（由 DanmakuDataManager 执行），没有时为空字符串
     */
    fun extractCharacterName(reply: String): String =
        dataManager?.extractCharacterName(reply).orEmpty()

    /**
     * 从文本中取出第一个 [ 到最后一个 ] 之间的JSON数组，找不到时原样返回
     */
    fun extractJsonArray(text: String): String {
        val startIndex = text.indexOf('[')
        val endIndex = text.lastIndexOf(']')
        if (startIndex != -1 && endIndex != -1 && startIndex < endIndex) {
            return text.substring(startIndex, endIndex + 1)
        }
        return text
    }

    // ==================== 弹幕添加与提示 ====================

    /**
     * 添加角色回复弹幕到视图
     */
    private fun addCharacterDanmaku(
        danmakuItem: DanmakuItem,
        reply: String,
        characterName: String,
        avatarUrl: String
    ): Int {
        addDanmakuToActiveContainer(danmakuItem)
        
        // The returned Int is the byte count from Log.d, not a danmaku index or id.
        return Log.d(TAG, "角色弹幕已添加到视图: $reply (角色: $characterName, 头像: $avatarUrl)")
    }

    /**
     * 添加用户输入弹幕
     */
    private suspend fun addUserInputDanmaku(userDanmaku: DanmakuItem, text: String): Int {
        // 先添加用户输入弹幕
        addDanmakuToActiveContainer(userDanmaku)
        // The Int result is whatever Log.d returns, not a danmaku count.
        return Log.d(TAG, "用户输入弹幕已添加到视图: $text，带用户头像")
    }

    /**
     * 添加解析后的回复
     */
    private suspend fun addParsedReply(finalResponse: String): Unit {
        // This only delegates; parsing and adding happen in addParsedReplyToDanmaku.
        addParsedReplyToDanmaku(finalResponse)
    }

    /**
     * 显示AI回复错误提示
     */
    private suspend fun showAiReplyError(e: Exception) {
        // If e.message is null, the template shows the literal text "null".
        Toast.makeText(
            this,
            "处理AI回复失败: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * 显示异常错误提示
     */
    internal suspend fun showProcessingError(e: Exception) {
        // A null e.message is printed as the text "null" by the string template.
        Toast.makeText(this, "处理语音内容失败: ${e.message}", Toast.LENGTH_LONG).show()
    }

    /**
     * 显示TTS失败提示
     */
    private suspend fun showTextToSpeechFailure() {
        // Toast.makeText needs a Looper thread, so run this on the main dispatcher.
        Toast.makeText(this, "语音合成失败", Toast.LENGTH_SHORT).show()
    }

    /**
     * 空实现，不做任何处理
     */
    private suspend fun playTextToSpeechDone() {
    }

    // ==================== 流式回复 ====================

    private suspend fun streamReplyToDanmaku(
        promptText: String,
        fullResponse: Ref.ObjectRef<StringBuilder>,
        currentDanmakuId: Ref.ObjectRef<Long?>,
        pendingText: Ref.ObjectRef<String?>,
        pendingDanmakuId: Ref.ObjectRef<Long?>,
        lastUpdateTime: Ref.LongRef,
        updateInterval: Long,
        updateRunnable: PendingDanmakuUpdate
    ) {
        // The callback runs inside sendTextDanmaku's IO context, so the chunk work stays off the
        // main thread and only view work is posted.
        siliconFlowApi.chatCompletionStream(promptText) { chunk ->
            fullResponse.element.append(chunk)
            val currentResponse = fullResponse.element.toString()

            // The first chunk that names the first reply's character, while the view is attached, creates
            // the placeholder with that character's avatar (the first reply ends up in it); later chunks reuse its id.
            val firstName = if (currentDanmakuId.element == null) extractCharacterName(currentResponse) else ""
            if (firstName.isNotEmpty() && isDanmakuViewAdded && danmakuView != null) {
                // With no dataManager, this chunk is still accumulated but nothing is shown.
                val temporaryDanmaku = dataManager?.newTemporaryDanmaku("", firstName, RolePromptManager.getCharacterAvatarUrl(this, firstName))
                    ?: return@chatCompletionStream
                // The id is set before the posted add runs, so later chunks already skip creation
                // and the throttled update names the same danmaku.
                currentDanmakuId.element = temporaryDanmaku.id

                mainHandler.post {
                    addDanmakuToActiveContainer(temporaryDanmaku)
                }
            }

            val currentTimeMillis = System.currentTimeMillis()

            if (currentDanmakuId.element != null) {
                // Holds the whole text so far, so a late update never shows a stale prefix.
                pendingText.element = currentResponse
                pendingDanmakuId.element = currentDanmakuId.element

                // Throttle view updates to at most one per updateInterval
                if (currentTimeMillis - lastUpdateTime.element >= updateInterval) {
                    // Removing first keeps at most one update queued.
                    mainHandler.removeCallbacks(updateRunnable)
                    mainHandler.post(updateRunnable)
                    lastUpdateTime.element = currentTimeMillis
                } else {
                    mainHandler.removeCallbacks(updateRunnable)
                    // With a 100 ms interval and the last update 30 ms ago, this waits 70 ms.
                    mainHandler.postDelayed(updateRunnable, updateInterval - (currentTimeMillis - lastUpdateTime.element))
                }
            }
        }
    }

    /**
     * 流式获取语音回复
     */
    private suspend fun streamVoiceReply(
        promptText: String,
        fullResponse: Ref.ObjectRef<StringBuilder>,
        currentDanmakuId: Ref.ObjectRef<Long?>,
        pendingText: Ref.ObjectRef<String?>,
        pendingDanmakuId: Ref.ObjectRef<Long?>,
        lastUpdateTime: Ref.LongRef,
        updateInterval: Long,
        updateRunnable: Runnable
    ): Unit {
        // 调用SiliconFlow API获取流式回复
        siliconFlowApi.chatCompletionStream(promptText) { textPart ->
            // 追加文本到全部响应
            fullResponse.element.append(textPart)
            
            // 获取当前累计的完整文本
            val currentFullText = fullResponse.element.toString()
            
            // 如果当前弹幕ID为空且第一条回复的角色名已出现，用该角色的头像创建新弹幕
            val firstName = if (currentDanmakuId.element == null) extractCharacterName(currentFullText) else ""
            // The isInitialized check makes the lateinit read explicit; the sibling stream method
            // relies on isDanmakuViewAdded short-circuiting instead.
            if (firstName.isNotEmpty() && isDanmakuViewAdded && this::danmakuView.isInitialized) {
                // The local copy lets the null check smart-cast the value.
                val manager = dataManager
                if (manager != null) {
                    // 创建临时弹幕，初始文本为空
                    val tempDanmaku = manager.newTemporaryDanmaku("", firstName, RolePromptManager.getCharacterAvatarUrl(this, firstName))
                    // Once the id is set, later chunks skip this block, so only one danmaku is
                    // created.
                    currentDanmakuId.element = tempDanmaku.id
                    
                    // 在UI线程添加弹幕
                    mainHandler.post {
                        // This is posted before any update runnable, so the handler's queue order adds
                        // the danmaku first.
                        addDanmakuToActiveContainer(tempDanmaku)
                    }
                }
            }
            
            // 更新UI（有时间间隔限制）
            val currentTime = System.currentTimeMillis()
            // If no danmaku exists because the view is not added, text still accumulates but nothing
            // is shown.
            if (currentDanmakuId.element != null) {
                // 存储待更新的文本和对应的弹幕ID
                pendingText.element = currentFullText
                pendingDanmakuId.element = currentDanmakuId.element
                
                // 检查是否需要立即更新或者延迟更新
                if (currentTime - lastUpdateTime.element >= updateInterval) {
                    // 立即更新
                    mainHandler.removeCallbacks(updateRunnable)
                    mainHandler.post(updateRunnable)
                    // This is the throttle: at most one immediate update per updateInterval.
                    lastUpdateTime.element = currentTime
                } else {
                    // 延迟更新
                    mainHandler.removeCallbacks(updateRunnable)
                    // The deadline stays lastUpdateTime plus updateInterval. For example, with an
                    // interval of 100, a last update at 1000 and now at 1030, the delay is 70.
                    mainHandler.postDelayed(updateRunnable, updateInterval - (currentTime - lastUpdateTime.element))
                }
            }
        }
    }
}

/** 移动超过该距离（像素）才算拖动 */
private const val DRAG_THRESHOLD_PX = 10

/** 按下到抬起不超过该时长且未拖动，算作轻点 */
private const val TAP_TIMEOUT_MS = 300L

/**
 * 语音输入窗口的触摸处理：拖动时移动窗口；未拖动的轻点结束本次录音（停止波纹动画，识别结果随后到达）
 */
internal fun handleDragTouch(
    initialX: Ref.IntRef,
    params: WindowManager.LayoutParams,
    initialY: Ref.IntRef,
    initialTouchX: Ref.FloatRef,
    initialTouchY: Ref.FloatRef,
    isDragging: Ref.BooleanRef,
    service: DanmakuService,
    dragView: View,
    isListening: Ref.BooleanRef,
    touchDownTime: Ref.LongRef,
    speakingStateGroup: LinearLayout,
    waveView: ImageView,
    view: View,
    event: MotionEvent
): Boolean {
    // Touch events on the voice dialog arrive here. Other actions such as ACTION_CANCEL fall
    // through and return false.
    when (event.action) {
        MotionEvent.ACTION_DOWN -> {
            // rawX/rawY are screen coordinates, so they stay stable while the window moves under
            // the finger.
            initialX.element = params.x
            initialY.element = params.y
            initialTouchX.element = event.rawX
            initialTouchY.element = event.rawY
            isDragging.element = false
            touchDownTime.element = System.currentTimeMillis()
            return true
        }
        MotionEvent.ACTION_MOVE -> {
            val deltaX = event.rawX - initialTouchX.element
            val deltaY = event.rawY - initialTouchY.element
            // Example: a 12px move passes the 10px threshold. Once set, dragging stays on until
            // the next ACTION_DOWN, so the window keeps following even back near the start point.
            if (Math.abs(deltaX) > DRAG_THRESHOLD_PX || Math.abs(deltaY) > DRAG_THRESHOLD_PX) {
                isDragging.element = true
            }
            if (isDragging.element) {
                // Example: a window at x 100 with the finger moved 40px right lands at x 140.
                params.x = initialX.element + deltaX.toInt()
                params.y = initialY.element + deltaY.toInt()
                try {
                    service.windowManager.updateViewLayout(dragView, params)
                } catch (e: Exception) {
                    Log.e(service.TAG, "拖动语音窗口失败", e)
                }
            }
            return true
        }
        MotionEvent.ACTION_UP -> {
            // A press of 300ms or more without dragging counts as neither a tap nor a drag.
            val isTap = !isDragging.element && System.currentTimeMillis() - touchDownTime.element < TAP_TIMEOUT_MS
            if (isTap) {
                // performClick lets click listeners and accessibility services see the tap handled
                // here.
                view.performClick()
                // Stops recognition only once; a later tap on the same dialog just clicks. The
                // final text still arrives through onResult.
                if (isListening.element) {
                    isListening.element = false
                    waveView.clearAnimation()
                    speakingStateGroup.alpha = 0.6f
                    Log.d(service.TAG, "点击语音窗口，结束录音")
                    service.sparkChainASRHelper?.stopListening()
                }
            }
            return true
        }
    }
    return false
}

/**
 * 转盘菜单窗口的动画帧：按动画进度把菜单从 (fromX, fromY) 移到 (toX, toY)
 */
internal fun applyLayoutAnimation(
    params: WindowManager.LayoutParams,
    fromX: Int,
    fromY: Int,
    toX: Int,
    toY: Int,
    service: DanmakuService,
    animator: ValueAnimator
) {
    // With the overshoot interpolator the fraction can pass 1. Example: from x 100 to 0 at
    // fraction 1.1 gives 100 − 110 = −10, which briefly pushes the window past its target.
    val fraction = animator.animatedValue as Float
    params.x = fromX + ((toX - fromX) * fraction).toInt()
    params.y = fromY + ((toY - fromY) * fraction).toInt()
    // The params are updated even after the menu is removed; only the relayout is skipped.
    val menuView = service.menuView ?: return
    try {
        service.windowManager.updateViewLayout(menuView, params)
    } catch (e: Exception) {
        Log.e(service.TAG, "更新菜单位置失败", e)
    }
}

/**
 * 弹幕窗口的动画帧：按动画进度把弹幕窗口从 (fromX, fromY) 移到 (toX, toY)
 */
internal fun applyLayoutAnimationAlt(
    params: WindowManager.LayoutParams,
    fromX: Int,
    fromY: Int,
    toX: Int,
    toY: Int,
    service: DanmakuService,
    animator: ValueAnimator
) {
    // Example: from y 0 to 870 at fraction 0.5 gives 435. rootView is the compact window's root in
    // Harmony mode, so both kinds of danmaku window move through this.
    val fraction = animator.animatedValue as Float
    params.x = fromX + ((toX - fromX) * fraction).toInt()
    params.y = fromY + ((toY - fromY) * fraction).toInt()
    val rootView = service.rootView ?: return
    try {
        service.windowManager.updateViewLayout(rootView, params)
    } catch (e: Exception) {
        Log.e(service.TAG, "更新弹幕位置失败", e)
    }
}
