/*
 * Builds the account and security screen. The UserViewModel's currentUser LiveData drives the
 * phone row: each emission with a non-blank token starts a coroutine that fetches user info
 * through the repository singleton and relabels the row. Logout goes through the same singleton
 * and, on success, restarts the app at LoginActivity in a fresh task.
 */
package com.example.danmaku.app.ui.main

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.login.LoginActivity
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.viewModel.UserViewModel
import com.example.danmaku.app.viewModel.UserViewModelFactory
import kotlinx.coroutines.launch

class AccountSecurityActivity : BaseActivity() {

    private lateinit var userViewModel: UserViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_account_security)

        // The ViewModel takes the repository as a constructor argument, so it is built through a
        // factory; ViewModelProvider returns the same instance across configuration changes.
        val repository = UserInfoRepositorySingleton.getInstance(applicationContext)
        userViewModel = ViewModelProvider(
            this,
            UserViewModelFactory(repository)
        )[UserViewModel::class.java]

        initViews()
    }

    private fun initViews() {
        // 返回按钮
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        val tvPhoneAction = findViewById<TextView>(R.id.tv_phone_action)
        // This listener only prompts the user to bind a phone; it is replaced below once a bound
        // number is found.
        findViewById<LinearLayout>(R.id.ll_phone).setOnClickListener {
            FixedToast.showShort(this, "去绑定手机号")
        }

        // 有 token 时查询并展示已绑定的手机号
        userViewModel.currentUser.observe(this) { userData ->
            userData?.token?.takeIf { it.isNotBlank() }?.let { token ->
                lifecycleScope.launch {
                    // A fetch starts on every qualifying emission; a null result ends up in the
                    // bind-prompt branch.
                    val userInfoApi = UserInfoRepositorySingleton.getInstance(applicationContext)
                        .fetchUserInfoApi(token)
                    // A leading +86 is removed, so "+86" followed by digits becomes just the
                    // digits; other numbers pass through unchanged, and blank ones become null.
                    val phoneNumber = userInfoApi?.phoneNumber
                        ?.takeIf { it.isNotBlank() }
                        ?.let { if (it.startsWith("+86")) it.removePrefix("+86") else it }

                    if (phoneNumber.isNullOrBlank()) {
                        tvPhoneAction.text = "去绑定"
                    } else {
                        tvPhoneAction.text = phoneNumber
                        // Replaces the bind-prompt listener, so a tap shows the bound number
                        // instead.
                        findViewById<LinearLayout>(R.id.ll_phone).setOnClickListener {
                            FixedToast.showShort(this@AccountSecurityActivity, "已绑定手机号: $phoneNumber")
                        }
                    }
                }
            }
        }

        // 注销账户点击跳转
        findViewById<LinearLayout>(R.id.ll_delete_account).setOnClickListener {
            startActivity(Intent(this, DeleteAccountActivity::class.java))
        }

        // 退出登录按钮
        findViewById<TextView>(R.id.btn_logout).setOnClickListener {
            // Runs in lifecycleScope, so the logout call is cancelled if the activity is destroyed
            // first.
            lifecycleScope.launch {
                // 与个人中心的退出登录相同：服务端退出并清除本地保存的登录，失败时留在本页
                when (val result = UserInfoRepositorySingleton.getInstance(applicationContext).logout()) {
                    is Result.Success -> {
                        val intent = Intent(this@AccountSecurityActivity, LoginActivity::class.java)
                        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from
                        // the login screen cannot return to signed-in pages.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        finishAffinity() // 关闭当前所有 Activity
                    }
                    is Result.Error -> FixedToast.showShort(this@AccountSecurityActivity, result.exception.message ?: "退出失败")
                }
            }
        }
    }
}
