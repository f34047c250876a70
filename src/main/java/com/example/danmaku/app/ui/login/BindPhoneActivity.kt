/*
 * Runs a screen where a signed-in user enters a phone number and an SMS code to bind a phone. The
 * get-code button checks the number and asks the user repository for a code on the IO dispatcher.
 * On success it starts a 60-second countdown that locks the button. Submit either returns the
 * phone, the code and the incoming pending third-party credentials to the caller, or closes the
 * screen. Back presses open a dialog that can log the user out and send them to the login screen.
 */
package com.example.danmaku.app.ui.login

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.FixedToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BindPhoneActivity : com.example.danmaku.app.ui.BaseActivity() {

    /**
     * Holds the one running resend countdown; startCountDown replaces it and onDestroy cancels it.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar() // 沉浸式状态栏配置
        setContentView(R.layout.activity_bind_phone)

        val etPhone = findViewById<EditText>(R.id.et_phone)
        val etVerification = findViewById<EditText>(R.id.et_verification)
        val tvGetVerification = findViewById<TextView>(R.id.tv_get_verification)
        val btnSubmit = findViewById<ImageView>(R.id.btn_submit)
        val ivBack = findViewById<ImageView>(R.id.iv_back)
        // loading进度条
        val pbLoading = findViewById<ProgressBar>(R.id.pb_loading)


        // 返回按钮逻辑
        ivBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed() // ↩️ 返回上一页
        }

        // 获取验证码按钮逻辑
        tvGetVerification.setOnClickListener {
            // Trimming means input made only of spaces counts as empty.
            val phone = etPhone.text.toString().trim()
            if (phone.isEmpty()) {
                FixedToast.showShort(this, "请输入手机号")
                return@setOnClickListener
            } else if (!isValidPhoneNumber(phone)) {
                FixedToast.showShort(this, "请输入有效的手机号码")
                return@setOnClickListener
            } else {
                // 调用验证码发送接口
                lifecycleScope.launch {
                    val userInfoRepository =
                        UserInfoRepositorySingleton.getInstance(applicationContext)

                    // The send runs on the IO dispatcher; only the true or false result comes back
                    // to the main thread to show a toast and touch the views.
                    val ok = withContext(Dispatchers.IO) {
                        userInfoRepository.sendVerificationCode(phone)
                    }
                    if(ok) {
                        FixedToast.showShort(this@BindPhoneActivity, "验证码已发送~")
                        // The countdown starts only after a confirmed send, so a failed send
                        // leaves the button enabled for another try.
                        startCountDown(tvGetVerification) // ✅ 触发倒计时
                    } else {
                        FixedToast.showShort(this@BindPhoneActivity, "验证码发送失败")
                    }
                }
            }
        }

        btnSubmit.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            val code = etVerification.text.toString().trim()
            // Checks run in order: empty phone, then empty code, then phone format, so only the
            // first problem is shown.
            when {
                phone.isEmpty() -> FixedToast.showShort(this, "请输入手机号")
                code.isEmpty() -> FixedToast.showShort(this, "请输入验证码")
                !isValidPhoneNumber(phone) -> FixedToast.showShort(this, "请输入有效的手机号码")
                else -> {
                    // 获取传递过来的绑定类型
                    val type = intent.getStringExtra("pending_type")

                    // Only "wechat" and "qq" produce a result intent; a missing or any other
                    // pending_type goes to the else branch.
                    if (type == "wechat" || type == "qq") {
                        val resultIntent = Intent().apply {
                            putExtra("pending_type", type)
                            putExtra("phone", phone)
                            putExtra("mobile_code", code)
                            // Each login type copies only its own pending credentials from the
                            // incoming intent, so the caller can finish that login together with
                            // the phone and code.
                            when (type) {
                                "wechat" -> {
                                    putExtra("wechat_code", intent.getStringExtra("wechat_code"))
                                    putExtra("wechat_appid", intent.getStringExtra("wechat_appid"))
                                    putExtra("wechat_token", intent.getStringExtra("wechat_token"))
                                }
                                "qq" -> {
                                    putExtra("qq_token", intent.getStringExtra("qq_token"))
                                }
                            }
                        }
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    } else {
                        // Any other pending_type finishes without a result unless
                        // from_personal_center is set, in which case the caller gets RESULT_OK
                        // with no data.
                        FixedToast.showShort(this, "该功能暂未开放")
                        // 如果是从个人中心来的，返回成功标识
                        if (intent.getBooleanExtra("from_personal_center", false)) {
                            setResult(Activity.RESULT_OK)
                        }
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Back presses show the logout dialog instead of leaving, so the user cannot skip binding
     * without choosing to log out.
     */
    override fun onBackPressed() {
        // 显示确认退出登录的对话框
        showExitConfirmDialog()
    }

    /**
     * 显示确认退出登录的对话框
     */
    private fun showExitConfirmDialog() {
        // 创建自定义对话框
        val dialogView = layoutInflater.inflate(R.layout.dialog_personal_center_confirm, null)
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvDialogMessage = dialogView.findViewById<TextView>(R.id.tv_dialog_message)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)

        // 设置对话框内容
        tvDialogTitle.text = "提示"
        tvDialogMessage?.text = "未绑定手机号将无法使用部分功能，是否退出登录？"
        tvCancel.text = "取消"
        tvConfirm.text = "退出登录"

        // 创建并显示对话框
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        // 设置对话框窗口透明背景并铺满全屏
        dialog.window?.apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.MATCH_PARENT)
        }

        // 取消按钮点击事件
        tvCancel.setOnClickListener {
            dialog.dismiss()
            // 取消退出登录
        }

        // 确认退出登录按钮点击事件
        tvConfirm.setOnClickListener {
            dialog.dismiss()

            // 调用登出接口
            lifecycleScope.launch {
                val userInfoRepository =
                    UserInfoRepositorySingleton.getInstance(applicationContext)

                // A Result.Success from logout opens the login screen; a Result.Error keeps the
                // user here and shows a toast.
                val result = withContext(Dispatchers.IO) {
                    userInfoRepository.logout()
                }

                when (result) {
                    is Result.Success -> {
                        // 登出成功，跳转到登录页面并清空任务栈
                        val intent = Intent(this@BindPhoneActivity, LoginActivity::class.java)
                        // CLEAR_TASK together with NEW_TASK clears the whole back stack, so going
                        // back from the login screen cannot return to signed-in screens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        finish()
                    }
                    is Result.Error -> {
                        FixedToast.showShort(this@BindPhoneActivity, "退出失败")
                    }
                }
            }
        }

        // 显示对话框
        dialog.show()
    }

    fun startCountDown(tvGetVerification: TextView) {
        // Cancelling first keeps a second timer from writing over the label or enabling the button
        // while the first is still running.
        countDownTimer?.cancel() // 取消之前的
        tvGetVerification.isEnabled = false

        // A 60000 ms total with 1000 ms ticks updates the label about once a second until onFinish
        // resets the text and enables the button again.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division rounds down: 59999 ms left shows "59s" and 1500 ms left shows
                // "1s".
                val seconds = millisUntilFinished / 1000
                tvGetVerification.text = "重新获取 ${seconds}s"
            }

            override fun onFinish() {
                tvGetVerification.text = "获取验证码"
                tvGetVerification.isEnabled = true
            }
        }.start()
    }

    /**
     * Accepts an optional "+86", then "1", then a digit from 3 to 9, then nine more digits, so 11
     * digits in total. "13812345678" and "+8613812345678" match. "12812345678" fails on its second
     * digit, and spaces or dashes inside the number also fail.
     */
    private fun isValidPhoneNumber(phone: String): Boolean {
        // 匹配国内手机号（支持+86）
        val regex = Regex("^(\\+86)?1[3-9]\\d{9}$")
        return regex.matches(phone)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the ticks so the timer does not keep updating the views of a destroyed activity.
        countDownTimer?.cancel()
    }
}
