package com.example.danmaku.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.example.danmaku.app.utils.WeChatLoginHelper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信 SDK 回调入口（包名.wxapi.WXEntryActivity）：把授权码通过应用内广播和
 * "wechat_login" 偏好（pending_code / pending_code_time）交给登录页和个人中心，随即关闭。
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null

    companion object {
        private const val TAG = "WXEntryActivity"
        private const val WECHAT_LOGIN_ACTION = "com.example.danmaku.wechat.login.success"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, WeChatLoginHelper.getWeChatAppId(this), false)
        handleWeChatIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleWeChatIntent(intent)
    }

    private fun handleWeChatIntent(intent: Intent?) {
        // 不是微信发来的 Intent 时直接关闭
        val handled = try {
            api?.handleIntent(intent, this) == true
        } catch (e: Exception) {
            Log.e(TAG, "处理微信回调Intent失败", e)
            false
        }
        if (!handled) finish()
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK && !resp.code.isNullOrEmpty()) {
            sendWeChatCode(resp.code)
        } else {
            Log.w(TAG, "微信授权未完成，errCode: ${resp?.errCode}, errStr: ${resp?.errStr}")
            val message = when (resp?.errCode) {
                BaseResp.ErrCode.ERR_USER_CANCEL -> "已取消微信授权"
                BaseResp.ErrCode.ERR_AUTH_DENIED -> "微信授权被拒绝"
                else -> "微信授权失败，请重试"
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    /**
     * 两条路径互不影响：广播失败时仍写入偏好，登录页 onResume 时再读取
     */
    private fun sendWeChatCode(code: String) {
        try {
            val intent = Intent(WECHAT_LOGIN_ACTION)
            intent.putExtra("wechat_code", code)
            intent.setPackage(packageName) // 只发给本应用
            sendBroadcast(intent)
            Log.d(TAG, "已发送微信登录广播")
        } catch (e: Exception) {
            Log.w(TAG, "发送微信登录广播失败", e)
        }
        try {
            getSharedPreferences("wechat_login", Context.MODE_PRIVATE).edit()
                .putString("pending_code", code)
                .putLong("pending_code_time", System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {
            Log.e(TAG, "保存微信登录code失败", e)
        }
    }
}
