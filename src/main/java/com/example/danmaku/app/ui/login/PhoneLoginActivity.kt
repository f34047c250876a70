/*
 * Drives phone-number login. The user types a number, requests an SMS code, then submits the
 * number and code to a LoginViewModel, and the activity reacts to two LiveData results from it. A
 * successful send result starts a 60-second countdown that disables the get-code button. The login
 * result hides the progress bar and either shows an error toast or greets the user and moves to
 * MainActivity. Text watchers keep the login button enabled only while both fields hold text, and
 * the countdown timer is replaced on each start and cancelled in onDestroy.
 */
package com.example.danmaku.app.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.main.MainActivity
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.viewModel.LoginViewModel
import com.example.danmaku.app.viewModel.LoginViewModelFactory
import kotlin.text.Regex

class PhoneLoginActivity : BaseActivity() {
    private lateinit var loginViewModel: LoginViewModel
    /**
     * Holds the running countdown, if any, so that the resend handler and onDestroy can stop its
     * ticks from writing to the button.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_phone_login)

        val repo = UserInfoRepositorySingleton.getInstance(applicationContext)
        // The factory supplies the user-info repository to LoginViewModel, and ViewModelProvider
        // keys the instance to this activity, so the same ViewModel is returned when the activity
        // is recreated after a configuration change.
        loginViewModel = ViewModelProvider(this, LoginViewModelFactory(repo)).get(LoginViewModel::class.java)

        val etPhone = findViewById<EditText?>(R.id.et_phone)
        val etVerification = findViewById<EditText?>(R.id.et_verification)
        val btnGetVerification = findViewById<TextView?>(R.id.tv_get_verification)
        val tvNotReceivedVerification = findViewById<TextView?>(R.id.not_receive_verification)
        val btnLogin = findViewById<ImageView?>(R.id.btn_login)
        val ivBack = findViewById<ImageView?>(R.id.iv_back)
        val loading = findViewById<ProgressBar?>(R.id.pb_loading)

        // 返回按钮
        ivBack?.setOnClickListener {
            finish()
        }

        // 发送验证码按钮
        btnGetVerification?.setOnClickListener {
            // If the field were absent, toString on the null text would give the string "null",
            // which fails the format check, so the error toast would show.
            val phone = (etPhone?.text).toString().trim()
            if (phone.isNotEmpty() && isValidPhoneNumber(phone)) {
                // 格式化手机号，添加+86前缀
                val formattedPhone = if (phone.startsWith("+86")) phone else "+86" + phone
                // 显示发送验证码的Toast
                FixedToast.showShort(this, "将发送验证码到: $formattedPhone")
                // 调用ViewModel发送验证码
                loginViewModel.sendVerification(phone)
            } else {
                FixedToast.showShort(this, "请输入有效的手机号码")
            }
        }

        // 没有收到验证码按钮
        tvNotReceivedVerification?.setOnClickListener {
            val phone = (etPhone?.text).toString().trim()
            // Cancelling the timer restores the get-code button; a new countdown begins
            // only when the resend is reported successful.
            if (phone.isNotEmpty() && isValidPhoneNumber(phone)) {
                // 停止当前倒计时
                countDownTimer?.cancel()
                // The button is re-enabled before the request, so if the resend result is false it
                // stays usable for another try.
                btnGetVerification?.text = "获取验证码"
                btnGetVerification?.isEnabled = true
                // 格式化手机号，添加+86前缀
                val formattedPhone = if (phone.startsWith("+86")) phone else "+86" + phone
                // 显示重新发送验证码的Toast
                FixedToast.showShort(this, "重新发送验证码到: $formattedPhone")
                // 调用ViewModel重新发送验证码
                loginViewModel.sendVerification(phone)
            } else {
                FixedToast.showShort(this, "请输入有效的手机号码")
            }
        }

        // 登录按钮
        btnLogin?.setOnClickListener {
            val phone = (etPhone?.text).toString().trim()
            val code = (etVerification?.text).toString().trim()
            if (phone.isEmpty()) {
                FixedToast.showShort(this, "请输入手机号")
                return@setOnClickListener
            }
            if (code.isEmpty()) {
                FixedToast.showShort(this, "请输入验证码")
                return@setOnClickListener
            }
            // Validation accepts 11 digits that start with 1 and then 3–9, optionally after +86:
            // "13812345678" and "+8613812345678" pass, while "12812345678" and "138 1234 5678"
            // fail.
            if (!isValidPhoneNumber(phone)) {
                FixedToast.showShort(this, "请输入有效的手机号码")
                return@setOnClickListener
            }
            loading?.visibility = View.VISIBLE
            loginViewModel.loginRegister(phone, code)
        }

        // 观察发送验证码结果
        loginViewModel.sendVerificationResult.observe(this) { success ->
            success?.let {
                if (it) {
                    FixedToast.showShort(this, "验证码已发送~")
                    // 开始倒计时
                    startCountDown()
                } else {
                    FixedToast.showShort(this, "验证码发送失败")
                }
            }
        }

        loginViewModel.loginResult.observe(this@PhoneLoginActivity, Observer { loginResult ->
            if (loginResult == null) {
                return@Observer
            }
            loading?.visibility = View.GONE
            // error is a string resource id, used only when errorMessage is null or empty. The
            // error and success branches are independent, so a result carrying both would show the
            // toast and also navigate.
            if (loginResult.error != null) {
                // 优先使用具体的错误消息，如果有的话
                val errorMessage = loginResult.errorMessage?.takeIf { it.isNotEmpty() }
                    ?: getString(loginResult.error)
                FixedToast.showShort(applicationContext, errorMessage)
            }
            loginResult.success?.let {
                updateUiWithUser(it)
            }
        })

        // 手机号输入框监听
        etPhone?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // 不需要处理
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 不需要处理
            }

            override fun afterTextChanged(s: Editable?) {
                // Each edit in either field recomputes the login button's enabled state from both
                // fields.
                updateLoginButtonState()
            }
        })

        // 验证码输入框监听
        etVerification?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // 不需要处理
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 不需要处理
            }

            override fun afterTextChanged(s: Editable?) {
                updateLoginButtonState()
            }
        })
    }

    /**
     * 更新登录按钮状态
     */
    private fun updateLoginButtonState() {
        val etPhone = findViewById<EditText?>(R.id.et_phone)
        val etVerification = findViewById<EditText?>(R.id.et_verification)
        val btnLogin = findViewById<ImageView?>(R.id.btn_login)

        val phone = (etPhone?.text).toString().trim()
        val code = (etVerification?.text).toString().trim()

        // 只有手机号和验证码都不为空时，登录按钮才可用
        btnLogin?.isEnabled = phone.isNotEmpty() && code.isNotEmpty()
    }

    /**
     * 开始验证码倒计时
     */
    private fun startCountDown() {
        // Cancelling first means a second successful send restarts the full 60 seconds instead of
        // leaving two timers writing to the same button.
        val btnGetVerification = findViewById<TextView?>(R.id.tv_get_verification)
        
        // 取消之前的倒计时
        countDownTimer?.cancel()
        
        // 禁用按钮
        btnGetVerification?.isEnabled = false
        
        // 创建新的倒计时（60秒）
        countDownTimer = object : CountDownTimer(60000, 1000) {
            // Called at 1000 ms intervals until 60000 ms elapse. Integer division truncates, so
            // 59500 ms left shows "重新获取 59s".
            override fun onTick(millisUntilFinished: Long) {
                val secondsRemaining = millisUntilFinished / 1000
                btnGetVerification?.text = "重新获取 ${secondsRemaining}s"
            }

            // Restores the same label and enabled state that the resend handler sets when it
            // cancels the timer.
            override fun onFinish() {
                btnGetVerification?.text = "获取验证码"
                btnGetVerification?.isEnabled = true
            }
        }.start()
    }

    /**
     * 验证手机号是否有效
     */
    private fun isValidPhoneNumber(phone: String): Boolean {
        // 简单的手机号验证，支持带+86前缀和不带前缀的格式
        return Regex("^(\\+86)?1[3-9]\\d{9}$").matches(phone)
    }

    /**
     * Reached only from a successful login result. finish removes this screen, so pressing back
     * from MainActivity does not return here.
     */
    private fun updateUiWithUser(model: LoggedInUserView) {
        val welcome = getString(R.string.welcome)
        val displayName = model.displayName
        FixedToast.showLong(applicationContext, "$welcome $displayName")
        // 跳转到MainActivity
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Cancelling here stops further ticks that would write to views of the destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 取消倒计时
        countDownTimer?.cancel()
    }
}
