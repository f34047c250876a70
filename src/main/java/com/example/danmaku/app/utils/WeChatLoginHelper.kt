/*
 * Wraps the WeChat OpenSDK calls needed to start a login and keeps the app ID used for them. The
 * expected sequence is getWeChatAppId, then initWeChat with that ID, then requestWeChatLogin with
 * the returned IWXAPI. saveWeChatAppId writes the fallback value that getWeChatAppId reads. The
 * object holds no state beyond its log tag, so callers must keep the IWXAPI instance themselves.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WeChatLoginHelper {
    
    private const val TAG = "WeChatLoginHelper"
    
    /**
     * 初始化微信SDK
     */
    fun initWeChat(context: Context, appId: String): IWXAPI? {
        return try {
            // The true argument enables the SDK's signature check.
            val api = WXAPIFactory.createWXAPI(context, appId, true)
            // 注册到微信
            val isRegistered = api.registerApp(appId)
            Log.d(TAG, "微信SDK注册结果: $isRegistered")
            
            if (isRegistered) {
                Log.d(TAG, "微信SDK注册成功")
            } else {
                Log.e(TAG, "微信SDK注册失败")
            }
            // The API is returned even when registerApp reports failure; null comes back only when
            // an exception is thrown.
            api
        } catch (e: Exception) {
            Log.e(TAG, "初始化微信SDK异常", e)
            null
        }
    }
    
    /**
     * 发起微信登录请求
     */
    fun requestWeChatLogin(api: IWXAPI?): Boolean {
        if (api == null) {
            Log.e(TAG, "微信API未初始化")
            return false
        }
        
        // The null-API case and the not-installed case both return false, like a failed send, so
        // callers cannot tell them apart from the result alone.
        if (!api.isWXAppInstalled) {
            Log.e(TAG, "未安装微信")
            return false
        }
        
        return try {
            val req = SendAuth.Req().apply {
                scope = "snsapi_userinfo"
                // Appending the current time gives requests made in different milliseconds
                // distinct state values.
                state = "wechat_login_state_${System.currentTimeMillis()}"
            }
            
            // true here means the request was handed to WeChat, not that the user authorized the
            // login.
            val result = api.sendReq(req)
            Log.d(TAG, "发送微信登录请求结果: $result")
            result
        } catch (e: Exception) {
            Log.e(TAG, "发起微信登录异常", e)
            false
        }
    }
    
    /**
     * 获取应用中配置的微信AppID
     */
    fun getWeChatAppId(context: Context): String {
        // 首先尝试从AndroidManifest中读取
        try {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName, 
                PackageManager.GET_META_DATA
            )
            val appId = appInfo.metaData?.getString("wechat_app_id")
            // The placeholder YOUR_WECHAT_APP_ID is treated as unset, so a manifest still holding
            // it falls through to the saved value.
            if (!appId.isNullOrEmpty() && appId != "YOUR_WECHAT_APP_ID") {
                return appId
            }
        } catch (e: Exception) {
            Log.e(TAG, "从meta-data读取微信AppID失败", e)
        }
        
        // 从SharedPreferences读取
        val prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
        // Uses the same file and key that saveWeChatAppId writes.
        val savedAppId = prefs.getString("wechat_app_id", "")
        if (!savedAppId.isNullOrEmpty() && savedAppId != "YOUR_WECHAT_APP_ID") {
            return savedAppId
        }
        
        // 都没有的话返回默认AppID
        Log.w(TAG, "未找到微信AppID配置，使用默认AppID")
        // Reached when neither source has a non-empty, non-placeholder value, for example when the
        // meta-data is missing and nothing was saved.
        return "YOUR_DEFAULT_WECHAT_APP_ID"
    }
    
    /**
     * 保存微信AppID到SharedPreferences
     */
    fun saveWeChatAppId(context: Context, appId: String) {
        val prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getWeChatAppId call already sees the new value. Saving an empty string makes
        // that lookup treat the ID as unset.
        prefs.edit().putString("wechat_app_id", appId).apply()
    }
}
