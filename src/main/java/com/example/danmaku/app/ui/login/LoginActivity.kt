/*
 * Drives the login screen, which offers password login, phone-plus-SMS-code login, and WeChat and
 * QQ third-party login, and sends all of them into one LoginViewModel whose LiveData results are
 * observed in onCreate. Third-party credentials can arrive by several routes: an SDK listener, a
 * broadcast, the launching intent, or values left in SharedPreferences and picked up in onResume.
 * Each route ends in processWeChatLoginCode or processQQLoginAccessToken, which use an in-progress
 * flag so that only one request runs at a time. After a successful login, the needSetPassword
 * observer either opens the set-password dialog or continues to updateUiWithUser, which checks for
 * a bound phone before choosing the next screen. Binding a phone to a third-party account comes
 * back through bindPhoneForThirdPartyLauncher, and whichever observer or callback ends a flow
 * resets the shared loading view and processing flags.
 */
package com.example.danmaku.app.ui.login

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.example.danmaku.AppLocationApplication
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.service.DanmakuService
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.widgets.PrivacyPolicyDialog
import com.example.danmaku.app.ui.widgets.SetPasswordDialog
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.PrivacyPolicyManager
import com.example.danmaku.app.utils.QQLoginHelper
import com.example.danmaku.app.utils.WeChatLoginHelper
import com.example.danmaku.app.viewModel.LoginViewModel
import com.example.danmaku.app.viewModel.LoginViewModelFactory
import com.example.danmaku.databinding.ActivityLoginBinding
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A single screen hosts every login route. The flags, the loading view and the pending-state
 * fields below are shared by SDK callbacks, broadcast receivers, lifecycle methods and ViewModel
 * observers, so a change to one flow must keep the resets in the others consistent.
 */
@SuppressLint("SetTextI18n")
class LoginActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any observer, click handler or handleWeChatLoginIntent call.
     * Every process*Login path calls into it, so nothing may reach those paths before that
     * assignment.
     */
    private lateinit var loginViewModel: LoginViewModel
    /**
     * Holds the running resend countdown so that startCountDown can cancel it before starting
     * another and onDestroy can cancel it.
     */
    private var countDownTimer: CountDownTimer? = null
    private var binding: ActivityLoginBinding? = null
    /**
     * Lateinit and set in onCreate, which must happen before checkAndShowPrivacyPolicy reads it at
     * the end of onCreate.
     */
    private lateinit var privacyPolicyManager: PrivacyPolicyManager
    private var privacyPolicyDialog: PrivacyPolicyDialog? = null
    private var setPasswordDialog: SetPasswordDialog? = null
    /**
     * The progress view shared by every login route. Any path that makes it VISIBLE relies on a
     * later path setting it to GONE: the loginResult observer, a bind-phone observer, a QQ
     * listener failure, or the onResume timeout.
     */
    private var loading: View? = null

    // 微信登录相关
    private var wxApi: IWXAPI? = null
    /**
     * Kept so onDestroy can unregister the same receiver instance that was registered.
     */
    private var weChatLoginReceiver: BroadcastReceiver? = null
    /**
     * Set by processWeChatLoginCode and cleared when the loginResult or needBindPhoneWechat
     * observer handles the outcome. While it is true, every further code is dropped, not queued.
     */
    private var isProcessingWeChatLogin = false // 防止重复处理登录请求
    /**
     * Read only to give a repeat of the same code its own log line. A repeated code and a
     * different code arriving while busy are both dropped.
     */
    private var lastProcessedCode: String? = null // 记录最后处理的code
    
    // QQ登录相关
    /** 交给 Tencent 处理的 QQ 登录请求码 (10100, 11101) */
    private val qqLoginRequestCodes = setOf(10100, 11101)
    /**
     * Kept so onDestroy can unregister the receiver registered in registerQQLoginReceiver.
     */
    private var qqLoginReceiver: BroadcastReceiver? = null
    /**
     * Besides the loginResult and needBindPhoneQQ observers, the QQ listener's failure callbacks
     * and the onResume timeout also clear it. A stuck true value would block every later QQ login.
     */
    private var isProcessingQQLogin = false // 防止重复处理QQ登录请求
    /**
     * Read only for logging the same-token case in processQQLoginAccessToken.
     */
    private var lastProcessedQQAccessToken: String? = null // 记录最后处理的access_token
    /** 从 QQ 拉起后短时间内若未收到回调，用于恢复“登录未完成”状态 */
    private var qqLoginWaitingResult = false
    /**
     * A single main-looper handler, so onResume and onDestroy can remove the timeout runnable they
     * posted through it.
     */
    private val qqLoginResumeHandler = Handler(Looper.getMainLooper())
    /**
     * The currently posted timeout. It is nulled when it runs, when onDestroy removes it, and
     * replaced when onResume posts a new one.
     */
    private var qqLoginResumeCheckRunnable: Runnable? = null

    /** 与 Application 内同一 Tencent 实例 */
    private fun getQqTencent(): Tencent? = try {
        // Any exception thrown while reading the Application's instance becomes null, so callers
        // need only a null check.
        AppLocationApplication.mTencent
    } catch (e: Exception) {
        null
    }
    
    // 微信登录广播 Action
    companion object {
        /**
         * Serves both as the broadcast filter and as the action checked on the launching or new
         * intent. Either route must carry the code in the wechat_code extra.
         */
        private const val WECHAT_LOGIN_ACTION = "com.example.danmaku.wechat.login.success"
    }

    /** 日志中隐藏敏感值，只输出长度 */
    private fun maskSecret(value: Any?): String =
        if (value == null) "null" else "***(${value.toString().length})"

    /**
     * Receives the BindPhoneActivity result for a third-party account that needs a phone. A result
     * other than RESULT_OK, or a missing pending_type, phone, mobile_code or token extra, ends the
     * callback with no change to the loading view or flags. A pending_type other than wechat or qq
     * is ignored the same way. The launcher is registered as a property initializer because the
     * Activity Result API requires registration before the activity is started.
     */
    private val bindPhoneForThirdPartyLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val data = result.data ?: return@registerForActivityResult
        val pendingType = data.getStringExtra("pending_type") ?: return@registerForActivityResult
        val phone = data.getStringExtra("phone") ?: return@registerForActivityResult
        val code = data.getStringExtra("mobile_code") ?: return@registerForActivityResult
        if (pendingType == "wechat") {
            val wechatToken = data.getStringExtra("wechat_token") ?: return@registerForActivityResult
            // Set before the bind call. When the needSetPassword observer later sees false, it
            // then goes straight to MainActivity instead of running the bound-phone check again.
            completedThirdPartyBindPhone = true
            loading?.visibility = VISIBLE
            loginViewModel.wechatBindPhone(wechatToken, phone, code)
        } else if (pendingType == "qq") {
            val qqToken = data.getStringExtra("qq_token") ?: return@registerForActivityResult
            completedThirdPartyBindPhone = true
            loading?.visibility = VISIBLE
            loginViewModel.qqBindPhone(qqToken, phone, code)
        }
    }
    /**
     * Set only by the launcher callback above, and read and cleared only in the needSetPassword
     * observer, so it stays false for password, SMS and plain third-party logins.
     */
    private var completedThirdPartyBindPhone = false

    // QQ登录回调接口
    private val qqLoginListener = object : IUiListener {
        // The SDK hands back an access token and openid rather than an authorization code. Both
        // are stored on the shared Tencent instance, and the token goes to the backend through
        // processQQLoginAccessToken. Every failure branch, including a thrown exception, resets
        // qqLoginWaitingResult, isProcessingQQLogin and the loading view inside runOnUiThread, so
        // that UI work runs on the main thread whichever thread the SDK calls from.
        override fun onComplete(response: Any?) {
            try {
                // maskSecret logs only the length of the value's string form. For example, a
                // 40-character value is logged as ***(40), and null is logged as null.
                Log.d("LoginActivity", "QQ登录成功，响应: ${maskSecret(response)}")
                
                // Any response that is not a JSONObject is treated as a failed login.
                if (response is JSONObject) {
                    // 返回的是access_token和openid，不是code
                    val accessToken = response.optString("access_token", "")
                    // optString with an empty default turns a missing key into an empty string,
                    // which the check below treats as a failure.
                    val expiresIn = response.optString("expires_in", "")
                    val openId = response.optString("openid", "")
                    
                    // 详细日志打印
                    Log.d("LoginActivity", "========== QQ登录成功，获取到的信息 ==========")
                    Log.d("LoginActivity", "access_token（访问令牌）: ${maskSecret(accessToken)}")
                    Log.d("LoginActivity", "expires_in: $expiresIn")
                    Log.d("LoginActivity", "openid: $openId")
                    Log.d("LoginActivity", "完整响应JSON: ${maskSecret(response)}")
                    Log.d("LoginActivity", "说明：QQ SDK返回的是access_token（访问令牌），不是code（授权码）")
                    Log.d("LoginActivity", "============================================")
                    
                    // 同时打印到System.out
                    println("========== QQ登录成功 ==========")
                    println("access_token（访问令牌）: ${maskSecret(accessToken)}")
                    println("openid: $openId")
                    println("expires_in: $expiresIn")
                    println("=================================")
                    
                    // Both values must be non-empty. For example, a response with a token but no
                    // openid takes the failure branch and never reaches the backend.
                    if (accessToken.isNotEmpty() && openId.isNotEmpty()) {
                        // Cleared before posting so that a pending onResume timeout sees the
                        // callback as received and does not show its retry toast.
                        qqLoginWaitingResult = false
                        // 设置access_token和openid到Tencent实例
                        try {
                            // Errors here are only logged; the backend login below still runs.
                            getQqTencent()?.setAccessToken(accessToken, expiresIn)
                            getQqTencent()?.setOpenId(openId)
                            Log.d("LoginActivity", "已设置AccessToken和OpenId到Tencent实例")
                        } catch (e: Exception) {
                            Log.e("LoginActivity", "设置AccessToken和OpenId失败", e)
                            e.printStackTrace()
                        }
                        
                        // 调用后端登录接口（使用access_token）
                        runOnUiThread {
                            // Posted to the main thread because it touches views and the
                            // processing flags shared with the observers.
                            processQQLoginAccessToken(accessToken, openId)
                        }
                    } else {
                        Log.e("LoginActivity", "QQ登录成功但未获取到access_token或openid")
                        runOnUiThread {
                            qqLoginWaitingResult = false
                            FixedToast.showShort(this@LoginActivity, "QQ登录失败，请重试")
                            loading?.visibility = GONE
                            isProcessingQQLogin = false
                        }
                    }
                } else {
                    Log.e("LoginActivity", "QQ登录响应格式错误: $response")
                    runOnUiThread {
                        qqLoginWaitingResult = false
                        FixedToast.showShort(this@LoginActivity, "QQ登录失败，请重试")
                        loading?.visibility = GONE
                        isProcessingQQLogin = false
                    }
                }
            } catch (e: Exception) {
                Log.e("LoginActivity", "处理QQ登录成功回调异常", e)
                runOnUiThread {
                    qqLoginWaitingResult = false
                    FixedToast.showShort(this@LoginActivity, "QQ登录失败，请重试")
                    loading?.visibility = GONE
                    isProcessingQQLogin = false
                }
            }
        }

        // Ends the pending QQ attempt. Only code -6 gets the diagnostic message with package name
        // and signature digests; any other code shows the SDK's errorMessage.
        override fun onError(uiError: UiError) {
            Log.e("LoginActivity", "QQ登录失败，错误码: ${uiError.errorCode}, 错误信息: ${uiError.errorMessage}, 错误详情: ${uiError.errorDetail}")
            
            val errorMsg = when (uiError.errorCode) {
                -6 -> {
                    // 错误码 -6：应用未获得授权，输出包名和签名信息便于排查
                    val md5 = com.example.danmaku.app.utils.SignatureUtils.getMD5(this@LoginActivity)
                    // A null digest is shown as fallback text instead of failing the error
                    // handling.
                    val sha1 = com.example.danmaku.app.utils.SignatureUtils.getSHA1(this@LoginActivity)
                    Log.e("LoginActivity", "========== QQ登录失败 -6 错误排查 ==========")
                    Log.e("LoginActivity", "当前应用包名: ${packageName}")
                    Log.e("LoginActivity", "当前应用签名MD5 (32字符，QQ开放平台需要): ${md5 ?: "获取失败"}")
                    Log.e("LoginActivity", "当前应用签名SHA1: ${sha1 ?: "获取失败"}")
                    Log.e("LoginActivity", "QQ开放平台配置要求：")
                    Log.e("LoginActivity", "  1. 包名必须完全一致: com.example.danmaku")
                    Log.e("LoginActivity", "  2. 签名MD5 (32字符) 必须完全一致: ${md5 ?: "请查看日志"}")
                    Log.e("LoginActivity", "  3. 应用权限必须已审核通过")
                    Log.e("LoginActivity", "============================================")
                    "QQ登录失败：应用未获得授权\n\n请检查QQ开放平台配置：\n1. 包名：${packageName}\n2. 签名MD5 (32字符)：${md5 ?: "查看日志"}\n3. 权限是否已审核通过\n\n详细日志已输出，请查看Logcat"
                }
                else -> "QQ登录失败: ${uiError.errorMessage}"
            }
            
            // A long toast is used because the -6 message spans several lines.
            runOnUiThread {
                qqLoginWaitingResult = false
                FixedToast.showLong(this@LoginActivity, errorMsg)
                loading?.visibility = GONE
                isProcessingQQLogin = false
            }
        }

        // Cancelling resets exactly the same state as a failure, so the next QQ button press
        // starts clean.
        override fun onCancel() {
            Log.d("LoginActivity", "用户取消QQ登录")
            runOnUiThread {
                qqLoginWaitingResult = false
                FixedToast.showShort(this@LoginActivity, "已取消QQ登录")
                loading?.visibility = GONE
                isProcessingQQLogin = false
            }
        }

        // Warnings are only logged. The waiting flag and the loading view are left as they are.
        override fun onWarning(warningCode: Int) {
            Log.w("LoginActivity", "QQ登录警告，警告码: $warningCode")
        }
    }

    /**
     * Order matters here: window setup and layout come first, then stopping the floating service,
     * SDK setup and receiver registration, then view lookup, ViewModel creation, intent handling,
     * observers, click handlers, and finally the privacy check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Transparent bars, together with the flags below, let the login background draw behind
        // the status and navigation bars.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // API 30 and later use setDecorFitsSystemWindows and WindowInsetsController, where
        // APPEARANCE_LIGHT_STATUS_BARS requests dark status-bar icons. Older versions get the same
        // layout and icon colour from the deprecated systemUiVisibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.decorView.windowInsetsController?.setSystemBarsAppearance(
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                )
        }
        // Must come before every findViewById below, since lookups need the inflated layout.
        setContentView(R.layout.activity_login_new)

        // 登录页背景：group59 全屏
        (findViewById<android.view.ViewGroup>(android.R.id.content))?.setBackgroundResource(R.drawable.group59)
        
        // 停止悬浮弹幕服务
        try {
            // Any exception from stopService is swallowed, so the service's state cannot abort
            // onCreate.
            stopService(Intent(this, DanmakuService::class.java))
        } catch (e: Exception) { }

        // 初始化隐私政策管理器
        privacyPolicyManager = PrivacyPolicyManager(this)
        
        // 初始化微信SDK
        initWeChatSDK()
        // The receiver is registered here, early in onCreate, and unregistered in onDestroy, so a
        // code broadcast reaches this activity for its whole lifetime.
        registerWeChatLoginReceiver()
        
        // 初始化QQ SDK
        initQQSDK()
        // Mirrors the WeChat setup. The QQ receiver is another delivery route for a token that
        // also flows through qqLoginListener.
        registerQQLoginReceiver()
        
        // 获取登录相关控件：输入框 + loading + 登录类型切换 + 密码可见切换
        val usernameEditText = findViewById<EditText>(R.id.et_username)
        val passwordEditText = findViewById<EditText>(R.id.et_password)
        // Stored in the field because callbacks and observers outside onCreate show and hide it.
        loading = findViewById(R.id.pb_loading)

        val tvLoginPassword = findViewById<TextView>(R.id.tv_login_password)
        val tvLoginVerification = findViewById<TextView>(R.id.tv_login_verification)
        val etPhone = findViewById<EditText>(R.id.et_phone)
        val etVerification = findViewById<EditText>(R.id.et_verification)
        
        // 获取UI控件
        val etUsername: EditText? = findViewById(R.id.et_username)
        val etPassword: EditText? = findViewById(R.id.et_password)
        val tvForgetPassword: TextView? = findViewById(R.id.tv_forget_password)
        val btnLogin: Button? = findViewById(R.id.btn_login)
        val btnRegister: Button? = findViewById(R.id.btn_login_register)
        val tvGetVerification: TextView? = findViewById(R.id.tv_get_verification)
        val tvAgreementText: TextView? = findViewById(R.id.tv_agreement_text)
        val cbRememberMe: CheckBox? = findViewById(R.id.cb_remember_me)
        val tvAutoLogin: TextView? = findViewById(R.id.tv_auto_login)
        val ivPasswordToggle: ImageView? = findViewById(R.id.iv_password_toggle)
        val rlVerificationContainer: RelativeLayout? = findViewById(R.id.rl_verification_container)
        val rlPasswordContainer: RelativeLayout? = findViewById(R.id.rl_password_container)
        
        // 密码可见性切换
        var isPasswordVisible = false
        // Swaps the input type between visible and masked text and sets the matching eye icon. The
        // flag lives in this closure, so the password starts masked on every onCreate.
        // setSelection at the text length keeps the cursor at the end after the input type
        // changes.
        ivPasswordToggle?.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                passwordEditText?.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                ivPasswordToggle.setImageResource(R.drawable.eye)
            } else {
                passwordEditText?.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                ivPasswordToggle.setImageResource(R.drawable.eye_not)
            }
            // 光标移到末尾
            passwordEditText?.setSelection(passwordEditText.text.length)
        }
        
        // 登录类型切换：密码登录（默认选中）/ 手机号验证码登录
        var isPasswordLogin = true
        var isPhoneLogin = false
        
        // 初始化记住我状态
        val sharedPrefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
        // The stored AUTO_LOGIN flag both ticks the checkbox and, further down, triggers autoLogin
        // once the ViewModel exists.
        val autoLoginEnabled = sharedPrefs.getBoolean("AUTO_LOGIN", false)
        cbRememberMe?.isChecked = autoLoginEnabled

        // 初始化 ViewModel
        val loginViewModelFactory = LoginViewModelFactory(UserInfoRepositorySingleton.getInstance(applicationContext))
        // Built through the factory with the repository singleton for the application context. It
        // must precede handleWeChatLoginIntent, autoLogin and every observer below, because the
        // lateinit field throws if read earlier.
        loginViewModel = ViewModelProvider(this, loginViewModelFactory).get(LoginViewModel::class.java)

        // 处理微信登录intent
        handleWeChatLoginIntent(intent)

        // 检查自动登录
        if (autoLoginEnabled) {
            // The outcome arrives through loginResult and the other LiveData observed below.
            // LiveData delivers the latest value to an observer attached later, so registering
            // them after this call still sees it.
            loginViewModel.autoLogin()
        }

        // 监听登录表单状态
        loginViewModel.loginFormState.observe(this@LoginActivity, Observer {
            val loginState = it ?: return@Observer

            // The button is enabled on every form-state update. The error resource ids only set or
            // clear error markers on the two fields.
            btnLogin?.isEnabled = true

            if (loginState.usernameError != null) {
                usernameEditText?.error = getString(loginState.usernameError)
            } else {
                usernameEditText?.error = null
            }
            if (loginState.passwordError != null) {
                passwordEditText?.error = getString(loginState.passwordError)
            } else {
                passwordEditText?.error = null
            }
        })

        // 初始化表单状态
        loginViewModel.loginDataChanged(
            usernameEditText?.text.toString(),
            passwordEditText?.text.toString()
        )

        // Handles only the failure side. For every result, successful or not, it hides loading and
        // clears both processing flags, then shows any error. Navigation on success happens in the
        // needSetPassword observer, which reads loginResult.value. An exception thrown while
        // handling the result is caught and reported with a generic toast.
        loginViewModel.loginResult.observe(this@LoginActivity, Observer {
            if (it == null) return@Observer
            try {
                loading?.visibility = GONE
                isProcessingWeChatLogin = false // 重置微信登录处理状态
                isProcessingQQLogin = false // 重置QQ登录处理状态

                if (it.error != null) {
                    // A non-empty errorMessage from the server wins; otherwise the error string
                    // resource is shown.
                    val errorMsg = if (it.errorMessage.isNullOrEmpty()) {
                        getString(it.error!!)
                    } else {
                        it.errorMessage!!
                    }
                    // LiveData calls observers on the main thread, so runOnUiThread runs the toast
                    // immediately.
                    runOnUiThread {
                        FixedToast.showLong(this@LoginActivity, errorMsg)
                    }
                    Log.e("LoginActivity", "登录失败: $errorMsg")
                }
                it.success
            } catch (e: Exception) {
                Log.e("LoginActivity", "处理登录结果异常", e)
                loading?.visibility = GONE
                isProcessingWeChatLogin = false
                isProcessingQQLogin = false
                runOnUiThread {
                    FixedToast.showLong(this@LoginActivity, "登录处理失败，请重试")
                }
            }
        })

        // 设置密码结果观察 - 当设置密码时显示结果
        loginViewModel.setPasswordResult.observe(this@LoginActivity, Observer {
            // On success, the login continues with the user held in loginResult, just as the
            // set-password dialog's dismiss listener continues it. On error, only a toast with the
            // exception message is shown.
            it?.let { result ->
                if (result is Result.Success) {
                    FixedToast.showShort(this@LoginActivity, getString(R.string.password_set_success))
                    // 设置密码成功后继续登录流程
                    val loginResult = loginViewModel.loginResult.value
                    // Nothing happens if loginResult holds no successful user at this point.
                    loginResult?.success?.let { loggedInUser ->
                        setResult(Activity.RESULT_OK)
                        updateUiWithUser(loggedInUser)
                    }
                } else if (result is Result.Error) {
                    FixedToast.showShort(this@LoginActivity, getString(R.string.password_set_failed) + ": ${result.exception.message}")
                }
            }
        })

        // 检查是否需要设置密码 - 首次登录
        loginViewModel.needSetPassword.observe(this@LoginActivity, Observer {
            // The comparison with true treats null as false, so a null value also takes the
            // continue path.
            if (it == true) {
                // 首次登录，提示并弹出设置密码对话框
                FixedToast.showLong(this@LoginActivity, "首次登录，建议设置密码以保护账户安全")
                showSetPasswordDialog()
            } else {
                // 不需要设置密码，继续原有流程
                val loginResult = loginViewModel.loginResult.value
                loginResult?.success?.let { loggedInUser ->
                    setResult(Activity.RESULT_OK)
                    // After a third-party phone bind, the welcome toast is shown here and the
                    // bound-phone check in updateUiWithUser is skipped, since a phone was just
                    // supplied.
                    if (completedThirdPartyBindPhone) {
                        completedThirdPartyBindPhone = false
                        val welcome = getString(R.string.welcome)
                        val displayName = loggedInUser.displayName
                        FixedToast.showLongPink(applicationContext, "$welcome $displayName")
                        navigateToMainActivity()
                    } else {
                        updateUiWithUser(loggedInUser)
                    }
                }
            }
        })

        // Fires when a WeChat login needs a phone bound. The value destructures into the
        // authorization code, the app id and a token that the bind step sends back. An empty token
        // aborts with a toast. The value is cleared on both paths, and loading and the processing
        // flag are reset because the flow continues in BindPhoneActivity.
        loginViewModel.needBindPhoneWechat.observe(this@LoginActivity, Observer {
            if (it == null) return@Observer
            val (code, appId, token) = it
            if (token.isEmpty()) {
                loading?.visibility = GONE
                isProcessingWeChatLogin = false
                FixedToast.showShort(this, "未获取到登录态，请重试微信登录")
                loginViewModel.clearNeedBindPhoneWechat()
                return@Observer
            }
            loginViewModel.clearNeedBindPhoneWechat()
            loading?.visibility = GONE
            isProcessingWeChatLogin = false
            bindPhoneForThirdPartyLauncher.launch(
                Intent(this@LoginActivity, BindPhoneActivity::class.java)
                    .putExtra("pending_type", "wechat")
                    .putExtra("wechat_code", code)
                    .putExtra("wechat_appid", appId)
                    .putExtra("wechat_token", token)
            )
        })

        // The QQ variant carries only the token the bind step needs. As with WeChat, an empty
        // value aborts, and both paths clear the value and the processing flag.
        loginViewModel.needBindPhoneQQ.observe(this@LoginActivity, Observer {
            it ?: return@Observer
            if (it.isEmpty()) {
                loading?.visibility = GONE
                isProcessingQQLogin = false
                FixedToast.showShort(this, "未获取到登录态，请重试QQ登录")
                loginViewModel.clearNeedBindPhoneQQ()
                return@Observer
            }
            loginViewModel.clearNeedBindPhoneQQ()
            loading?.visibility = GONE
            isProcessingQQLogin = false
            bindPhoneForThirdPartyLauncher.launch(
                Intent(this@LoginActivity, BindPhoneActivity::class.java)
                    .putExtra("pending_type", "qq")
                    .putExtra("qq_token", it)
            )
        })

        // 监听用户信息，检查是否需要设置密码
        loginViewModel.currentUserInfo.observe(this@LoginActivity, Observer { userInfo ->
            userInfo?.let {
                // 检查是否需要设置密码（基于用户信息）
                loginViewModel.checkNeedSetPassword(it)
            }
        })

        // 观察发送验证码结果
        loginViewModel.sendVerificationResult.observe(this@LoginActivity, Observer {
            // Success starts the 60-second resend countdown; failure leaves the button enabled for
            // an immediate retry.
            it?.let { success ->
                if (success) {
                    FixedToast.showShort(this@LoginActivity, "验证码已发送~")
                    startCountDown()
                } else {
                    FixedToast.showShort(this@LoginActivity, "验证码发送失败=-=")
                }
            }
        })

        // 手机快捷登录按钮 / 密码登录按钮
        val btnPhoneLogin = findViewById<FrameLayout>(R.id.btn_phone_login)
        val btnPasswordLogin = findViewById<FrameLayout>(R.id.btn_password_login)
        // 跳转到手机快捷登录页面
        btnPhoneLogin?.setOnClickListener {
            // The 200 ms postDelayed starts the phone login screen shortly after the click.
            // LoginActivity is not finished, so Back returns here.
            isPasswordLogin = false
            isPhoneLogin = true
            
            // 延迟跳转
            it.postDelayed({
                val intent = Intent(this, PhoneLoginActivity::class.java)
                startActivity(intent)
            }, 200)
        }
        
        // 跳转到密码登录页面
        btnPasswordLogin?.setOnClickListener {
            isPasswordLogin = true
            isPhoneLogin = false
            
            // 延迟跳转
            it.postDelayed({
                // 跳转到密码登录页面
                val intent = Intent(this, PasswordLoginActivity::class.java)
                startActivity(intent)
            }, 200)
        }

        // 输入框监听
        usernameEditText?.afterTextChanged {
            // Each keystroke in either field re-validates both current values, so the form state
            // always reflects the pair, not just the field that changed.
            loginViewModel.loginDataChanged(
                usernameEditText.text.toString(),
                passwordEditText?.text.toString()
            )
        }

        passwordEditText?.afterTextChanged {
            loginViewModel.loginDataChanged(
                usernameEditText?.text.toString(),
                passwordEditText.text.toString()
            )
        }

        // IME Done on the password field logs in directly with untrimmed text and without showing
        // the loading view. Returning false leaves the event unconsumed, so the keyboard's own
        // Done handling still runs.
        passwordEditText?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                loginViewModel.login(usernameEditText?.text.toString(), passwordEditText.text.toString())
            }
            false
        }

        // The SMS variant calls loginRegister with the phone and the typed code, again untrimmed
        // and without the loading view.
        etVerification?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                loginViewModel.loginRegister(etPhone?.text.toString(), etVerification.text.toString())
            }
            false
        }

        // 记住我复选框监听
        cbRememberMe?.setOnCheckedChangeListener { buttonView, isChecked ->
            loginViewModel.setAutoLogin(isChecked)
        }

        // 登录按钮 - 密码登录（添加隐私政策检查）
        btnLogin?.setOnClickListener {
            // Only emptiness is checked before the request. Surrounding spaces are trimmed first,
            // so a password of only spaces is rejected as empty.
            val username = etUsername?.text.toString().trim()
            val password = etPassword?.text.toString().trim()

            // 简单校验
            if (username.isEmpty()) {
                FixedToast.showShort(this@LoginActivity, "请输入账号")
                return@setOnClickListener
            }
            if (password.isEmpty()) {
                FixedToast.showShort(this@LoginActivity, "请输入密码")
                return@setOnClickListener
            }
            
            // 检查隐私政策状态
            if (PrivacyPolicyManager(this@LoginActivity).isFirstLaunch()) {
                // 首次登录，标记隐私政策已同意
                PrivacyPolicyManager(this@LoginActivity).markPrivacyPolicyAgreed()
                // Together with the line above, a login attempt on first launch counts as
                // accepting the privacy policy.
                PrivacyPolicyManager(this@LoginActivity).markFirstLaunch()
            }

            // 显示加载状态
            loading?.visibility = VISIBLE

            // 调用登录
            loginViewModel.login(username, password)
        }

        // 登录注册按钮（添加隐私政策检查）
        btnRegister?.setOnClickListener {
            // Login-or-register by phone and SMS code, with the same empty checks and first-launch
            // privacy marking as the password button.
            val phone = etPhone?.text.toString().trim()
            val verification = etVerification?.text.toString().trim()

            // 简单校验
            if (phone.isEmpty()) {
                FixedToast.showShort(this@LoginActivity, "请输入手机号")
                return@setOnClickListener
            }
            if (verification.isEmpty()) {
                FixedToast.showShort(this@LoginActivity, "请输入验证码")
                return@setOnClickListener
            }
            
            // 检查隐私政策状态
            if (PrivacyPolicyManager(this@LoginActivity).isFirstLaunch()) {
                // 首次登录，标记隐私政策已同意
                PrivacyPolicyManager(this@LoginActivity).markPrivacyPolicyAgreed()
                PrivacyPolicyManager(this@LoginActivity).markFirstLaunch()
            }

            // 显示加载状态
            loading?.visibility = VISIBLE

            // 调用登录注册接口（登录或注册一体）
            Log.d("LoginActivity", "登录注册: 手机号=$phone, 验证码=${maskSecret(verification)}")
            loginViewModel.loginRegister(phone, verification)
        }

        // 获取验证码按钮
        tvGetVerification?.setOnClickListener {
            // The toast shows the number with +86, but sendVerification receives it as typed. For
            // example, 13800000000 is shown as +8613800000000, while +8613800000000 passes the
            // pattern and is not prefixed again.
            val phone = etPhone?.text.toString().trim()

            // 简单校验手机号
            if (phone.isNotEmpty() && isValidPhoneNumber(phone)) {
                // 提示中显示带+86前缀的手机号
                val fullPhone = if (!phone.startsWith("+86")) "+86$phone" else phone
                FixedToast.showShort(this@LoginActivity, "将发送验证码到: $fullPhone")
                // 调用发送验证码接口
                loginViewModel.sendVerification(phone)
            } else {
                FixedToast.showShort(this@LoginActivity, "请输入有效的手机号码")
            }
        }

        // 忘记密码链接
        tvForgetPassword?.setOnClickListener {
            // 跳转到找回密码第一步页面（输入手机号和验证码）
            val intent = Intent(this@LoginActivity, ForgotPasswordStep1Activity::class.java)
            // The login screen stays underneath, so finishing the reset flow returns here.
            startActivity(intent)
        }

        // 设置用户协议链接
        tvAgreementText?.let { textView ->
            // 创建SpannableString
            val fullText = "登录表示您同意我们的用户协议和隐私设置"
            // Two ClickableSpans turn the phrases into links, and LinkMovementMethod below makes
            // them respond to taps. In this 19-character text, the first phrase spans indices 10
            // to 14 and the second spans 15 to 19, with the end index exclusive.
            val spannableString = SpannableString(fullText)
            
            // 查找"用户协议"和"隐私设置"的位置
            val agreementStart = fullText.indexOf("用户协议")
            // indexOf returns -1 when a phrase is missing, and the >= 0 checks below then skip
            // that span.
            val agreementEnd = agreementStart + "用户协议".length
            val privacyStart = fullText.indexOf("隐私设置")
            val privacyEnd = privacyStart + "隐私设置".length
            
            // 设置用户协议的点击事件
            if (agreementStart >= 0) {
                // SPAN_EXCLUSIVE_EXCLUSIVE stops the span from growing onto text inserted at its
                // edges.
                spannableString.setSpan(object : android.text.style.ClickableSpan() {
                    override fun onClick(widget: android.view.View) {
                        // 跳转到用户协议页面
                        val intent = Intent(this@LoginActivity, UserAgreementActivity::class.java)
                        startActivity(intent)
                    }
                    
                    // 设置点击区域样式
                    override fun updateDrawState(ds: android.text.TextPaint) {
                        super.updateDrawState(ds)
                        // updateDrawState recolours the link text and turns off the underline that
                        // ClickableSpan draws by default.
                        ds.color = android.graphics.Color.parseColor("#FA8CBD") // 浅粉色
                        ds.isUnderlineText = false // 不显示下划线
                    }
                }, agreementStart, agreementEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            
            // 设置隐私设置的点击事件
            if (privacyStart >= 0) {
                spannableString.setSpan(object : android.text.style.ClickableSpan() {
                    override fun onClick(widget: android.view.View) {
                        // 跳转到隐私政策页面
                        val intent = Intent(this@LoginActivity, PrivacyPolicyActivity::class.java)
                        startActivity(intent)
                    }
                    
                    // 设置点击区域样式
                    override fun updateDrawState(ds: android.text.TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = android.graphics.Color.parseColor("#FA8CBD") // 浅粉色
                        ds.isUnderlineText = false // 不显示下划线
                    }
                }, privacyStart, privacyEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            
            // 设置到TextView
            textView.text = spannableString
            // 启用链接点击
            textView.movementMethod = android.text.method.LinkMovementMethod.getInstance()
            // 去除点击时的高亮色
            textView.highlightColor = android.graphics.Color.TRANSPARENT
        }
        
        // 检查并显示隐私政策（如果用户尚未同意）
        checkAndShowPrivacyPolicy()

        // 微信登录按钮
        val btnWeChatLogin = findViewById<android.widget.FrameLayout>(R.id.btn_wechat_login)
        // Delegates to requestWeChatLogin. The code comes back later through the receiver, a new
        // intent or the SharedPreferences fallback.
        btnWeChatLogin?.setOnClickListener {
            requestWeChatLogin()
        }
        
        // QQ登录按钮
        val btnQqLogin = findViewById<android.widget.FrameLayout>(R.id.btn_qq_login)
        // The QQ result comes back through qqLoginListener, onActivityResult, the QQ receiver or
        // the SharedPreferences fallback.
        btnQqLogin?.setOnClickListener {
            requestQQLogin()
        }
    }

    // 切换状态
    private fun switchState(vararg views: View?) {
        // Flips each given view between VISIBLE and INVISIBLE; null entries are skipped.
        for (v in views) {
            v?.visibility = if (v?.visibility == VISIBLE) INVISIBLE else VISIBLE
        }
    }

    /**
     * Shows the welcome toast on the application context, then hands off to checkPhoneAndNavigate,
     * which decides between MainActivity and BindPhoneActivity.
     */
    private fun updateUiWithUser(model: LoggedInUserView) {
        val welcome = getString(R.string.welcome)
        val displayName = model.displayName
        // 登录成功提示使用长时间、粉色
        FixedToast.showLongPink(applicationContext, "$welcome $displayName")
        // 检查绑定手机号后再跳转
        checkPhoneAndNavigate()
    }
    
    /**
     * 检查是否已绑定手机号，如果已绑定则跳转主页，否则跳转绑定手机号页面
     */
    private fun checkPhoneAndNavigate() {
        // Runs in lifecycleScope, so the coroutine is cancelled if the activity is destroyed
        // before the user-info call returns.
        lifecycleScope.launch {
            val repository = UserInfoRepositorySingleton.getInstance(applicationContext)
            // A null repository user or a null token goes straight to MainActivity, without the
            // phone check.
            val loggedInUser = repository.currentUser.value
            
            if (loggedInUser == null) {
                // 如果没有登录用户信息，直接跳转主页
                navigateToMainActivity()
                return@launch
            }
            
            // 从API获取最新的用户信息
            val token = loggedInUser.token
            if (token == null) {
                navigateToMainActivity()
                return@launch
            }
            
            // The network call runs on Dispatchers.IO, and the coroutine resumes on the main
            // thread because lifecycleScope uses the main dispatcher.
            val userInfoApi = withContext(Dispatchers.IO) {
                repository.fetchUserInfoApi(token)
            }
            
            // 检查手机号
            val phoneNumber = userInfoApi?.phoneNumber
            // A null API result, a null number and a blank number all lead to BindPhoneActivity.
            // For example, a number made of three spaces counts as not bound.
            if (phoneNumber != null && phoneNumber.isNotBlank()) {
                // 已绑定手机号，直接跳转主页
                navigateToMainActivity()
            } else {
                // 未绑定手机号，跳转到绑定手机号页面
                val intent = Intent(this@LoginActivity, BindPhoneActivity::class.java)
                startActivity(intent)
                // finish removes the login screen from the back stack on this path as well.
                finish()
            }
        }
    }
    
    /**
     * 跳转到主页面
     */
    private fun navigateToMainActivity() {
        // finish keeps Back from returning to the login screen after a successful login.
        val intent = Intent(this, com.example.danmaku.app.ui.main.MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Shows the error string resource as a short toast on the application context.
     */
    private fun showLoginFailed(errorResId: Int) {
        FixedToast.showShort(applicationContext, getString(errorResId))
    }



    private fun startCountDown() {
        val tvGetVerification = findViewById<TextView>(R.id.tv_get_verification)
        // Cancelling the previous timer prevents two countdowns from writing the same label.
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
        }
        // The button stays disabled until the timer's onFinish enables it again.
        tvGetVerification?.isEnabled = false
        countDownTimer = VerificationCountDownTimer(tvGetVerification, this)
        countDownTimer!!.start()
    }

    /**
     * A nested, not inner, class that receives the activity explicitly for getString in onFinish.
     * It runs for 60000 ms and ticks every 1000 ms.
     */
    private class VerificationCountDownTimer(
        private val tvGetVerification: TextView?,
        private val loginActivity: LoginActivity
    ) : CountDownTimer(60000, 1000) {
        /**
         * The first tick arrives slightly under 60000 ms. For example, 59990 becomes (59990 + 999)
         * / 1000 = 60, which shows 60s.
         */
        override fun onTick(millisUntilFinished: Long) {
            // 只更新整秒
            val label = "${(millisUntilFinished + 999) / 1000}s后重新获取"
            if (tvGetVerification?.text?.toString() != label) {
                // The remaining time is rounded up to whole seconds, and the label changes only
                // when that second count changes. 58997 shows "59s后重新获取".
                tvGetVerification?.text = label
            }
        }

        /**
         * Restores the original label and re-enables the button; onDestroy cancels the timer so
         * this does not run after the screen is gone.
         */
        override fun onFinish() {
            tvGetVerification?.text = loginActivity.getString(R.string.get_verification)
            tvGetVerification?.isEnabled = true
        }
    }

    /**
     * 检查手机号码格式是否正确
     * 支持格式：以1开头的11位中国大陆手机号，可带+86前缀
     */
    private fun isValidPhoneNumber(phone: String): Boolean {
        // 简单的手机号码格式校验
        // 支持：中国大陆手机号（以1开头，11位数字）
        val phonePattern = Regex("^(\\+86)?1[3-9]\\d{9}$")
        // The number must be 1, then a digit from 3 to 9, then nine more digits, with an optional
        // +86 in front. For example, 13800000000 and +8613800000000 pass, while 12000000000 fails
        // on its second digit.
        return phonePattern.matches(phone)
    }

    // ========== 隐私政策相关方法 ==========
    
    /**
     * 检查并显示隐私政策
     */
    private fun checkAndShowPrivacyPolicy() {
        // Logs the stored status and shows the dialog when the manager asks for it. Otherwise it
        // only records the first launch.
        Log.d("LoginActivity", "隐私政策状态: ${privacyPolicyManager.getPrivacyPolicyStatus()}")
        
        if (privacyPolicyManager.shouldShowPrivacyPolicy()) {
            Log.d("LoginActivity", "需要显示隐私政策")
            showPrivacyPolicyDialog()
        } else {
            Log.d("LoginActivity", "用户已同意隐私政策，无需显示")
            // 用户已同意，标记首次启动
            if (privacyPolicyManager.isFirstLaunch()) {
                // markFirstLaunch is called only while isFirstLaunch is still true, so it is
                // recorded once.
                privacyPolicyManager.markFirstLaunch()
            }
        }
    }
    
    /**
     * 显示隐私政策对话框
     */
    private fun showPrivacyPolicyDialog() {
        // Choosing review again calls this method recursively, which builds a new dialog and
        // replaces the field that onDestroy dismisses.
        try {
            privacyPolicyDialog = PrivacyPolicyDialog(this)
            
            // Agreeing records both agreement and first launch, the same pair the login buttons
            // record.
            privacyPolicyDialog?.setOnAgreeListener {
                Log.d("LoginActivity", "用户同意隐私政策")
                privacyPolicyManager.markPrivacyPolicyAgreed()
                privacyPolicyManager.markFirstLaunch()
            }
            
            // The follow-up alert cannot be cancelled, so the user must either review the policy
            // again or close this activity.
            privacyPolicyDialog?.setOnDisagreeListener {
                Log.d("LoginActivity", "用户不同意隐私政策")
                // 用户不同意，提示重新查看或退出应用
                AlertDialog.Builder(this)
                    .setTitle("隐私政策")
                    .setMessage("为了保障您的权益，我们需要您同意隐私政策才能继续使用应用。")
                    .setPositiveButton("重新查看") { _, _ ->
                        showPrivacyPolicyDialog()
                    }
                    .setNegativeButton("退出应用") { _, _ ->
                        finish()
                    }
                    .setCancelable(false)
                    .show()
            }
            
            privacyPolicyDialog?.show()
            
        } catch (e: Exception) {
            // If the dialog cannot be shown, agreement and first launch are recorded anyway, so
            // the screen stays usable.
            Log.e("LoginActivity", "显示隐私政策对话框失败", e)
            // 出错时标记用户已同意
            privacyPolicyManager.markPrivacyPolicyAgreed()
            privacyPolicyManager.markFirstLaunch()
        }
    }

    private fun checkNeedSetPassword() {
        // 未使用，由 loginViewModel.needSetPassword 观察者处理
    }

    /**
     * isAdded guards against a second dialog. showNow commits the fragment synchronously, so
     * isAdded is already true for any call made right after. The dismiss listener continues the
     * login with the user in loginResult whether or not a password was set.
     */
    private fun showSetPasswordDialog() {
        // 避免重复显示对话框
        if (setPasswordDialog?.isAdded == true) {
            return
        }
        
        // 创建并显示对话框
        setPasswordDialog = com.example.danmaku.app.ui.widgets.SetPasswordDialog.newInstance()

        // 设置回调
        setPasswordDialog?.setOnPasswordSetListener { password ->
            loginViewModel.setPassword(password)
        }

        // 监听对话框消失事件，用于在用户取消设置密码后继续后续流程
        setPasswordDialog?.setOnDismissListener {
            // 如果用户取消了设置密码，继续原有登录流程
            val loginResult = loginViewModel.loginResult.value
            // Without a successful user in loginResult, dismissing the dialog leaves the user on
            // this screen.
            loginResult?.success?.let { loggedInUser ->
                setResult(Activity.RESULT_OK)
                updateUiWithUser(loggedInUser)
            }
        }

        // 显示对话框
        setPasswordDialog?.showNow(supportFragmentManager, "SetPasswordDialog")
    }
    
    // ========== 微信登录相关方法 ==========
    
    /**
     * 初始化微信SDK
     */
    private fun initWeChatSDK() {
        // An empty app id or a failed init leaves wxApi null; requestWeChatLogin then shows a
        // configuration toast instead of calling the SDK.
        try {
            val appId = WeChatLoginHelper.getWeChatAppId(this)
            if (appId.isNotEmpty()) {
                wxApi = WeChatLoginHelper.initWeChat(this, appId)
                if (wxApi == null) {
                    Log.e("LoginActivity", "微信SDK初始化失败")
                } else {
                    Log.d("LoginActivity", "微信SDK初始化成功，AppID: $appId")
                }
            } else {
                Log.w("LoginActivity", "微信AppID未配置")
            }
        } catch (e: Exception) {
            Log.e("LoginActivity", "初始化微信SDK异常", e)
        }
    }
    
    /**
     * 注册微信登录广播接收器
     */
    private fun registerWeChatLoginReceiver() {
        // Converts the broadcast into processWeChatLoginCode on the main thread. An empty code
        // hides loading and shows a toast, but does not touch isProcessingWeChatLogin.
        weChatLoginReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                try {
                    if (intent?.action == WECHAT_LOGIN_ACTION) {
                        val code = intent.getStringExtra("wechat_code")
                        if (!code.isNullOrEmpty()) {
                            Log.d("LoginActivity", "收到微信登录code（通过广播）: ${maskSecret(code)}")
                            runOnUiThread {
                                processWeChatLoginCode(code)
                            }
                        } else {
                            Log.e("LoginActivity", "微信登录code为空")
                            runOnUiThread {
                                FixedToast.showShort(this@LoginActivity, "微信登录失败：未获取到授权码，请重试")
                                loading?.visibility = GONE
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("LoginActivity", "处理微信登录广播异常", e)
                    runOnUiThread {
                        loading?.visibility = GONE
                        FixedToast.showLong(this@LoginActivity, "微信登录处理失败，请重试")
                    }
                }
            }
        }
        val filter = IntentFilter(WECHAT_LOGIN_ACTION)
        try {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. A registration
            // failure is only logged, and the other delivery routes still work.
            ContextCompat.registerReceiver(this, weChatLoginReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            Log.d("LoginActivity", "微信登录广播接收器注册成功")
        } catch (e: Exception) {
            Log.e("LoginActivity", "注册微信登录广播接收器失败", e)
        }
    }
    
    /**
     * 请求微信登录
     */
    fun requestWeChatLogin() {
        // Returns early when the SDK was not initialized. A false result from the helper is
        // reported as WeChat being unavailable. Loading is shown only once a code reaches
        // processWeChatLoginCode.
        if (wxApi == null) {
            FixedToast.showShort(this, "微信SDK未初始化，请检查配置")
            return
        }
        
        val success = WeChatLoginHelper.requestWeChatLogin(wxApi)
        if (!success) {
            FixedToast.showShort(this, "微信登录失败，请检查是否安装了微信")
        }
    }
    
    /**
     * 初始化QQ SDK
     */
    private fun initQQSDK() {
        // Logs signature details, resets the SDK's cached app info and records permission as
        // granted before checking for the Application's instance. Every failure here is only
        // logged, so onCreate continues.
        try {
            com.example.danmaku.app.utils.SignatureUtils.logSignatureInfo(this, "LoginActivity")
            Tencent.resetTargetAppInfoCache()
            Tencent.resetQQAppInfoCache()
            Tencent.resetTimAppInfoCache()
            Tencent.setIsPermissionGranted(true, android.os.Build.MODEL)
            // Without the Application's instance, requestQQLogin later reports the SDK as
            // uninitialized.
            if (getQqTencent() == null) {
                Log.e("LoginActivity", "QQ SDK未在Application中初始化")
                return
            }
            Log.d("LoginActivity", "QQ SDK已初始化，AppID: ${QQLoginHelper.getQQAppId(this)}")
            
            // 记录签名信息到日志（用于QQ开放平台配置对比）
            val md5 = com.example.danmaku.app.utils.SignatureUtils.getMD5(this)
            val sha1 = com.example.danmaku.app.utils.SignatureUtils.getSHA1(this)
            Log.d("LoginActivity", "当前应用签名MD5 (QQ开放平台需要): ${md5 ?: "获取失败"}")
            Log.d("LoginActivity", "当前应用签名SHA1: ${sha1 ?: "获取失败"}")
            Log.d("LoginActivity", "请在QQ开放平台确认以下信息：")
            Log.d("LoginActivity", "  包名: ${packageName}")
            Log.d("LoginActivity", "  AppID: ${QQLoginHelper.getQQAppId(this)}")
            Log.d("LoginActivity", "  签名MD5 (32字符): ${md5 ?: "获取失败"}")
        } catch (e: Exception) {
            Log.e("LoginActivity", "初始化QQ SDK异常", e)
            e.printStackTrace()
        }
    }
    
    /**
     * 请求QQ登录
     */
    private fun requestQQLogin() {
        // Starts the SDK login with the all scope. Return values 0, 1 and 2 set
        // qqLoginWaitingResult and show loading so that onResume can time out a missing callback.
        // -1 logs out of the SDK and any other value resets the UI.
        if (getQqTencent() == null) {
            Log.e("LoginActivity", "QQ SDK未初始化")
            FixedToast.showShort(this, "QQ SDK未初始化，请检查配置")
            return
        }
        
        // 先检查是否已经登录（仅记录日志）
        if (getQqTencent()!!.isSessionValid()) {
            // The check is only logged; a valid session does not skip the new login request.
            Log.d("LoginActivity", "QQ session仍然有效，无需重新登录")
        }
        
        // 每次登录前重置 SDK 内部缓存
        Tencent.resetTargetAppInfoCache()
        // Reset before every request as well as in initQQSDK.
        Tencent.resetQQAppInfoCache()
        Tencent.resetTimAppInfoCache()
        
        Log.d("LoginActivity", "开始发起QQ登录请求...")
        
        // 调用QQ登录
        val result = getQqTencent()!!.login(this, "all", qqLoginListener)
        // Each branch sets both qqLoginWaitingResult and the loading view, so they never disagree
        // after this call.
        when (result) {
            -1 -> {
                Log.e("LoginActivity", "QQ登录异常，尝试logout后重试")
                getQqTencent()!!.logout(this)
                FixedToast.showShort(this, "QQ登录异常，请重试")
                qqLoginWaitingResult = false
                loading?.visibility = GONE
            }
            0 -> {
                Log.d("LoginActivity", "QQ登录正常启动")
                qqLoginWaitingResult = true
                loading?.visibility = VISIBLE
            }
            1 -> {
                Log.d("LoginActivity", "QQ登录开始")
                qqLoginWaitingResult = true
                loading?.visibility = VISIBLE
            }
            2 -> {
                Log.w("LoginActivity", "使用H5登录或显示下载页面")
                qqLoginWaitingResult = true
                loading?.visibility = VISIBLE
            }
            else -> {
                Log.e("LoginActivity", "QQ登录出错，返回值: $result")
                FixedToast.showShort(this, "QQ登录失败，请重试")
                qqLoginWaitingResult = false
                loading?.visibility = GONE
            }
        }
    }
    
    /**
     * 处理QQ登录的access_token（QQ SDK直接返回access_token，不是code）
     * @param accessToken QQ登录返回的access_token（访问令牌）
     * @param openId QQ登录返回的openId
     */
    private fun processQQLoginAccessToken(accessToken: String, openId: String) {
        // 防止重复处理同一个access_token
        if (isProcessingQQLogin && lastProcessedQQAccessToken == accessToken) {
            Log.d("LoginActivity", "QQ登录access_token已在处理中，跳过: ${maskSecret(accessToken)}")
            return
        }
        
        // Any token arriving while a QQ login is in flight is dropped, not queued; the check above
        // only gives the same-token case its own log line. For example, a token delivered by both
        // the listener and the broadcast reaches the backend once.
        if (isProcessingQQLogin) {
            Log.d("LoginActivity", "QQ登录正在处理中，等待完成后再处理新的access_token")
            return
        }
        
        // Both fields are set before the backend call, so a copy of the token that arrives while
        // the call is running is dropped.
        isProcessingQQLogin = true
        lastProcessedQQAccessToken = accessToken
        
        Log.d("LoginActivity", "开始处理QQ登录 - access_token: ${maskSecret(accessToken)}, openId: $openId")
        Log.i("LoginActivity", "[QQ登录] 即将调后端 app_qq_login，请查看网络/后端日志")
        loading?.visibility = VISIBLE
        
        // 调用ViewModel处理QQ登录（使用access_token）
        loginViewModel.qqLogin(accessToken, openId)
    }
    
    /**
     * 注册QQ登录广播接收器（用于备用方案）
     */
    private fun registerQQLoginReceiver() {
        // Another delivery route into processQQLoginAccessToken, filtered by the same action
        // string that is checked inside onReceive.
        qqLoginReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                try {
                    if (intent?.action == "com.example.danmaku.qq.login.success") {
                        val accessToken = intent.getStringExtra("qq_access_token")
                        val openId = intent.getStringExtra("qq_openid")
                        // Incomplete data is only logged. The loading view and flags are left for
                        // the listener or the onResume timeout to reset.
                        if (!accessToken.isNullOrEmpty() && !openId.isNullOrEmpty()) {
                            Log.d("LoginActivity", "收到QQ登录（通过广播）- access_token: ${maskSecret(accessToken)}, openId: $openId")
                            runOnUiThread {
                                processQQLoginAccessToken(accessToken, openId)
                            }
                        } else {
                            Log.e("LoginActivity", "QQ登录数据不完整 - access_token: ${maskSecret(accessToken)}, openId: $openId")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("LoginActivity", "处理QQ登录广播失败", e)
                }
            }
        }
        
        val intentFilter = IntentFilter("com.example.danmaku.qq.login.success")
        ContextCompat.registerReceiver(this, qqLoginReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }


    /**
     * Only the request codes in qqLoginRequestCodes are forwarded to the SDK, and only when the
     * Tencent instance exists. Everything else is logged and ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // 调试日志，检查SDK是否返回了回调
        Log.d("LoginActivity", "[QQ登录] onActivityResult requestCode=$requestCode resultCode=$resultCode data=${data?.data} extras=${data?.extras?.keySet()}")
        
        // 处理QQ登录回调：10100, 11101 均传给 Tencent 处理
        if (getQqTencent() != null && requestCode in qqLoginRequestCodes) {
            try {
                // onActivityResultData routes the result into qqLoginListener, which ends in
                // onComplete, onError or onCancel. When the result code equals 11101, the data is
                // also passed to handleResultData with the same listener, and exceptions from
                // either call are only logged.
                Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener)
                if (resultCode == 11101) {
                    Tencent.handleResultData(data, qqLoginListener)
                }
            } catch (e: Exception) {
                Log.e("LoginActivity", "处理QQ登录onActivityResult异常", e)
                e.printStackTrace()
            }
        } else {
            Log.d("LoginActivity", "[QQ登录] onActivityResult 未匹配QQ请求码(期望${qqLoginRequestCodes})，不处理")
        }
    }
    
    /**
     * An intent delivered to an existing instance may carry a WeChat code under
     * WECHAT_LOGIN_ACTION, so it goes through the same handler as the launching intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // 处理从后台恢复时可能携带的微信登录数据
        handleWeChatLoginIntent(intent)
    }
    
    /**
     * Runs both SharedPreferences fallbacks on every resume, then arms the QQ timeout if a QQ
     * request is still waiting.
     */
    override fun onResume() {
        super.onResume()
        Log.d("LoginActivity", "onResume: Activity恢复")

        // 检查是否有待处理的微信登录（通过SharedPreferences备用方案）
        checkPendingWeChatLogin()

        // 检查是否有待处理的QQ登录（通过SharedPreferences备用方案）
        checkPendingQQLogin()

        // 从 QQ 拉起后若约 2 秒内未收到回调，关闭 loading
        if (qqLoginWaitingResult) {
            // Removes any earlier timeout, so repeated resumes leave exactly one posted.
            qqLoginResumeCheckRunnable?.let { qqLoginResumeHandler.removeCallbacks(it) }
            qqLoginResumeCheckRunnable = Runnable {
                // The flag is checked again when the runnable runs, because the listener may have
                // cleared it during the delay.
                if (qqLoginWaitingResult) {
                    Log.w("LoginActivity", "QQ登录从后台恢复后未收到回调，关闭 loading")
                    qqLoginWaitingResult = false
                    isProcessingQQLogin = false
                    loading?.visibility = GONE
                    FixedToast.showShort(this, "登录未完成，请重试")
                }
                qqLoginResumeCheckRunnable = null
            }
            // For example, returning from QQ with no callback leaves the flag true. 2000 ms later,
            // loading is hidden, both QQ flags are cleared and a retry toast is shown.
            qqLoginResumeHandler.postDelayed(qqLoginResumeCheckRunnable!!, 2000)
        }
    }
    
    /**
     * 检查是否有待处理的QQ登录（通过SharedPreferences备用方案）
     */
    private fun checkPendingQQLogin() {
        // Picks up a token and openid left in the qq_login preferences. Only a pair saved less
        // than 5 * 60 * 1000 = 300000 ms ago is used, so a pair saved 299999 ms ago is processed
        // and one saved at 300000 ms is ignored.
        try {
            val prefs = getSharedPreferences("qq_login", Context.MODE_PRIVATE)
            val accessToken = prefs.getString("pending_access_token", null)
            val openId = prefs.getString("pending_openid", null)
            // A missing time reads as 0, which makes the age equal to the current epoch time, so
            // such an entry is never processed.
            val tokenTime = prefs.getLong("pending_access_token_time", 0)
            
            // An entry older than the window stays in the preferences and is checked again, and
            // ignored, on every resume.
            if (!accessToken.isNullOrEmpty() && !openId.isNullOrEmpty()) {
                val currentTime = System.currentTimeMillis()
                // 如果token是最近5分钟内保存的，则处理
                if (currentTime - tokenTime < 5 * 60 * 1000) {
                    Log.d("LoginActivity", "发现待处理的QQ登录 - access_token: ${maskSecret(accessToken)}, openId: $openId")
                    // 清除SharedPreferences中的token
                    prefs.edit()
                        .remove("pending_access_token")
                        .remove("pending_openid")
                        .remove("pending_access_token_time")
                        .apply()
                    // 延迟 500ms 处理
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        // The entry was cleared just before this post, so a second resume inside
                        // the 500 ms delay does not schedule it twice.
                        processQQLoginAccessToken(accessToken, openId)
                    }, 500)
                }
            }
        } catch (e: Exception) {
            Log.e("LoginActivity", "检查待处理QQ登录失败", e)
        }
    }
    
    /**
     * 处理微信登录Intent（从Intent中获取code）
     */
    private fun handleWeChatLoginIntent(intent: Intent?) {
        // Called from onCreate and onNewIntent, both on the main thread, so the code is processed
        // directly without runOnUiThread.
        try {
            if (intent?.action == WECHAT_LOGIN_ACTION) {
                val code = intent.getStringExtra("wechat_code")
                if (!code.isNullOrEmpty()) {
                    Log.d("LoginActivity", "从Intent中获取到微信登录code: ${maskSecret(code)}")
                    processWeChatLoginCode(code)
                }
            }
        } catch (e: Exception) {
            Log.e("LoginActivity", "处理微信登录Intent失败", e)
        }
    }
    
    /**
     * 处理微信登录code（统一处理方法）
     * @param code 微信授权码
     */
    private fun processWeChatLoginCode(code: String) {
        // 防止重复处理同一个code
        if (isProcessingWeChatLogin && lastProcessedCode == code) {
            Log.d("LoginActivity", "微信登录code已在处理中，跳过: ${maskSecret(code)}")
            return
        }
        
        // As with QQ, any code that arrives while a WeChat login is running is dropped; the check
        // above only logs the same-code case separately.
        if (isProcessingWeChatLogin) {
            Log.d("LoginActivity", "微信登录正在处理中，等待完成后再处理新的code")
            return
        }
        
        // Both fields are set before the ViewModel call, so codes that arrive through the other
        // routes meanwhile are dropped.
        isProcessingWeChatLogin = true
        lastProcessedCode = code
        
        Log.d("LoginActivity", "开始处理微信登录code，调用微信登录接口: ${maskSecret(code)}")
        
        // 清除SharedPreferences中的备用code
        try {
            // The fallback code is cleared only once a code passes the guard. This is what stops
            // checkPendingWeChatLogin from finding it again.
            val prefs = getSharedPreferences("wechat_login", Context.MODE_PRIVATE)
            prefs.edit().remove("pending_code").remove("pending_code_time").apply()
        } catch (e: Exception) {
            Log.w("LoginActivity", "清除备用code失败", e)
        }
        
        loading?.visibility = VISIBLE
        
        // 调用ViewModel处理微信登录
        loginViewModel.wechatLogin(code)
    }
    
    /**
     * 检查是否有待处理的微信登录（通过SharedPreferences备用方案）
     */
    private fun checkPendingWeChatLogin() {
        // Uses a stored code only if it was saved less than 30 * 1000 = 30000 ms ago. Unlike the
        // QQ fallback, it does not clear the entry itself and relies on processWeChatLoginCode to
        // do so.
        try {
            val prefs = getSharedPreferences("wechat_login", Context.MODE_PRIVATE)
            val pendingCode = prefs.getString("pending_code", null)
            val codeTime = prefs.getLong("pending_code_time", 0)
            
            if (!pendingCode.isNullOrEmpty()) {
                val currentTime = System.currentTimeMillis()
                // 如果code是最近30秒内保存的，则处理
                if (currentTime - codeTime < 30 * 1000) {
                    // For example, a code saved 12000 ms before resume is posted 500 ms later,
                    // while one saved 31000 ms before is ignored.
                    Log.d("LoginActivity", "发现待处理的微信登录code（从SharedPreferences备用方案）")
                    // 延迟 500ms 处理
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        processWeChatLoginCode(pendingCode)
                    }, 500)
                }
            }
        } catch (e: Exception) {
            Log.e("LoginActivity", "检查待处理微信登录失败", e)
        }
    }
    
    /**
     * Cancels the timer and the QQ timeout, dismisses the privacy dialog and unregisters both
     * receivers.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 取消倒计时
        countDownTimer?.cancel()
        
        // 清理QQ登录延迟检查
        qqLoginResumeCheckRunnable?.let { qqLoginResumeHandler.removeCallbacks(it) }
        qqLoginResumeCheckRunnable = null
        
        // 清理对话框
        privacyPolicyDialog?.dismiss()
        
        // 取消注册微信登录广播接收器
        weChatLoginReceiver?.let {
            try {
                // Unregistering is wrapped because WeChat registration may have failed earlier,
                // and unregistering a receiver that was never registered throws.
                unregisterReceiver(it)
            } catch (e: Exception) {
                Log.e("LoginActivity", "取消注册微信登录广播接收器失败", e)
            }
        }
        
        // 取消注册QQ登录广播接收器
        qqLoginReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: Exception) {
                Log.e("LoginActivity", "取消注册QQ登录广播接收器失败", e)
            }
        }
    }

}

/**
 * 输入框文字变化后回调（传入变化后的文本）
 */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    // Adds a TextWatcher that forwards only afterTextChanged, passing the edited text as a string.
    // The watchers in LoginActivity ignore that argument and read both fields again.
    this.addTextChangedListener(object : android.text.TextWatcher {
        override fun afterTextChanged(editable: android.text.Editable?) {
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}
