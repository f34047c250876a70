/*
 * Hosts the main screen: a bottom tab bar that swaps four fragments into one container, a locked
 * side drawer that shows the signed-in user's profile, and the first-launch chain of permission
 * dialogs that ends by starting DanmakuService in the foreground. onCreate registers every
 * activity-result launcher before anything uses them. It then schedules the usage-access check at
 * 2 s and the overlay and screen-capture flow 1 s after that. The overlay result leads into
 * checkAndRequestScreenCapturePermission, and the screen-capture result hands its resultCode and
 * data to the service. The flag permissions_shown_once in the perm_prefs preferences stops these
 * dialogs after the first launch, and a receiver that only this app can reach lets other
 * components ask this activity to request microphone access.
 */
package com.example.danmaku.app.ui.main

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.LoggedInUser
import com.example.danmaku.app.service.DanmakuService
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.danmaku.DanmakuSettingsFragment
import com.example.danmaku.app.ui.guide.GuideOverlay
import com.example.danmaku.app.ui.home.HomeFragment
import com.example.danmaku.app.ui.profile.ProfileFragment
import com.example.danmaku.app.ui.square.CharacterSquareFragment
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.GuideManager
import com.example.danmaku.app.utils.ImageLoader
import com.example.danmaku.app.utils.MediaProjectionSingleton
import com.example.danmaku.app.utils.PermissionHelper
import com.example.danmaku.app.utils.PermissionUtils
import com.example.danmaku.app.viewModel.UserViewModel
import com.example.danmaku.app.viewModel.UserViewModelFactory
import com.example.danmaku.databinding.ActivityMainBinding
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Launcher callbacks, Handler posts on the main looper and LiveData observers all run on the main
 * thread, so the mutable fields below are only touched from that thread.
 */
class MainActivity : BaseActivity() {

    private lateinit var binding: ActivityMainBinding

    // 悬浮窗权限启动器
    private lateinit var overlayPermissionLauncher: ActivityResultLauncher<Intent>

    private var isDanmakuRunning = false
    private var screenCaptureIntent: Intent? = null

    // 屏幕捕获权限启动器
    private lateinit var screenCaptureLauncher: ActivityResultLauncher<Intent>


    // 手势监听器相关变量
    private var gestureStartX = 0f
    private var gestureStartY = 0f
    /**
     * Shared by onBackPressed and the left-swipe gesture, so a back press followed by a swipe
     * within 2 s also counts as the confirming second action.
     */
    private var lastSwipeExitTime = 0L


    // 音频权限申请
    private lateinit var audioPermissionLauncher: ActivityResultLauncher<Array<String>>
    /**
     * Assigned and registered in initAudioPermissionReceiver, and unregistered in onDestroy.
     */
    private lateinit var audioPermissionReceiver: BroadcastReceiver

    // 用户信息ViewModel
    private lateinit var userViewModel: UserViewModel
    private var currentUser: LoggedInUser? = null

    // TabManager
    private lateinit var tabManager: TabManager

    // 华为机型悬浮窗模式
    private var forceHarmonyMode: Boolean = false

    companion object {
        /**
         * When this extra is true on a launch or new intent, a fresh screen-capture grant is
         * requested at once, without the explanatory dialog.
         */
        const val EXTRA_FORCE_SCREEN_CAPTURE = "force_screen_capture"
        private const val TAG = "MainActivity"
    }

    private var isActivityStable = false

    // 补充引导系统成员变量
    private var guideOverlay: GuideOverlay? = null

    private fun handleScreenCaptureIntent(intent: Intent?) {
        // A null intent or a missing extra never equals true, so nothing is requested in those
        // cases.
        if (intent?.getBooleanExtra(EXTRA_FORCE_SCREEN_CAPTURE, false) == true) {
            Log.d(TAG, "收到强制重新申请屏幕捕获权限请求")
            // 直接请求新权限
            PermissionUtils.requestScreenCapturePermission(this, screenCaptureLauncher)
        }
    }

    /**
     * Runs when an existing instance receives a new intent. It handles the same two extras as
     * onCreate, but it opens the settings tab immediately because the views already exist.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleScreenCaptureIntent(intent)
        Log.d(TAG, "onNewIntent 被调用，说明 MainActivity 已存在，复用现有实例")

        // 检查是否需要显示弹幕设置
        if (intent.getBooleanExtra("show_danmaku_settings", false)) {
            Log.d(TAG, "接收到显示弹幕设置的请求")
            // The guard covers an instance whose onCreate returned early, before setupBottomTabs
            // assigned tabManager.
            if (::tabManager.isInitialized) {
                tabManager.selectTab(TabManager.TabType.SETTING)
                showFragment(DanmakuSettingsFragment.newInstance())
            }
        }
    }

    /**
     * Opts out of the root navigation-bar inset, because setupBottomTabs pads the bottom tab bar
     * for the system bars itself.
     */
    override fun shouldApplyNavigationBarInsetToRoot(): Boolean = false
    /**
     * The order of steps matters. The layout is inflated first, the tab bar and drawer are bound
     * next, and all three registerForActivityResult calls happen here, because launchers must be
     * registered before the activity reaches STARTED. Permission prompts are only posted with
     * delays, so they appear after the first frame.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        
        // 设置状态栏
        setupStatusBar()
        
        // 初始化UI
        try {
            // If inflation fails, the method returns at once, so none of the launchers, observers,
            // tabs or receiver below exist for that instance. onNewIntent and onResume check
            // tabManager.isInitialized for this reason.
            binding = ActivityMainBinding.inflate(layoutInflater)
            setContentView(binding.root)
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "UI初始化失败", e)
            return
        }

        // 初始化ViewModel和获取用户信息
        val userRepository = UserInfoRepositorySingleton.getInstance(applicationContext)
        val factory = UserViewModelFactory(userRepository)
        // ViewModelProvider keeps the same UserViewModel across configuration changes, and the
        // factory injects the shared repository.
        userViewModel = ViewModelProvider(this, factory)[UserViewModel::class.java]

        // 获取当前用户信息
        currentUser = userViewModel.currentUser.value


        // 初始化底部标签
        setupBottomTabs()

        // ====== 侧滑栏数据绑定 ======
        val drawerLayout = findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawer_layout)
        // The drawer is locked closed on the next line, so it can only be opened from code;
        // swiping from the edge does nothing.
        val sideDrawer = findViewById<View>(R.id.side_drawer)
        // 禁用侧滑栏手势
        drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // All three drawer views are nullable lookups, so a layout without them simply skips the
        // corresponding updates.
        val avatar = sideDrawer?.findViewById<ImageView>(R.id.iv_avatar)
        val username = sideDrawer?.findViewById<TextView>(R.id.tv_username)
        val membershipExpiry = sideDrawer?.findViewById<TextView>(R.id.tv_member_expiry)

        // The display name is shown immediately on each emission, before any network data arrives.
        // The fetched nickname, avatar and expiry text then overwrite it.
        userViewModel.currentUser.observe(this) { user ->
            try {
                currentUser = user
                username?.text = user?.displayName ?: ""
                val token = user?.token
                // Without a token, only the display name is shown and no repository calls are
                // made.
                if (token.isNullOrBlank()) return@observe

                val repo = UserInfoRepositorySingleton
                    .getInstance(applicationContext)

                // 统一在一个协程中拉取并更新，异常被捕获
                lifecycleScope.launch {
                    // lifecycleScope cancels this work when the activity is destroyed. Each
                    // currentUser emission starts a new coroutine that runs the two repository
                    // calls one after the other, and a Throwable from either call skips every
                    // remaining update in that pass.
                    try {
                        val profile = repo.getUserInfoFromApi(token)
                        val member = repo.fetchUserInfoApi(token)

                        // The nickname is preferred over displayName. The avatar is reloaded only
                        // for a non-blank icon URL, and R.drawable.avater is passed along to
                        // ImageLoader.
                        profile?.let { p ->
                            username?.text = p.nickname ?: user?.displayName ?: ""
                            p.icon?.takeIf { it.isNotBlank() }?.let { url ->
                                avatar?.let { iv ->
                                    ImageLoader.loadImage(
                                        this@MainActivity,
                                        url,
                                        iv,
                                        R.drawable.avater
                                    )
                                }
                            }
                        }

                        member?.let { m ->
                            val expireText = formatCotaExpire(m.cotaExpireTime)
                            // An empty string from formatCotaExpire leaves whatever expiry text
                            // the view already shows.
                            if (expireText.isNotEmpty()) {
                                membershipExpiry?.text = expireText
                            }
                        }
                    } catch (t: Throwable) {
                        Log.e(TAG, "更新侧边栏用户信息失败", t)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "侧边栏观察者异常", e)
            }
        }

        // ====== 侧滑栏设置按钮 ======
        sideDrawer?.findViewById<LinearLayout>(R.id.ll_settings)?.setOnClickListener {
            // Closes the drawer before opening SettingsActivity, so the drawer is shut when the
            // user comes back.
            drawerLayout?.closeDrawer(GravityCompat.START)
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // 初始化MediaProjection单例
        val mediaProjectionSingleton = MediaProjectionSingleton.getInstance()
        // Receives the application context rather than this activity, because the singleton
        // outlives any one activity instance.
        mediaProjectionSingleton.init(applicationContext)

        // 初始化悬浮窗权限启动器
        overlayPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // Only a confirmed grant moves on to the screen-capture step; a denial ends the chain
            // with a toast.
            if (PermissionUtils.hasOverlayPermission(this)) {
                // 悬浮窗权限已授予，继续申请屏幕捕获权限
                checkAndRequestScreenCapturePermission()
            } else {
                // 悬浮窗权限被拒绝
                Toast.makeText(this, "需要悬浮窗权限才能使用弹幕功能", Toast.LENGTH_SHORT).show()
            }
        }

        // 初始化屏幕捕获启动器
        screenCaptureLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val resultCode = result.resultCode
            val data = result.data
            // RESULT_OK with data and any other non-cancel code with data start the service the
            // same way. RESULT_CANCELED never starts it. Missing data, or an exception while
            // starting, opens the retry dialog instead.
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // 屏幕捕获权限已授予
                    if (data != null) {
                        // 启动弹幕服务
                        val serviceIntent = Intent(this, DanmakuService::class.java).apply {
                            // The service receives the raw resultCode and data to build its own
                            // projection, together with the force_harmony_mode flag.
                            putExtra("resultCode", resultCode)
                            putExtra("data", data)
                            putExtra("force_harmony_mode", forceHarmonyMode)
                        }

                        // ContextCompat chooses startForegroundService or startService depending
                        // on the API level. A service started with startForegroundService must
                        // call startForeground shortly after it starts.
                        ContextCompat.startForegroundService(this, serviceIntent)
                        isDanmakuRunning = true
                        updateUIState(true)
                    } else {
                        // 如果没有获取到数据，提示用户
                        showPermissionErrorDialog("权限数据异常，请重新申请权限")
                        isDanmakuRunning = false
                        updateUIState(false)
                    }
                }

                Activity.RESULT_CANCELED -> {
                    // 用户取消了权限请求
                    Toast.makeText(this, "您取消了屏幕录制权限申请，弹幕功能无法使用", Toast.LENGTH_LONG).show()
                    isDanmakuRunning = false
                    updateUIState(false)
                }

                else -> {
                    // 即使resultCode不是RESULT_OK，只要有data就处理
                    try {
                        if (data != null) {
                            // 启动弹幕服务
                            val serviceIntent = Intent(this, DanmakuService::class.java).apply {
                                putExtra("resultCode", resultCode)
                                putExtra("data", data)
                                putExtra("force_harmony_mode", forceHarmonyMode)
                            }


                            ContextCompat.startForegroundService(this, serviceIntent)
                            isDanmakuRunning = true
                            updateUIState(true)
                        } else {
                            // 如果没有获取到数据，提示用户
                            showPermissionErrorDialog("权限申请失败，请确保选择了正确的应用")
                            isDanmakuRunning = false
                            updateUIState(false)
                        }
                    } catch (e: Exception) {
                        showPermissionErrorDialog("权限申请失败，请重新申请权限")
                        isDanmakuRunning = false
                        updateUIState(false)
                    }
                }
            }
        }

        // 处理来自服务的重新申请权限请求
        handleScreenCaptureIntent(intent)

        // 初始化音频权限申请启动器
        audioPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            if (permissions.values.any { !it }) { // 检查是否有任何权限被拒绝
                // Any false entry counts as a denial. INTERNET and ACCESS_NETWORK_STATE are
                // install-time permissions, so in practice the outcome depends on RECORD_AUDIO.
                Log.w(TAG, "❌ 音频权限被拒绝")
                Toast.makeText(this, "语音功能需要麦克风权限，可在设置中手动开启", Toast.LENGTH_LONG).show()
            } else {
                Log.d(TAG, "✅ 音频权限已授予")
                Toast.makeText(this, "语音功能已启用", Toast.LENGTH_SHORT).show()
                // 通知DanmakuService重新初始化ASR
                val intent = Intent("ACTION_REINIT_ASR")
                // setPackage limits delivery of this reinitialisation broadcast to receivers
                // inside this app.
                intent.setPackage(packageName)
                sendBroadcast(intent)
                Log.d(TAG, "已发送ASR重新初始化广播")

            }
        }
        
        // 延迟检查UsageStats权限，避免权限申请轰炸
        Handler(Looper.getMainLooper()).postDelayed({
            // At 2 s the usage-access check runs, and 1 s later autoStartDanmakuService runs. On a
            // first launch the usage-access dialog still sees permissions_shown_once as false,
            // because autoStartDanmakuService only sets it afterwards; on later launches both
            // return early. Each delayed block re-checks isFinishing and isDestroyed because the
            // activity may be gone by then.
            if (isFinishing || isDestroyed) return@postDelayed
            // 先检查UsageStats权限
            checkAndRequestUsageStatsPermission()
            // 然后检查其他权限
            Handler(Looper.getMainLooper()).postDelayed({
                if (isFinishing || isDestroyed) return@postDelayed
                autoStartDanmakuService()
            }, 1000)
        }, 2000)
        
        // 初始化音频权限广播接收器
        initAudioPermissionReceiver()

// 检查是否有来自设置页面的弹幕设置请求
if (intent?.getBooleanExtra("show_danmaku_settings", false) == true) {
    // Handles the same request as onNewIntent. setupBottomTabs has already placed HomeFragment by
    // then, so the settings fragment replaces it.
    Log.d(TAG, "onCreate: 接收到显示弹幕设置的请求")
    Handler(Looper.getMainLooper()).postDelayed({
        if (isFinishing || isDestroyed) return@postDelayed
        if (::tabManager.isInitialized) {
            tabManager.selectTab(TabManager.TabType.SETTING)
            showFragment(DanmakuSettingsFragment.newInstance())
        }
    }, 500) // 延迟500ms确保tabManager已初始化完成
}
}


    /**
     * Re-highlights the tab that matches whatever fragment is in the container, for example after
     * returning from SettingsActivity. An empty container gets a new HomeFragment, and any other
     * fragment type leaves the tabs unchanged.
     */
    override fun onResume() {
        super.onResume()
        isActivityStable = true
        // Runs on every resume, but the overlay is only ever created once per instance.
        checkAndShowGuide()
        
        // 页面到前台时，同步选中的TAB状态
        if (::tabManager.isInitialized) {
            val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            when (fragment) {
                is HomeFragment -> {
                    tabManager.selectTab(TabManager.TabType.HOME)
                }
                is CharacterSquareFragment -> {
                    tabManager.selectTab(TabManager.TabType.SQUARE)
                }
                is DanmakuSettingsFragment -> {
                    tabManager.selectTab(TabManager.TabType.SETTING)
                }
                is ProfileFragment -> {
                    tabManager.selectTab(TabManager.TabType.MINE)
                }
                else -> {
                    // 默认选中首页
                    if (fragment == null) {
                        tabManager.selectTab(TabManager.TabType.HOME)
                        showFragment(HomeFragment.newInstance())
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        isActivityStable = false
    }

    /**
     * Asks GuideManager whether to show the guide, then builds the overlay 500 ms later. Each
     * completed step is saved through GuideManager, and the null check keeps repeated resumes from
     * stacking overlays.
     */
    private fun checkAndShowGuide() {
        if (GuideManager.shouldShowGuide(this)) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (isFinishing || isDestroyed) return@postDelayed
                if (guideOverlay == null) {
                    guideOverlay = GuideOverlay(this)
                    guideOverlay?.setOnStepCompleteListener { step ->
                        GuideManager.saveCurrentStep(this, step)
                    }
                    guideOverlay?.show()
                }
            }, 500)
        }
    }


    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A second press within 2000 ms of the previous one opens the launcher home screen through
        // ACTION_MAIN with CATEGORY_HOME; this activity is not finished. Presses at t=0 and t=1500
        // leave the app. With presses at t=0 and t=2500, the second press only shows the toast
        // again and restarts the window.
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastSwipeExitTime < 2000) {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else {
            FixedToast.showShortPink(this, "再按一次退出")
            lastSwipeExitTime = currentTime
        }
    }

    /**
     * Only touches that no child view consumed reach this method.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                gestureStartX = event.x
                gestureStartY = event.y
            }

            MotionEvent.ACTION_UP -> {
                val deltaX = event.x - gestureStartX
                val deltaY = event.y - gestureStartY
                val absDeltaX = Math.abs(deltaX)
                val absDeltaY = Math.abs(deltaY)
                
                // A swipe counts when it travels more than 100 px to the left and its horizontal
                // travel is more than twice its vertical travel. For a touch down at (500,300) and
                // up at (350,340), deltaX is -150 and absDeltaY is 40; since 150 > 80, it counts
                // and follows the same two-step rule as onBackPressed.
                if (deltaX < -100 && absDeltaX > absDeltaY * 2) {
                    val currentTime = System.currentTimeMillis()
                    if (currentTime - lastSwipeExitTime < 2000) {
                        val intent = Intent(Intent.ACTION_MAIN)
                        intent.addCategory(Intent.CATEGORY_HOME)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    } else {
                        FixedToast.showShortPink(this, "再按一次退出")
                        lastSwipeExitTime = currentTime
                    }
                    // A qualifying swipe is consumed whether or not it exits, so the superclass
                    // never sees it.
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

    private fun initAudioPermissionReceiver() {
        // Listens only for ACTION_REQUEST_AUDIO_PERMISSION and starts the runtime permission
        // request through audioPermissionLauncher.
        audioPermissionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d(TAG, "广播接收器收到广播: ${intent?.action}")
                when (intent?.action) {
                    "ACTION_REQUEST_AUDIO_PERMISSION" -> {
                        Log.d(TAG, "收到申请音频权限广播，开始申请权限")
                        requestAudioPermission()
                    }
                }
            }
        }

        try {
            val filter = IntentFilter().apply {
                addAction("ACTION_REQUEST_AUDIO_PERMISSION")
            }
            // Context.RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU) on, and with it only
            // broadcasts from this app reach the receiver; older versions use the two-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(audioPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(audioPermissionReceiver, filter)
            }
            Log.d(TAG, "音频权限广播接收器已注册")
        } catch (e: Exception) {
            Log.e(TAG, "广播接收器注册失败", e)
        }
    }

    private fun requestAudioPermission() {
        Log.d(TAG, "requestAudioPermission() 被调用")

        // When the permission is already held, no system prompt is shown and no ASR reinit
        // broadcast is sent; only the toast appears.
        if (!PermissionHelper.hasAudioPermission(this)) {
            Log.d(TAG, "音频权限未授予，开始申请权限")
            val permissions = arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE
            )
            Log.d(TAG, "启动权限申请: ${permissions.joinToString()}")
            audioPermissionLauncher.launch(permissions)
        } else {
            Log.d(TAG, "音频权限已授予")
            Toast.makeText(this, "语音功能已启用", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * This is the first-launch entry into the danmaku permission chain. Without the overlay
     * permission it shows an explanation and then asks for the overlay permission. With it already
     * granted, it goes straight to the screen-capture check.
     */
    private fun autoStartDanmakuService() {

        // 读取权限申请状态
        val prefs = getSharedPreferences("perm_prefs", MODE_PRIVATE)
        // The flag is written before any dialog appears, so declining, or leaving the app while
        // the dialog is open, still counts as shown and the chain never starts automatically
        // again.
        val alreadyShown = prefs.getBoolean("permissions_shown_once", false)
        
        // 如果已经申请过权限，不再自动弹出
        if (alreadyShown) {
            Log.d(TAG, "权限已申请过，不再自动弹出，用户可通过设置手动申请")
            return
        }
        
        // 标记权限申请已显示
        prefs.edit().putBoolean("permissions_shown_once", true).apply()
        

        // 检查悬浮窗权限
        if (!PermissionUtils.hasOverlayPermission(this)) {
            // 根据不同设备显示不同的权限说明
            val isSpecialDevice = Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true) || 
                                 Build.MANUFACTURER.equals("HONOR", ignoreCase = true) ||
                                 Build.MANUFACTURER.equals("PTAC", ignoreCase = true) ||
                                 Build.BRAND.equals("HUAWEI", ignoreCase = true) || 
                                 Build.BRAND.equals("HONOR", ignoreCase = true) ||
                                 Build.BRAND.equals("Hinova", ignoreCase = true) ||
                                 Build.MODEL.contains("Nova", ignoreCase = true) ||
                                 Build.MODEL.contains("MIZ-BD00", ignoreCase = true)
            
            // The extra paragraph is added only when the manufacturer, brand or model matches one
            // of the strings listed above; every other device gets just the closing note.
            val message =
                "为提供以下功能，需要悬浮窗权限：\n\n1. 展示悬浮菜单与弹幕控制按钮；\n2. 在其它应用上层展示角色视频与弹幕；\n3. 便捷操作：快速开关弹幕/语音等功能。\n\n权限仅用于上述显示与控制，不会采集未必要的信息。" +
                        if (isSpecialDevice) {
                            "\n\n⚠️ 华为/荣耀设备特别提示：\n" +
                            "• 请在系统设置中确保开启\"在其他应用上层显示\"权限\n" +
                            "• 建议同时开启\"自启动\"和\"后台运行\"权限\n" +
                            "• 关闭\"电池优化\"以确保弹幕功能正常\n\n" +
                            "💡 这是首次登录的一次性权限申请，之后可在设置中管理。"
                        } else {
                            "\n\n💡 这是首次登录的一次性权限申请，之后可在设置中管理。"
                        }

            // The dialog cannot be cancelled, so the user must pick a button. Agreeing opens the
            // overlay settings through overlayPermissionLauncher, whose callback continues the
            // chain.
            AlertDialog.Builder(this)
                .setTitle("悬浮窗权限申请说明")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("同意并继续") { _, _ ->
                    Toast.makeText(this, "正在申请悬浮窗权限以启用弹幕功能...", Toast.LENGTH_SHORT).show()
                    PermissionUtils.requestOverlayPermission(this, overlayPermissionLauncher)
                }
                .setNegativeButton("暂不授权") { _, _ ->
                    Log.d(TAG, "用户选择暂不授权悬浮窗权限")
                }
                .show()
        } else {
            // 悬浮窗权限已有，检查屏幕捕获权限
            checkAndRequestScreenCapturePermission()
        }
    }
    
    /**
     * Reads the same permissions_shown_once flag as autoStartDanmakuService but never writes it.
     * Nothing here observes the result of the settings screen that PermissionHelper opens.
     */
    private fun checkAndRequestUsageStatsPermission() {
        // 检查是否已经显示过权限申请
        val prefs = getSharedPreferences("perm_prefs", MODE_PRIVATE)
        val alreadyShown = prefs.getBoolean("permissions_shown_once", false)
        
        if (!PermissionHelper.hasUsageStatsPermission(this)) {
            // 如果已经申请过权限，不再自动弹出
            if (alreadyShown) {
                Log.d(TAG, "权限已申请过，不再自动弹出UsageStats权限")
                return
            }
            
            Log.d(TAG, "首次登录，申请UsageStats权限")
            
            val message =
                "为提供自动识别当前前台应用/游戏并自动匹配弹幕内容的功能，需要访问应用使用情况权限（Usage Access）。\n\n" +
                        "用途：\n" +
                        "- 自动识别当前游戏，自动切换弹幕源与提示内容；\n" +
                        "- 优化体验，减少手动选择。\n\n" +
                        "💡 这是首次登录的一次性权限申请，之后可在设置中管理。"

            android.app.AlertDialog.Builder(this)
                .setTitle("应用使用情况访问权限申请说明")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("去设置") { _, _ ->
                    PermissionHelper.requestUsageStatsPermission(this)
                }
                .setNegativeButton("暂不授权") { _, _ ->
                    Log.d(TAG, "用户选择暂不授权UsageStats权限")
                }
                .show()
        } else {
            Log.d(TAG, "UsageStats权限已授予")
        }
    }

    /**
     * Reached from autoStartDanmakuService and from the overlay result. For the matched
     * manufacturer and brand strings, any stored projection is cleared first, so the check below
     * always falls through to the dialog and a fresh grant is requested every time. On all other
     * devices, a valid stored projection is reused without asking again.
     */
    private fun checkAndRequestScreenCapturePermission() {
        // 读取屏幕拒绝标记
        val prefs = getSharedPreferences("perm_prefs", MODE_PRIVATE)
        val deniedScreen = prefs.getBoolean("screen_denied", false)
        
        // 检测小米/HyperOS系统，强制重新申请权限
        val isXiaomi =
            Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true) || Build.BRAND.equals(
                "Xiaomi",
                ignoreCase = true
            ) ||
                    Build.BRAND.equals("Redmi", ignoreCase = true)

        if (isXiaomi) {
            Log.d(TAG, "检测到小米/HyperOS系统，强制重新申请权限避免复用卡死")
            // 清除现有权限
            MediaProjectionSingleton.getInstance().setMediaProjection(null)
        }

        if (!isXiaomi && MediaProjectionSingleton.getInstance().hasValidPermission()) {
            // 有有效的MediaProjection实例，直接启动服务
            startExistingDanmakuService()
        } else {
            // 首次启动流程（autoStartDanmakuService）已先设置一次性开关，这里不再检查它
            // 需要申请权限 - 显示权限说明对话框
                AlertDialog.Builder(this)
                .setTitle("屏幕捕获权限申请说明")
                .setMessage(
                    "为提供屏幕弹幕叠加、OCR识别与录屏推理等功能，需要系统屏幕捕获授权（MediaProjection）。\n\n" +
                        "用途：\n" +
                        "- 获取屏幕图像用于识别与叠加显示；\n" +
                        "- 不会采集与上述功能无关的内容；\n" +
                        "- 仅在功能使用时获取，您可随时停止。"
                            + (if (isXiaomi) "\n\n⚠️ 检测到HyperOS系统，为确保稳定性每次都会重新申请权限。" else "\n\n💡 这是首次登录的一次性权限申请，之后可在设置中管理。")
                )
                .                    setCancelable(false)
                .setPositiveButton("同意并继续") { _, _ ->
                    Toast.makeText(this, "正在申请屏幕捕获权限以启用弹幕功能...", Toast.LENGTH_SHORT).show()
                    // The answer from the system consent screen arrives in the
                    // screenCaptureLauncher callback registered in onCreate.
                    PermissionUtils.requestScreenCapturePermission(this, screenCaptureLauncher)
                }
                .setNegativeButton("暂不授权") { _, _ ->
                    Log.d(TAG, "用户选择暂不授权屏幕捕获权限")
                }
                .show()
        }
    }

    /**
     * 启动已有MediaProjection权限的弹幕服务
     */
    private fun startExistingDanmakuService() {
        // Starts the service after 1500 ms with use_existing_permission instead of resultCode and
        // data, so the service has to use the projection MediaProjectionSingleton already holds.
        // The outer try only covers posting the runnable. The inner catch handles failures of the
        // delayed start and drops the stored projection, so the next check asks for a new grant.
        try {
            // 添加延迟，确保MIUI系统资源释放完成
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    Log.d(TAG, "延迟启动服务，确保MIUI资源释放完成")

                    // 使用原有的MediaProjection权限启动服务
                    val serviceIntent = Intent(this, DanmakuService::class.java).apply {
                        // 不传递resultCode和data，因为我们要使用现有的MediaProjection
                        putExtra("use_existing_permission", true)
                        putExtra("force_harmony_mode", forceHarmonyMode)
                    }

                    ContextCompat.startForegroundService(this, serviceIntent)
                    isDanmakuRunning = true
                    updateUIState(true)

                } catch (e: Exception) {
                    Log.e("DanmakuDebug", "延迟启动服务失败", e)
                    Toast.makeText(this, "启动弹幕服务失败，请重新申请权限", Toast.LENGTH_LONG).show()

                    // 清除可能损坏的MediaProjection实例
                    MediaProjectionSingleton.getInstance().setMediaProjection(null)
                }
            }, 1500) // 延迟1.5秒
        } catch (e: Exception) {
            Log.e("DanmakuDebug", "Error preparing to start existing danmaku service", e)
            Toast.makeText(this, "准备启动服务失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 启动弹幕服务
     */
    private fun startDanmakuService() {
        try {
            // 检查MediaProjection是否为null
            if (MediaProjectionSingleton.getInstance().getMediaProjection() == null) {
                Log.e("DanmakuDebug", "MediaProjection is null, requesting permission")
                // 权限不可用，需要重新申请
                PermissionUtils.requestScreenCapturePermission(this, screenCaptureLauncher)
                return
            }

            // 使用已有的屏幕捕获权限启动服务
            val serviceIntent = Intent(this, DanmakuService::class.java).apply {
                // 不传递resultCode和data，因为我们要使用现有的MediaProjection
                putExtra("use_existing_permission", true)
                putExtra("force_harmony_mode", forceHarmonyMode)
            }
            ContextCompat.startForegroundService(this, serviceIntent)
            isDanmakuRunning = true
            updateUIState(true)
        } catch (e: Exception) {
            Log.e("DanmakuDebug", "Error starting danmaku", e)
            Toast.makeText(this, "启动弹幕服务失败", Toast.LENGTH_SHORT).show()
            isDanmakuRunning = false
            updateUIState(false)
        }
    }

    private fun stopDanmaku() {
        try {
            val serviceIntent = Intent(this, DanmakuService::class.java)
            stopService(serviceIntent)
            isDanmakuRunning = false
            updateUIState(false)
        } catch (e: Exception) {
            Log.e("DanmakuDebug", "Error stopping danmaku", e)
            Toast.makeText(this, "停止弹幕服务失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 更新UI状态
     */
    private fun updateUIState(isRunning: Boolean) {
        // Only shows a short toast naming the new state; no views are changed.
        FixedToast.showShort(this,"弹幕${if (isRunning) "开始了" else "停止了"}")
    }

    // 将会员到期时间格式化为本地显示文本，解析失败返回空串
    fun formatCotaExpire(expire: String?): String {
        // The input pattern expects an English day name, day, month name, year, time and zone, and
        // Locale.US keeps those names parseable on any device. The output uses the device locale
        // and default time zone as yyyy-MM-dd HH:mm after the label. Null, blank or unparseable
        // input yields an empty string.
        if (expire.isNullOrBlank()) return ""
        return try {
            // SimpleDateFormat is not thread-safe, so fresh instances are created on every call
            // rather than shared.
            val inFmt = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
            val d = inFmt.parse(expire) ?: return ""
            val outFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            "会员期限：${outFmt.format(d)}"
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 显示权限错误对话框
     */
    private fun showPermissionErrorDialog(message: String) {
        // Confirming relaunches the screen-capture request through the same launcher, so its
        // result goes through the same callback again; cancelling only closes the dialog.
        android.app.AlertDialog.Builder(this)
            .setTitle("权限申请失败")
            .setMessage(message)
            .setPositiveButton("确定") { _, _ ->
                // 重新申请权限
                PermissionUtils.requestScreenCapturePermission(this, screenCaptureLauncher)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * unregisterReceiver throws if the receiver was never registered, or the lateinit access fails
     * after an early return from onCreate; the catch absorbs both. releaseMediaProjection is
     * called on every destroy, including recreation after a configuration change, and runs before
     * super.onDestroy.
     */
    override fun onDestroy() {
        // 消除补充引导
        guideOverlay?.hide()
        guideOverlay = null
        
        // 注销广播接收器
        try {
            unregisterReceiver(audioPermissionReceiver)
        } catch (e: Exception) {
            Log.e(TAG, "注销广播接收器失败", e)
        }

        // 释放MediaProjection单例资源
        MediaProjectionSingleton.getInstance().releaseMediaProjection()
        super.onDestroy()
    }

    /**
     * Binds the four tabs and their icons into TabManager, places the default fragment, and gives
     * the tab bar its own system-bar padding. onResume and onNewIntent both depend on tabManager
     * being assigned here.
     */
    private fun setupBottomTabs() {
        // 获取TAB布局
        val tabHome =
            findViewById<android.widget.LinearLayout>(R.id.tab_home)
        val tabSquare =
            findViewById<android.widget.LinearLayout>(R.id.tab_square)
        val tabSetting =
            findViewById<android.widget.LinearLayout>(R.id.tab_setting)
        val tabMine =
            findViewById<android.widget.LinearLayout>(R.id.tab_mine)

        // 获取图标
        val ivHome = findViewById<android.widget.ImageView>(R.id.iv_home)
        val ivSquare =
            findViewById<android.widget.ImageView>(R.id.iv_square)
        val ivSetting =
            findViewById<android.widget.ImageView>(R.id.iv_setting)
        val ivMine = findViewById<android.widget.ImageView>(R.id.iv_mine)

        // 获取底部导航栏并设置应用系统导航栏insets监听
        val bottomTabBar =
            findViewById<android.widget.LinearLayout>(R.id.bottom_tab_bar)
        // The padding is the system-bar bottom inset plus 20 dp. At density 3.0, offsetPx is 60,
        // so a 48 px navigation bar gives 108 px of bottom padding.
        val offsetPx = (20 * resources.displayMetrics.density).toInt() // 再上移20dp
        ViewCompat.setOnApplyWindowInsetsListener(bottomTabBar) { view, insets ->
            val nav = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            view.setPadding(
                view.paddingLeft,
                view.paddingTop,
                view.paddingRight,
                nav + offsetPx
            )
            insets
        }
        // Requests a fresh inset dispatch so the padding is applied even if insets were delivered
        // before the listener was set.
        ViewCompat.requestApplyInsets(bottomTabBar)
        
        // 使用TabManager管理TAB
        tabManager = TabManager(
            tabHome, tabSquare, tabSetting, tabMine,
            ivHome, ivSquare, ivSetting, ivMine,
            bottomTabBar
        )

        
        // 默认显示首页Fragment
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            // HomeFragment is only added to an empty container. After recreation, the
            // FragmentManager restores the previous fragment, and that fragment is kept.
            showFragment(HomeFragment.newInstance())
        }
        
        // 设置TAB点击事件 - 避免重复创建Fragment实例
        tabHome.setOnClickListener {
            // Each tab always re-selects its highlight, but it only replaces the fragment when a
            // different type is showing, so tapping the active tab keeps that fragment's state.
            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (currentFragment is HomeFragment) {
                // 如果已经在首页，不重复创建Fragment，只切换选中状态
                tabManager.selectTab(TabManager.TabType.HOME)
            } else {
                // 如果不在首页，创建新的Fragment实例
                tabManager.selectTab(TabManager.TabType.HOME)
                showFragment(HomeFragment.newInstance())
            }
        }
        
        tabSquare.setOnClickListener {
            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (currentFragment is CharacterSquareFragment) {
                // 如果已经在角色广场，不重复创建Fragment，但切换选中状态
                tabManager.selectTab(TabManager.TabType.SQUARE)
            } else {
                // 如果不在角色广场，创建新的Fragment实例
                tabManager.selectTab(TabManager.TabType.SQUARE)
                showFragment(CharacterSquareFragment.newInstance())
            }
        }
        
        tabSetting.setOnClickListener {
            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (currentFragment is DanmakuSettingsFragment) {
                // 如果已经在设置页，不重复创建Fragment
                tabManager.selectTab(TabManager.TabType.SETTING)
            } else {
                // 如果不在设置页，创建新的Fragment实例
                tabManager.selectTab(TabManager.TabType.SETTING)
                showFragment(DanmakuSettingsFragment.newInstance())
            }
        }
        
        tabMine.setOnClickListener {
            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (currentFragment is ProfileFragment) {
                // 如果已经在个人信息页，不重复创建Fragment
                tabManager.selectTab(TabManager.TabType.MINE)
            } else {
                // 如果不在个人信息页，创建新的Fragment实例
                tabManager.selectTab(TabManager.TabType.MINE)
                showFragment(ProfileFragment.newInstance())
            }
        }
        

        
        // 显示个人信息 TAB
        tabMine.visibility = View.VISIBLE
    }
    
    /**
     * replace without addToBackStack keeps exactly one fragment in the container, so Back never
     * steps through tabs. commit() throws if it is called after the activity has saved its state.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }
    
    /**
     * 切换到角色广场Fragment
     */
    fun switchToCharacterSquareFragment() {
        // Unlike the tab listeners, this always replaces the content with a new instance, even
        // when a CharacterSquareFragment is already showing; it requires tabManager to be
        // assigned.
        tabManager.selectTab(TabManager.TabType.SQUARE)
        showFragment(CharacterSquareFragment.newInstance())
    }
    
    /**
     * 切换到首页Fragment
     */
    fun switchToHomeFragment() {
        // Always creates a new HomeFragment, even if one is already showing, and requires
        // tabManager to be assigned.
        tabManager.selectTab(TabManager.TabType.HOME)
        showFragment(HomeFragment.newInstance())
    }
    
    private fun updateTabState(iconView: ImageView?, isSelected: Boolean) {
        if (iconView == null) return
        
        // 根据选择状态更新图标
        when (iconView.id) {
            R.id.iv_home -> {
                iconView.setImageResource(R.drawable.main)
                iconView.alpha = if (isSelected) 1.0f else 0.5f
            }

            R.id.iv_square -> {
                iconView.setImageResource(R.drawable.lighting)
                iconView.alpha = if (isSelected) 1.0f else 0.5f
            }

            R.id.iv_setting -> {
                iconView.setImageResource(R.drawable.setting)
                iconView.alpha = if (isSelected) 1.0f else 0.5f
            }

            R.id.iv_mine -> {
                iconView.setImageResource(R.drawable.me)
                iconView.alpha = if (isSelected) 1.0f else 0.5f
            }
        }
    }

}
