/*
 * Lets the signed-in user delete their account from a confirmation screen. onCreate inflates the
 * layout and gets a UserViewModel backed by the shared user repository. The back icon closes the
 * screen. The confirm button starts a coroutine that awaits deleteUser(). On success it shows a
 * toast and replaces the whole task with the login screen; on error it stays here and shows the
 * failure message.
 */
package com.example.danmaku.app.ui.main

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.login.LoginActivity
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.viewModel.UserViewModel
import com.example.danmaku.app.viewModel.UserViewModelFactory

import kotlinx.coroutines.launch

class DeleteAccountActivity : BaseActivity() {
    private lateinit var userViewModel: UserViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(com.example.danmaku.R.layout.activity_delete_account)

        val repository = UserInfoRepositorySingleton.getInstance(applicationContext)
        userViewModel = ViewModelProvider(this, UserViewModelFactory(repository)).get(UserViewModel::class.java)

        findViewById<ImageView>(com.example.danmaku.R.id.iv_back).setOnClickListener { finish() }

        findViewById<TextView>(com.example.danmaku.R.id.btn_confirm_delete).setOnClickListener {
            lifecycleScope.launch {
                // The coroutine runs in lifecycleScope, so it is cancelled if the activity is
                // destroyed before deleteUser() returns.
                when (val result = userViewModel.deleteUser()) {
                    is Result.Success -> {
                        FixedToast.showShort(this@DeleteAccountActivity, "账号已注销")
                        val intent = Intent(this@DeleteAccountActivity, LoginActivity::class.java)
                        // Together these flags clear the existing task, so Back cannot return to
                        // screens that relied on the deleted account.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                        finishAffinity()
                    }
                    is Result.Error -> {
                        FixedToast.showLong(this@DeleteAccountActivity, result.exception.message ?: "注销失败")
                    }
                }
            }
        }
    }
}
