/*
 * Receives the outcome of a QQ login through an IUiListener and hands the credentials to the rest
 * of the app, while onCreate itself finishes the activity straight away. If a complete response
 * carries both access_token and openid, the values are sent as a broadcast limited to this
 * package. They are also written to the private "qq_login" preferences with a timestamp, and the
 * activity finishes 300 ms later. Error, cancel, malformed or incomplete responses show a toast
 * and finish, and warnings are only logged.
 */
package com.example.danmaku.app.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONObject

class QQEntryActivity : Activity() {

    private var tencent: Tencent? = null
    
    companion object {
        private const val REQUEST_CODE_QQ_LOGIN = 11101
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 直接退出
        finish()
    }
    
    // IUiListener实现，用于处理QQ登录回调
    private val qqLoginListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            try {
                android.util.Log.d("QQEntryActivity", "QQ登录成功")
                
                // 解析QQ登录响应
                if (response is JSONObject) {
                    // optString falls back to the supplied default when a key is absent, so a
                    // missing field ends in the failure branch below instead of throwing.
                    val accessToken = response.optString("access_token", "")
                    val expiresIn = response.optString("expires_in", "")
                    val openId = response.optString("openid", "")
                    
                    android.util.Log.d("QQEntryActivity", "expires_in: $expiresIn")
                    android.util.Log.d("QQEntryActivity", "openid: $openId")
                    
                    // 使用access_token作为code，openId作为openid发送
                    if (accessToken.isNotEmpty() && openId.isNotEmpty()) {
                        // The access token is passed both as the code and as the token, so
                        // receivers see the same value under qq_code and qq_access_token.
                        sendQQCodeToLoginActivity(accessToken, openId, accessToken)
                        // 延迟finish
                        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                            finish()
                        }, 300)
                    } else {
                        android.util.Log.e("QQEntryActivity", "QQ登录成功但未获取到access_token或openid")
                        android.widget.Toast.makeText(this@QQEntryActivity, "QQ登录失败，请重试", android.widget.Toast.LENGTH_SHORT).show()
                        finish()
                    }
                } else {
                    android.util.Log.e("QQEntryActivity", "QQ登录响应格式错误: $response")
                    android.widget.Toast.makeText(this@QQEntryActivity, "QQ登录失败，请重试", android.widget.Toast.LENGTH_SHORT).show()
                    finish()
                }
            } catch (e: Exception) {
                // Any exception while handling the response ends like the other failures, with a
                // log entry, a toast and finish.
                android.util.Log.e("QQEntryActivity", "处理QQ登录成功回调异常", e)
                android.widget.Toast.makeText(this@QQEntryActivity, "QQ登录失败，请重试", android.widget.Toast.LENGTH_SHORT).show()
                finish()
            }
        }

        override fun onError(error: UiError) {
            android.util.Log.e("QQEntryActivity", "QQ登录失败，错误码: ${error.errorCode}, 错误信息: ${error.errorMessage}, 错误详情: ${error.errorDetail}")
            android.widget.Toast.makeText(this@QQEntryActivity, "QQ登录失败: ${error.errorMessage}", android.widget.Toast.LENGTH_SHORT).show()
            finish()
        }

        override fun onCancel() {
            android.util.Log.d("QQEntryActivity", "用户取消QQ登录")
            android.widget.Toast.makeText(this@QQEntryActivity, "已取消QQ登录", android.widget.Toast.LENGTH_SHORT).show()
            finish()
        }

        // Unlike the other callbacks, a warning neither shows a toast nor finishes the activity.
        override fun onWarning(code: Int) {
            android.util.Log.w("QQEntryActivity", "QQ登录警告，警告码: $code")
        }
    }
    
    /**
     * 发送QQ登录信息
     * @param code QQ授权码或access_token
     * @param openId QQ的openid
     * @param accessToken QQ的access token
     */
    private fun sendQQCodeToLoginActivity(code: String, openId: String, accessToken: String) {
        // The two hand-offs sit in separate try blocks, so a failed broadcast still lets the
        // preference write proceed, and only a preference failure shows a toast.
        try {
            // 方法1：通过广播发送
            val intent = Intent("com.example.danmaku.qq.login.success")
            intent.putExtra("qq_code", code)
            intent.putExtra("qq_openid", openId)
            intent.putExtra("qq_access_token", accessToken)
            // setPackage restricts delivery to receivers inside this application package.
            intent.setPackage(packageName) // 确保只有自己的应用能接收
            sendBroadcast(intent)
            android.util.Log.d("QQEntryActivity", "已发送QQ登录广播，openId: $openId")
        } catch (e: Exception) {
            android.util.Log.w("QQEntryActivity", "发送广播失败", e)
        }
        
        // 方法2：通过SharedPreferences保存
        try {
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background. pending_access_token_time records the save moment in epoch milliseconds.
            val prefs = getSharedPreferences("qq_login", Context.MODE_PRIVATE)
            prefs.edit()
                .putString("pending_code", code)
                .putString("pending_openid", openId)
                .putString("pending_access_token", accessToken)
                .putLong("pending_access_token_time", System.currentTimeMillis())
                .apply()
            android.util.Log.d("QQEntryActivity", "已保存QQ登录信息到SharedPreferences")
        } catch (e: Exception) {
            android.util.Log.e("QQEntryActivity", "发送QQ登录信息失败", e)
            android.widget.Toast.makeText(this, "QQ登录失败，请重试", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
