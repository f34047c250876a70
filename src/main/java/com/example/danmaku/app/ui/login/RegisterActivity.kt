/*
 * Drives a phone-number registration screen that requests an SMS verification code, checks the
 * form, and submits it through AuthApiImpl. onCreate binds views, builds the API client and wires
 * listeners, in that order. The "get code" tap runs sendVerificationCode and then a 60-second
 * countdown. The confirm tap runs validateAllInputs and then register, which opens LoginActivity
 * when the server answers with code 200. The isCountingDown flag is shared between the tap
 * handler, the send coroutine and the timer, and stops duplicate code requests. The timer is
 * cancelled in onDestroy.
 */
package com.example.danmaku.app.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.example.danmaku.R
import com.example.danmaku.app.data.api.AuthApiImpl
import com.example.danmaku.app.data.model.RegisterRequest
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.network.OkHttpClientProvider
import java.util.regex.Pattern
import kotlinx.coroutines.launch

class RegisterActivity : BaseActivity() {

    companion object {
        private const val TAG = "RegisterActivity"
    }

    private lateinit var ivBack: ImageView
    private lateinit var etPhone: EditText
    private lateinit var etVerification: EditText
    private lateinit var tvGetVerification: TextView
    private lateinit var etPassword: EditText
    private lateinit var ivPasswordToggle: ImageView
    private lateinit var etConfirmPassword: EditText
    private lateinit var ivConfirmPasswordToggle: ImageView
    private lateinit var btnConfirm: Button
    private lateinit var pbLoading: ProgressBar

    /**
     * Stays null until the first successful code send, so onDestroy uses a safe call.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * True from the moment a send starts until the send fails or the countdown finishes, not only
     * while the timer runs.
     */
    private var isCountingDown = false

    /**
     * Assigned in initApi, so it is usable only after onCreate has run.
     */
    lateinit var authApi: AuthApiImpl

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // Views must be bound before setupListeners, because the listeners capture these lateinit
        // fields.
        initViews()
        initApi()
        setupListeners()
    }

    private fun initViews() {
        ivBack = findViewById(R.id.iv_back)
        etPhone = findViewById(R.id.et_phone)
        etVerification = findViewById(R.id.et_verification)
        tvGetVerification = findViewById(R.id.tv_get_verification)
        etPassword = findViewById(R.id.et_password)
        ivPasswordToggle = findViewById(R.id.iv_password_toggle)
        etConfirmPassword = findViewById(R.id.et_confirm_password)
        ivConfirmPasswordToggle = findViewById(R.id.iv_confirm_password_toggle)
        btnConfirm = findViewById(R.id.btn_confirm)
        pbLoading = findViewById(R.id.pb_loading)
    }

    private fun initApi() {
        authApi = AuthApiImpl(OkHttpClientProvider.client)
    }

    private fun setupListeners() {
        // 返回按钮
        ivBack.setOnClickListener {
            finish()
        }

        // 获取验证码
        tvGetVerification.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            // The phone is trimmed before matching, so surrounding spaces do not make a valid
            // number fail.
            if (isValidPhone(phone)) {
                // Taps while the code is being sent and during the 60-second countdown are ignored
                // without a message.
                if (!isCountingDown) {
                    sendVerificationCode(phone)
                }
            } else {
                FixedToast.showShort(this, "请输入正确的手机号")
            }
        }

        // 密码可见性切换
        ivPasswordToggle.setOnClickListener {
            togglePasswordVisibility(etPassword, ivPasswordToggle)
        }

        ivConfirmPasswordToggle.setOnClickListener {
            togglePasswordVisibility(etConfirmPassword, ivConfirmPasswordToggle)
        }

        // 输入变化监听
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validateInputs()
            }
        }

        etPhone.addTextChangedListener(textWatcher)
        etVerification.addTextChangedListener(textWatcher)
        etPassword.addTextChangedListener(textWatcher)
        etConfirmPassword.addTextChangedListener(textWatcher)

        // 确定按钮
        btnConfirm.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            val verification = etVerification.text.toString().trim()
            val password = etPassword.text.toString().trim()
            val confirmPassword = etConfirmPassword.text.toString().trim()

            if (validateAllInputs(phone, verification, password, confirmPassword)) {
                register(phone, verification, password)
            }
        }
    }

    private fun sendVerificationCode(phone: String) {
        // The flag is set before the network call, so further taps during the request are ignored
        // and not sent twice.
        isCountingDown = true
        // lifecycleScope cancels this coroutine when the activity is destroyed, so a pending
        // request stops with the screen.
        lifecycleScope.launch {
            try {
                val success = authApi.sendVerification(phone)
                if (success) {
                    FixedToast.showShort(this@RegisterActivity, "验证码已发送")
                    startCountDown()
                } else {
                    // The flag is cleared on failure so the user can tap again right away, with no
                    // countdown.
                    isCountingDown = false
                    FixedToast.showShort(this@RegisterActivity, "验证码发送失败")
                }
            } catch (e: Exception) {
                Log.e(TAG, "发送验证码失败", e)
                isCountingDown = false
                FixedToast.showShort(this@RegisterActivity, "验证码发送失败: ${e.message}")
            }
        }
    }

    private fun startCountDown() {
        isCountingDown = true
        // Disabling the view also blocks clicks, on top of the isCountingDown check.
        tvGetVerification.isEnabled = false

        // Runs for 60000 ms total and ticks every 1000 ms on the main thread, so onTick can update
        // the TextView directly.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so a tick at 59998 ms shows "59s", not "60s".
                val seconds = millisUntilFinished / 1000
                tvGetVerification.text = "重新获取 ${seconds}s"
            }

            override fun onFinish() {
                isCountingDown = false
                tvGetVerification.isEnabled = true
                tvGetVerification.text = "获取验证码"
            }
        }.start()
    }

    private fun register(phone: String, verification: String, password: String) {
        // Shows the spinner and disables confirm, so a second tap cannot start a parallel
        // registration.
        showLoading(true)

        lifecycleScope.launch {
            try {
                val request = RegisterRequest(
                    code = verification,
                    phone_number = phone,
                    password = password
                )

                val response = authApi.register(request)
                // The spinner is hidden before the result is checked, so it clears on both success
                // and server rejection.
                showLoading(false)

                // Only code 200 counts as success. Any other code shows the server's message and
                // the user stays on this screen.
                if (response.code == 200) {
                    FixedToast.showShort(this@RegisterActivity, "注册成功！")
                    // 返回登录页面
                    val intent = Intent(this@RegisterActivity, LoginActivity::class.java)
                    // With CLEAR_TOP, if LoginActivity is already in the task, the activities
                    // above it are closed. The finish call then removes this screen as well.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    finish()
                } else {
                    FixedToast.showShort(this@RegisterActivity, "注册失败: ${response.message}")
                }

            } catch (e: Exception) {
                showLoading(false)
                Log.e(TAG, "注册失败", e)
                FixedToast.showShort(this@RegisterActivity, "注册失败: ${e.message}")
            }
        }
    }

    /**
     * This is only a light check that enables the button: all fields non-empty and the passwords
     * equal. Length and format rules are left to validateAllInputs on click.
     */
    private fun validateInputs() {
        val phone = etPhone.text.toString().trim()
        val verification = etVerification.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val confirmPassword = etConfirmPassword.text.toString().trim()

        val isValid = phone.isNotEmpty() && verification.isNotEmpty() && 
                     password.isNotEmpty() && confirmPassword.isNotEmpty() && 
                     password == confirmPassword

        btnConfirm.isEnabled = isValid
    }

    /**
     * Checks run in order and stop at the first failure, so only one toast appears. For example, a
     * valid phone with code "123" fails at the length check and never reaches the password checks.
     */
    private fun validateAllInputs(phone: String, verification: String, password: String, confirmPassword: String): Boolean {
        if (!isValidPhone(phone)) {
            FixedToast.showShort(this, "请输入正确的手机号")
            return false
        }

        // Requires at least 4 characters. Longer codes are accepted without an upper limit.
        if (verification.length < 4) {
            FixedToast.showShort(this, "请输入正确的验证码")
            return false
        }

        // The length is measured after trim, so "  abc12 " counts as 5 characters and is rejected.
        if (password.length < 6) {
            FixedToast.showShort(this, "密码长度不能少于6位")
            return false
        }

        if (password != confirmPassword) {
            FixedToast.showShort(this, "两次输入的密码不一致")
            return false
        }

        return true
    }

    private fun isValidPhone(phone: String): Boolean {
        // Matches exactly 11 digits: a leading 1, a second digit from 3 to 9, then nine more
        // digits. "13812345678" passes, while "12345678901" fails on its second digit.
        val pattern = Pattern.compile("^1[3-9]\\d{9}$")
        return pattern.matcher(phone).matches()
    }

    private fun togglePasswordVisibility(editText: EditText, imageView: ImageView) {
        // The check is equality with the text class plus the password variation, so any other
        // starting inputType takes the else branch on the first tap and becomes password mode.
        if (editText.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            editText.inputType = InputType.TYPE_CLASS_TEXT
            imageView.setImageResource(R.drawable.eye)
        } else {
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            imageView.setImageResource(R.drawable.eye_not)
        }
        // Places the cursor after the last character, so editing continues at the end after the
        // inputType change.
        editText.setSelection(editText.text.length)
    }

    private fun showLoading(show: Boolean) {
        // INVISIBLE rather than GONE keeps the spinner's space in the layout, so the other views
        // do not shift.
        pbLoading.visibility = if (show) View.VISIBLE else View.INVISIBLE
        btnConfirm.isEnabled = !show
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further ticks from writing to tvGetVerification once the activity is destroyed.
        countDownTimer?.cancel()
    }
}
