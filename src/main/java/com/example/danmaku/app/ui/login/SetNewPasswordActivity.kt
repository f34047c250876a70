/*
 * Lets a user set a new password once an earlier step has passed a phone number and a verification
 * code in the Intent extras, then sends code, phone and password to the auth API. onCreate reads
 * both extras and finishes at once if either is empty; only after that are views bound, the API
 * built and listeners attached. Two text watchers run a live check that dims and blocks the
 * confirm button, and a click runs a stricter check with toasts before resetPassword starts a
 * coroutine. A response code of 200 opens LoginActivity and closes this screen; any other code or
 * an exception restores the button and shows the failure message.
 */
package com.example.danmaku.app.ui.login

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import com.example.danmaku.R
import com.example.danmaku.app.data.api.AuthApiImpl
import com.example.danmaku.app.data.model.ResetPasswordRequest
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.network.OkHttpClientProvider
import kotlinx.coroutines.launch

/**
 * 设置新密码页
 */
class SetNewPasswordActivity : BaseActivity() {
    
    private lateinit var etNewPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var btnConfirm: ImageView
    private lateinit var pbLoading: ProgressBar
    private lateinit var ivBack: ImageView
    private lateinit var ivNewPasswordToggle: ImageView
    private lateinit var ivConfirmPasswordToggle: ImageView
    private lateinit var authApi: AuthApiImpl
    
    /**
     * Both flags start false, meaning hidden; each toggle click passes the old value to
     * togglePasswordVisibility and only then flips it.
     */
    private var isNewPasswordVisible = false
    private var isConfirmPasswordVisible = false
    
    /**
     * Empty string stands for a missing extra, and the check in onCreate ends the activity in that
     * case.
     */
    private var phone: String = ""
    private var code: String = ""
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setupStatusBar()
        setContentView(R.layout.activity_set_new_password)
        
        // 获取参数
        phone = intent.getStringExtra(EXTRA_PHONE) ?: ""
        code = intent.getStringExtra(EXTRA_CODE) ?: ""
        
        // Returning here skips initViews, initApi and setupListeners, so no lateinit field is read
        // on this path before finish.
        if (phone.isEmpty() || code.isEmpty()) {
            FixedToast.showShort(this, "参数错误")
            finish()
            return
        }
        
        initViews()
        initApi()
        setupListeners()
    }
    
    private fun initViews() {
        etNewPassword = findViewById(R.id.et_new_password)
        etConfirmPassword = findViewById(R.id.et_confirm_password)
        btnConfirm = findViewById(R.id.btn_confirm)
        pbLoading = findViewById(R.id.pb_loading)
        ivBack = findViewById(R.id.iv_back)
        ivNewPasswordToggle = findViewById(R.id.iv_new_password_toggle)
        ivConfirmPasswordToggle = findViewById(R.id.iv_confirm_password_toggle)
    }
    
    private fun initApi() {
        authApi = AuthApiImpl(OkHttpClientProvider.client)
    }
    
    private fun setupListeners() {
        // 返回按钮
        ivBack.setOnClickListener {
            finish()
        }
        
        // 新密码输入监听
        etNewPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validatePasswords()
            }
        })
        
        // 确认密码输入监听
        etConfirmPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validatePasswords()
            }
        })
        
        // 新密码显示/隐藏切换
        ivNewPasswordToggle.setOnClickListener {
            // The flag is read before it flips: with false the text becomes visible, and the flag
            // then becomes true for the next click.
            togglePasswordVisibility(etNewPassword, ivNewPasswordToggle, isNewPasswordVisible)
            isNewPasswordVisible = !isNewPasswordVisible
        }
        
        // 确认密码显示/隐藏切换
        ivConfirmPasswordToggle.setOnClickListener {
            togglePasswordVisibility(etConfirmPassword, ivConfirmPasswordToggle, isConfirmPasswordVisible)
            isConfirmPasswordVisible = !isConfirmPasswordVisible
        }
        
        // 确认按钮
        btnConfirm.setOnClickListener {
            // Input is trimmed, so " abc123 " counts as six characters and surrounding spaces are
            // never sent.
            val newPassword = etNewPassword.text.toString().trim()
            val confirmPassword = etConfirmPassword.text.toString().trim()
            
            // The rules are checked again here, with one toast for the first failure, so an
            // invalid click reports why instead of sending a request.
            if (validatePasswordInput(newPassword, confirmPassword)) {
                resetPassword(newPassword)
            }
        }
    }
    
    /**
     * 切换密码显示/隐藏
     */
    private fun togglePasswordVisibility(editText: EditText, imageView: ImageView, isVisible: Boolean) {
        // isVisible is the state before the click: true switches to the masked password variation
        // with the eye_not icon, and false switches to the visible variation with the eye icon.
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
     * 验证密码输入（实时验证，用于启用/禁用按钮）
     */
    private fun validatePasswords() {
        val newPassword = etNewPassword.text.toString().trim()
        val confirmPassword = etConfirmPassword.text.toString().trim()
        
        // Uses the same six-character minimum as validatePasswordInput: "abc12" twice fails on
        // length, while "abc123" twice passes.
        val isValid = newPassword.isNotEmpty() && 
                      confirmPassword.isNotEmpty() && 
                      newPassword.length >= 6 &&
                      newPassword == confirmPassword
        
        // Invalid input shows the button at half opacity and makes it not clickable; valid input
        // restores full opacity.
        btnConfirm.alpha = if (isValid) 1.0f else 0.5f
        btnConfirm.isClickable = isValid
    }
    
    /**
     * 验证密码输入（提交时验证，显示错误提示）
     */
    private fun validatePasswordInput(newPassword: String, confirmPassword: String): Boolean {
        // Checks run in a fixed order and stop at the first failure, so "abc" with an empty
        // confirmation reports the length rule, not the missing confirmation.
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
     * Only the phone number is logged; the code and the password are left out.
     */
    private fun resetPassword(newPassword: String) {
        Log.d(TAG, "开始重置密码: phone=$phone")
        
        // 显示加载动画
        pbLoading.visibility = View.VISIBLE
        // The button stays disabled while the request is in flight; it is enabled again on both
        // the response path and the exception path.
        btnConfirm.isEnabled = false
        
        // lifecycleScope runs on the main dispatcher and is cancelled when the activity is
        // destroyed, so views can be updated after the suspending call.
        lifecycleScope.launch {
            try {
                val request = ResetPasswordRequest(
                    code,
                    phone,
                    newPassword
                )
                val response = authApi.resetPassword(request)
                
                // 隐藏加载动画
                pbLoading.visibility = View.INVISIBLE
                btnConfirm.isEnabled = true
                
                // Only code 200 counts as success; any other code shows the server's message and
                // leaves the user on this screen.
                if (response.code == 200) {
                    FixedToast.showShort(this@SetNewPasswordActivity, "密码重置成功！")
                    
                    // 跳转到登录页
                    val intent = Intent(this@SetNewPasswordActivity, LoginActivity::class.java)
                    // CLEAR_TOP removes any activities above an existing LoginActivity in the
                    // task, so Back does not return to the reset screens.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                } else {
                    FixedToast.showShort(this@SetNewPasswordActivity, 
                        "密码重置失败: ${response.message}")
                }
            } catch (e: Exception) {
                // Any exception from building the request or from the call lands here and gets the
                // same restore of the spinner and button as the non-200 path.
                Log.e(TAG, "重置密码异常", e)
                // 隐藏加载动画
                pbLoading.visibility = View.INVISIBLE
                btnConfirm.isEnabled = true
                FixedToast.showShort(this@SetNewPasswordActivity, 
                    "密码重置失败: ${e.message}")
            }
        }
    }
    
    /**
     * Callers must put both EXTRA_PHONE and EXTRA_CODE with non-empty values, or onCreate closes
     * the screen.
     */
    companion object {
        private const val TAG = "SetNewPassword"
        const val EXTRA_PHONE = "extra_phone"
        const val EXTRA_CODE = "extra_code"
    }
}
