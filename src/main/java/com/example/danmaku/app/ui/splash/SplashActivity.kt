/*
 * Startup screen that runs a version check first and only then chooses between the main screen and
 * login. VersionUpdateManager gets three callbacks: the first marks an update dialog as showing,
 * the other two clear that mark and run the login check. The login check reads a saved token and
 * auto-login flag, tries auto-login in a coroutine when both are present, and schedules a delayed
 * navigation. Three flags, set through the public setters and read when delayed callbacks fire and
 * in onResume, hold navigation back during an update and let the flow resume if an install seems
 * abandoned.
 */
package com.example.danmaku.app.ui.splash

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.lifecycleScope

import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.login.LoginActivity
import com.example.danmaku.app.ui.main.MainActivity
import com.example.danmaku.app.utils.VersionUpdateManager

import kotlinx.coroutines.launch

class SplashActivity : BaseActivity() {

    /**
     * True between the first checkUpdate callback and either later one; continueToNextScreen skips
     * the login check while it is set, because the closing callback runs that check itself.
     */
    private var isShowingUpdateDialog = false  // 标记是否正在显示更新弹窗
    /**
     * Read only when a delayed navigation fires, not when it is scheduled; if it is true then,
     * that navigation is dropped, not retried, and the flow resumes only through
     * continueToNextScreen or the install timeout in onResume.
     */
    private var isUpdating = false  // 标记是否正在进行版本更新流程
    /**
     * Only decides whether onResume starts the 3-second install timeout.
     */
    private var isInstallingApk = false  // 标记是否正在安装APK

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // 设置状态栏和导航栏为白色背景
        window.statusBarColor = Color.WHITE
        window.navigationBarColor = Color.WHITE

        // 设置状态栏文字颜色为黑色（因为背景是白色）
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // 先检查版本更新
        checkVersionUpdate()
    }

    /**
     * Auto-login needs both a non-null token and AUTO_LOGIN true; a saved token with the flag
     * missing (default false) still goes to login.
     */
    private fun checkLoginStatus() {
        val sharedPref = getSharedPreferences("user_prefs", MODE_PRIVATE)
        val token = sharedPref.getString("TOKEN", null)
        val autoLogin = sharedPref.getBoolean("AUTO_LOGIN", false)

        if (token != null && autoLogin) {
            Log.d("SplashActivity", "检测到已保存的登录状态，尝试自动登录")
            attemptAutoLogin()
        } else {
            Log.d("SplashActivity", "未检测到登录状态，跳转到登录页")
            navigateToLogin()
        }
    }

    /**
     * Runs in lifecycleScope, so the coroutine is cancelled if the activity is destroyed; any
     * result other than Result.Success, and any exception, leads to login.
     */
    private fun attemptAutoLogin() {
        lifecycleScope.launch {
            try {
                val instance = UserInfoRepositorySingleton.getInstance(applicationContext)
                val result = instance.autoLogin()
                if (result is Result.Success) {
                    Log.d("SplashActivity", "自动登录成功，跳转到主页面")
                    navigateToMain()
                } else {
                    Log.d("SplashActivity", "自动登录失败，跳转到登录页")
                    navigateToLogin()
                }
            } catch (e: Exception) {
                Log.e("SplashActivity", "自动登录过程中发生异常", e)
                navigateToLogin()
            }
        }
    }

    /**
     * Main opens after 1000 ms, login after 2000 ms; in both cases isUpdating is checked only when
     * the delay ends.
     */
    private fun navigateToMain() {
        Handler(Looper.getMainLooper()).postDelayed({
            // 检查是否正在更新，如果是则不跳转
            if (isUpdating) {
                Log.d("SplashActivity", "正在更新，取消跳转到主页面")
                return@postDelayed
            }

            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }, 1000)
    }

    private fun navigateToLogin() {
        Handler(Looper.getMainLooper()).postDelayed({
            // 检查是否正在更新，如果是则不跳转
            if (isUpdating) {
                Log.d("SplashActivity", "正在更新，取消跳转到登录页")
                return@postDelayed
            }
            // Keeps a late callback from starting LoginActivity from an activity that has already
            // finished or is being torn down.
            if (isFinishing || isDestroyed) {
                return@postDelayed
            }

            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }, 2000)
    }

    private fun checkVersionUpdate() {
        try {
            // The last two lambdas both clear the dialog mark and continue to the login check;
            // only the first leaves the flow waiting.
            VersionUpdateManager.checkUpdate(
                this,
                false,
                {
                    // 标记正在显示弹窗
                    isShowingUpdateDialog = true
                },
                {
                    // 弹窗关闭后继续流程
                    isShowingUpdateDialog = false
                    // 检查登录状态，如果已登录则直接进入主页面，否则进入登录页
                    checkLoginStatus()
                },
                {
                    // 继续应用流程
                    isShowingUpdateDialog = false
                    // 检查登录状态，如果已登录则直接进入主页面，否则进入登录页
                    checkLoginStatus()
                }
            )
            Log.d("SplashActivity", "版本检查已启动")
        } catch (e: Exception) {
            // Only exceptions thrown synchronously by checkUpdate reach here; the app still goes
            // on to the login check, so the splash does not hang.
            Log.e("SplashActivity", "版本检查启动失败", e)
            isShowingUpdateDialog = false
            // 检查失败时也继续应用流程
            checkLoginStatus()
        }
    }

    /**
     * 继续应用流程
     */
    fun continueToNextScreen() {
        // 标记更新流程已完成
        isUpdating = false

        // 直接进入登录页面或主页面
        if (!isShowingUpdateDialog) {
            // When a dialog is open, nothing is done here, because closing it reaches
            // checkLoginStatus through the checkUpdate callbacks.
            checkLoginStatus()
        }
    }

    /**
     * 设置是否正在更新的标志
     */
    fun setUpdating(updating: Boolean) {
        // Only records the state; clearing it does not navigate by itself, and a navigation
        // already dropped is not restarted.
        isUpdating = updating
        Log.d("SplashActivity", "设置更新状态: $updating")
    }

    /**
     * 设置是否正在安装APK的标志
     */
    fun setInstallingApk(installing: Boolean) {
        isInstallingApk = installing
        Log.d("SplashActivity", "设置安装状态: $installing")
    }

    /**
     * Also runs right after onCreate with all flags false, so on first launch only the
     * pending-download check and the no-update log happen.
     */
    override fun onResume() {
        super.onResume()
        Log.d("SplashActivity", "========== onResume() 被调用 ==========")
        Log.d("SplashActivity", "isUpdating = $isUpdating")
        Log.d("SplashActivity", "isInstallingApk = $isInstallingApk")
        Log.d("SplashActivity", "isShowingUpdateDialog = $isShowingUpdateDialog")
        Log.d("SplashActivity", "isFinishing = $isFinishing")
        Log.d("SplashActivity", "isDestroyed = $isDestroyed")

        // 检查是否有等待安装的APK文件
        VersionUpdateManager.checkPendingDownload(this)

        // 只有在正在安装APK的情况下才启动超时定时器
        // 下载过程的更新状态不需要超时检测（下载可能需要较长时间）
        if (isInstallingApk) {
            // Each resume while the install flag is set schedules its own 3000 ms check.
            Log.d("SplashActivity", "⚠️ 检测到正在安装APK，启动3秒超时检测...")

            // 延迟检测，如果3秒后仍然没有切换到新的Activity，说明可能取消了安装
            Handler(Looper.getMainLooper()).postDelayed({
                Log.d("SplashActivity", "========== 3秒超时检测 ==========")
                Log.d("SplashActivity", "当前 isUpdating = $isUpdating")
                Log.d("SplashActivity", "当前 isInstallingApk = $isInstallingApk")
                Log.d("SplashActivity", "当前 isFinishing = $isFinishing")
                Log.d("SplashActivity", "当前 isDestroyed = $isDestroyed")

                // 如果当前仍在安装状态，说明用户可能取消了安装
                if (isInstallingApk && !isFinishing && !isDestroyed) {
                    // isUpdating is cleared before checkLoginStatus because the navigation that
                    // call schedules is cancelled if the flag is still set when it fires.
                    Log.d("SplashActivity", "❌ 用户可能取消了安装，重置更新状态并继续")
                    isUpdating = false
                    isInstallingApk = false

                    // 检查登录状态
                    checkLoginStatus()
                } else {
                    Log.d("SplashActivity", "✅ 条件不满足，不重置状态")
                }
            }, 3000)
        } else if (isUpdating) {
            // 如果只是在下载中，不需要超时检测
            Log.d("SplashActivity", "ℹ️ 正在下载中，不启动超时检测（下载可能需要较长时间）")
        } else {
            Log.d("SplashActivity", "✅ 没有进行更新流程")
        }
    }
}
