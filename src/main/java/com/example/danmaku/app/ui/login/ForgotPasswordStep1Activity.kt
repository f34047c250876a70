/*
 * Drives the forgot-password screen: it collects a phone number, an SMS code and a new password
 * typed twice, requests a code, and submits a reset. Every edit reruns validateForm, which dims
 * the confirm button until all four fields pass. A confirm tap repeats the checks in
 * validatePasswordInput, showing one toast per failure, before resetPassword runs. isCountingDown
 * is shared by the code button's click guard, the send coroutine and the countdown timer, and it
 * blocks a second request while one is pending or the 60-second wait runs. Network calls go
 * through AuthApiImpl inside lifecycleScope, and a successful reset returns to LoginActivity.
 */
package com.example.danmaku.app.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.example.danmaku.R
import com.example.danmaku.app.data.api.AuthApiImpl
import com.example.danmaku.app.data.model.ResetPasswordRequest
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.network.OkHttpClientProvider

import java.io.IOException
import java.util.regex.Pattern

import kotlinx.coroutines.launch

/**
 * 忘记密码步骤1页面
 * 功能：手机号、验证码、新密码、确认密码输入
 */
class ForgotPasswordStep1Activity : BaseActivity() {

    private lateinit var etPhone: EditText
    private lateinit var etVerification: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var etConfirmPassword: EditText
    lateinit var btnConfirm: ImageView
    lateinit var pbLoading: ProgressBar
    lateinit var authApi: AuthApiImpl
    
    private lateinit var ivBack: ImageView
    private lateinit var tvGetVerification: TextView
    private lateinit var ivNewPasswordToggle: ImageView
    private lateinit var ivConfirmPasswordToggle: ImageView
    
    // 倒计时相关
    private var countDownTimer: CountDownTimer? = null
    /**
     * True from the moment a send starts until the countdown finishes or the send fails. The code
     * button's click handler reads it to drop repeated requests.
     */
    private var isCountingDown = false
    /**
     * Total countdown length in milliseconds. With the 1000 ms interval in startCountDown, the
     * label updates about once a second.
     */
    private val COUNTDOWN_TIME = 60000L // 60秒
    
    // 密码可见性
    private var isNewPasswordVisible = false
    /**
     * Each flag records whether its password field shows plain text now. The click handlers flip
     * it only after togglePasswordVisibility has read the old value.
     */
    private var isConfirmPasswordVisible = false

    companion object {
        private const val TAG = "ForgotPasswordStep1"
    }

    /**
     * The order matters: the layout must be set before initViews looks up ids, and the views and
     * authApi must exist before setupListeners installs handlers that use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_forgot_password_step1)
        initViews()
        initApi()
        setupListeners()
    }

    private fun initViews() {
        etPhone = findViewById(R.id.et_phone)
        etVerification = findViewById(R.id.et_verification)
        etNewPassword = findViewById(R.id.et_new_password)
        etConfirmPassword = findViewById(R.id.et_confirm_password)
        btnConfirm = findViewById(R.id.btn_confirm)
        pbLoading = findViewById(R.id.pb_loading)
        ivBack = findViewById(R.id.iv_back)
        tvGetVerification = findViewById(R.id.tv_get_verification)
        ivNewPasswordToggle = findViewById(R.id.iv_new_password_toggle)
        ivConfirmPasswordToggle = findViewById(R.id.iv_confirm_password_toggle)
    }

    private fun initApi() {
        authApi = AuthApiImpl(OkHttpClientProvider.client)
    }

    private fun setupListeners() {
        // 返回按钮
        ivBack.setOnClickListener { finish() }

        // 手机号输入监听
        etPhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // All four watchers do the same thing: they re-evaluate the whole form after any edit,
            // so the button state reflects every field, not only the one just changed.
            override fun afterTextChanged(s: Editable?) {
                validateForm()
            }
        })

        // 验证码输入监听
        etVerification.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validateForm()
            }
        })

        // 新密码输入监听
        etNewPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validateForm()
            }
        })

        // 确认密码输入监听
        etConfirmPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validateForm()
            }
        })

        // 新密码显示/隐藏
        ivNewPasswordToggle.setOnClickListener {
            // The current flag is passed before it is flipped, so togglePasswordVisibility sees
            // the state being left. False means the text is hidden now and is about to be shown.
            togglePasswordVisibility(etNewPassword, ivNewPasswordToggle, isNewPasswordVisible)
            isNewPasswordVisible = !isNewPasswordVisible
        }

        // 确认密码显示/隐藏
        ivConfirmPasswordToggle.setOnClickListener {
            togglePasswordVisibility(etConfirmPassword, ivConfirmPasswordToggle, isConfirmPasswordVisible)
            isConfirmPasswordVisible = !isConfirmPasswordVisible
        }

        // 获取验证码按钮
        tvGetVerification.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            // Sends only when the phone is valid and no request or countdown is active. A valid
            // phone tapped during the countdown is ignored without a message, while an invalid
            // phone always gets a toast.
            if (isValidPhone(phone) && !isCountingDown) {
                sendVerificationCode(phone)
            } else if (!isValidPhone(phone)) {
                FixedToast.showShort(this, "请输入正确的手机号")
            }
        }

        // 确认修改按钮
        btnConfirm.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            val code = etVerification.text.toString().trim()
            val newPassword = etNewPassword.text.toString().trim()
            val confirmPassword = etConfirmPassword.text.toString().trim()

            // resetPassword is reached only when every check passes, so a tap on a half-filled
            // form just shows the first failing rule.
            if (validatePasswordInput(phone, code, newPassword, confirmPassword)) {
                resetPassword(phone, code, newPassword)
            }
        }
    }

    /**
     * 切换密码可见性
     */
    private fun togglePasswordVisibility(editText: EditText, imageView: ImageView, isVisible: Boolean) {
        // isVisible is the state before the toggle. True switches to the masked password variation
        // with the eye_not icon, and false switches to the visible variation with the eye icon.
        // The cursor is then placed after the last character.
        if (isVisible) {
            // 隐藏密码
            editText.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            imageView.setImageResource(R.drawable.eye_not)
        } else {
            // 显示密码
            editText.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            imageView.setImageResource(R.drawable.eye)
        }
        // 光标移到末尾
        editText.setSelection(editText.text.length)
    }

    /**
     * 验证表单
     */
    private fun validateForm() {
        val phone = etPhone.text.toString().trim()
        val code = etVerification.text.toString().trim()
        val newPassword = etNewPassword.text.toString().trim()
        val confirmPassword = etConfirmPassword.text.toString().trim()

        // Checks the trimmed values: the phone must pass isValidPhone, the code needs at least 4
        // characters, and the new password needs at least 6 and must equal the confirmation. For
        // example, code "123" with both passwords "abcdef" fails because the code has only 3
        // characters.
        val isValid = isValidPhone(phone) && 
                code.length >= 4 && 
                newPassword.isNotEmpty() && 
                confirmPassword.isNotEmpty() &&
                newPassword.length >= 6 &&
                newPassword == confirmPassword

        // An invalid form shows the button at half opacity and marks it not clickable. It returns
        // to full opacity once all checks pass.
        btnConfirm.alpha = if (isValid) 1.0f else 0.5f
        btnConfirm.isClickable = isValid
    }

    /**
     * 验证密码输入
     */
    private fun validatePasswordInput(
        phone: String,
        code: String,
        newPassword: String,
        confirmPassword: String
    ): Boolean {
        // The checks run in a fixed order and stop at the first failure, so only one toast
        // appears. For example, a 5-character password with an empty confirmation reports the
        // length rule, not the missing confirmation.
        if (!isValidPhone(phone)) {
            FixedToast.showShort(this, "请输入正确的手机号")
            return false
        }
        if (code.length < 4) {
            FixedToast.showShort(this, "请输入正确的验证码")
            return false
        }
        if (newPassword.isEmpty()) {
            FixedToast.showShort(this, "请输入新密码")
            return false
        }
        if (newPassword.length < 6) {
            FixedToast.showShort(this, "密码长度不能少于6位")
            return false
        }
        if (confirmPassword.isEmpty()) {
            FixedToast.showShort(this, "请确认密码")
            return false
        }
        if (newPassword != confirmPassword) {
            FixedToast.showShort(this, "两次输入的密码不一致")
            return false
        }
        return true
    }

    /**
     * 验证手机号
     */
    private fun isValidPhone(phone: String): Boolean {
        // Accepts exactly 11 digits: a leading 1, a second digit from 3 to 9, then nine more.
        // "13812345678" passes, "12812345678" fails on the second digit, and any 10-digit input
        // fails on length. The pattern is compiled on every call.
        val regex = "^1[3-9]\\d{9}$"
        return Pattern.compile(regex).matcher(phone).matches()
    }

    /**
     * 发送验证码
     */
    private fun sendVerificationCode(phone: String) {
        Log.d(TAG, "发送验证码到: $phone")

        // 使用协程调用 API
        isCountingDown = true
        // The flag is raised before the coroutine starts, so taps made while the request is in
        // flight are rejected by the click guard. It is cleared again on a false result or an
        // exception, which allows a retry.
        lifecycleScope.launch {
            try {
                val success = authApi.sendVerification(phone)
                // Only a true result starts the countdown. A false result and a thrown exception
                // both end with a failure toast.
                if (success) {
                    FixedToast.showShort(
                        this@ForgotPasswordStep1Activity,
                        "验证码已发送到 $phone"
                    )
                    // 开始倒计时
                    startCountDown()
                } else {
                    isCountingDown = false
                    FixedToast.showShort(
                        this@ForgotPasswordStep1Activity,
                        "验证码发送失败，请重试"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "发送验证码异常", e)
                isCountingDown = false
                FixedToast.showShort(
                    this@ForgotPasswordStep1Activity,
                    "验证码发送失败: ${e.message}"
                )
            }
        }
    }

    /**
     * 开始倒计时
     */
    private fun startCountDown() {
        // Disables the label for the whole countdown so it cannot be tapped, on top of the
        // isCountingDown guard.
        isCountingDown = true
        tvGetVerification.isEnabled = false
        
        countDownTimer = object : CountDownTimer(COUNTDOWN_TIME, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division rounds down, so 45,300 ms left makes the label read "重新获取 45s".
                val seconds = millisUntilFinished / 1000
                tvGetVerification.text = "重新获取 ${seconds}s"
            }

            // Restores the original label and re-enables tapping. This is the only place where a
            // successful send clears isCountingDown.
            override fun onFinish() {
                tvGetVerification.text = "获取验证码"
                tvGetVerification.isEnabled = true
                isCountingDown = false
            }
        }.start()
    }

    /**
     * 重置密码
     */
    private fun resetPassword(phone: String, code: String, newPassword: String) {
        Log.d(TAG, "开始重置密码: phone=$phone")
        
        // 显示加载动画
        pbLoading.visibility = View.VISIBLE
        // Disabling the button blocks a second submit while the request runs. The normal path and
        // the exception path both hide the spinner and re-enable the button.
        btnConfirm.isEnabled = false

        lifecycleScope.launch {
            try {
                val request = ResetPasswordRequest(code, phone, newPassword)
                val response = authApi.resetPassword(request)

                // 隐藏加载动画
                pbLoading.visibility = View.INVISIBLE
                btnConfirm.isEnabled = true

                // Only a response code of 200 counts as success. Any other code keeps the user on
                // this screen and shows the response message.
                if (response.code == 200) {
                    // 密码重置成功
                    FixedToast.showShort(
                        this@ForgotPasswordStep1Activity,
                        "密码重置成功！"
                    )
                    // 跳转到登录页
                    val intent = Intent(this@ForgotPasswordStep1Activity, LoginActivity::class.java)
                    // With CLEAR_TOP, an existing LoginActivity in the task is brought forward and
                    // the activities above it are closed. finish() then removes this screen as
                    // well.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                } else {
                    FixedToast.showShort(
                        this@ForgotPasswordStep1Activity,
                        "密码重置失败: ${response.message}"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "重置密码异常", e)
                // 隐藏加载动画
                pbLoading.visibility = View.INVISIBLE
                btnConfirm.isEnabled = true

                val errorMsg = if (e is IOException) {
                    e.message ?: "密码重置失败"
                } else {
                    e.message ?: "密码重置失败"
                }

                FixedToast.showShort(
                    this@ForgotPasswordStep1Activity,
                    errorMsg
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops further onTick and onFinish calls that would touch the views
        // of a destroyed activity. Coroutines in lifecycleScope are cancelled by the lifecycle
        // itself.
        countDownTimer?.cancel()
    }
}
