/*
 * Runs a password login screen: the login button checks that the trimmed account and password are
 * non-empty, shows a spinner, sets auto-login on the view model and calls its login. The view
 * model's loginResult LiveData drives the outcome, which hides the spinner and then shows an error
 * toast or welcomes the user and opens MainActivity. The view model must be assigned before the
 * listeners and the observer are attached, because all of them read it. The password-visibility
 * flag is the only state shared across clicks.
 */
package com.example.danmaku.app.ui.login

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.main.MainActivity
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.viewModel.LoginViewModel
import com.example.danmaku.app.viewModel.LoginViewModelFactory

class PasswordLoginActivity : BaseActivity() {
    /**
     * Assigned in onCreate before any listener or observer can run; reading it earlier would throw
     * because it is lateinit.
     */
    private lateinit var  loginViewModel: LoginViewModel
    /**
     * Records which transformation the toggle last applied; it is flipped before being applied, so
     * the first tap shows the password with the open-eye icon.
     */
    private var isPasswordVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_password_login)

        // The repository goes to the view model through the factory's constructor, and
        // ViewModelProvider keeps the same view model for this activity across configuration
        // changes.
        val repo = UserInfoRepositorySingleton.getInstance(applicationContext)

        // 2. 使用 ViewModelProvider.Factory 初始化
        loginViewModel = ViewModelProvider(
            this,
            LoginViewModelFactory(repo)
        ).get(LoginViewModel::class.java)

        val phoneEditText = findViewById<EditText>(R.id.et_phone)
        val passwordEditText = findViewById<EditText>(R.id.et_password)
        val loginButton = findViewById<ImageView>(R.id.btn_login)
        val backIcon = findViewById<ImageView>(R.id.iv_back)
        val toggleIcon = findViewById<ImageView>(R.id.iv_toggle_password)
        val forgotPassword = findViewById<TextView>(R.id.tv_forget_password)
        val loadingProgressBar = findViewById<ProgressBar>(R.id.pb_loading)

        backIcon?.setOnClickListener {
            finish()
        }

        toggleIcon?.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                passwordEditText?.transformationMethod = HideReturnsTransformationMethod.getInstance()
                toggleIcon.setImageResource(R.drawable.eye)
            } else {
                passwordEditText?.transformationMethod = PasswordTransformationMethod.getInstance()
                toggleIcon.setImageResource(R.drawable.eye_not)
            }
            // Moves the cursor to the end of the text after the transformation is swapped; when
            // the text is null, the fallback 0 keeps the index valid.
            passwordEditText?.setSelection(passwordEditText.text?.length ?: 0) // 光标移到最后
        }

        forgotPassword?.setOnClickListener {
            // 跳转到忘记密码页面
            val intent = Intent(this, ForgotPasswordStep1Activity::class.java)
            startActivity(intent)
        }

        loginButton?.setOnClickListener {
            // Trimming makes whitespace-only input count as empty, so "  " fails the check below.
            val username = phoneEditText?.text.toString().trim()
            val password = passwordEditText?.text.toString().trim()

            // The account is checked first, so when both fields are blank only the account toast
            // appears.
            if (username.isEmpty()) {
                FixedToast.showShort(this, "请输入账号")
                return@setOnClickListener
            }

            if (password.isEmpty()) {
                FixedToast.showShort(this, "请输入密码")
                return@setOnClickListener
            }

            // The spinner stays visible until the observer receives a non-null result.
            loadingProgressBar?.visibility = View.VISIBLE
            // 👇 显式设置 isAutoLogin
            loginViewModel.setAutoLogin(true)

            loginViewModel.login(username,password)
        }

        // 3. 观察 login 结果
        loginViewModel.loginResult.observe(this,) {
            // A null emission is ignored, which leaves the spinner showing.
            val loginResult = it ?: return@observe

            loadingProgressBar?.visibility = View.GONE
            // The two fields are checked independently, so a result carrying both an error and a
            // success would show the error toast and still navigate.
            if (loginResult.error != null) {
                showLoginFailed(loginResult.error)
            }
            if (loginResult.success != null) {
                updateUiWithUser(loginResult.success)
            }
        }

        // 4. 设置实时校验
        phoneEditText?.addTextChangedListener(object : TextWatcher {
            // Both fields call the same method after every edit.
            override fun afterTextChanged(s: Editable?) {
                updateLoginButtonState()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        passwordEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateLoginButtonState()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun updateUiWithUser(model: LoggedInUserView) {
        val welcome = getString(R.string.welcome)
        val displayName = model.displayName
        // 显示欢迎消息
        FixedToast.showLong(applicationContext, "$welcome $displayName")

        // 跳转到 MainActivity
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish() // 结束当前页面，避免返回键回退到登录页
    }

    /**
     * errorResId is a string resource id, resolved with getString.
     */
    private fun showLoginFailed(errorResId: Int) {
        // The id is resolved through getString, which throws Resources.NotFoundException if it is
        // not a string resource.
        FixedToast.showShort(applicationContext, getString(errorResId))
    }

    private fun updateLoginButtonState() {
        // 可扩展：根据输入内容决定是否启用登录按钮
    }
}
