/*
 * Reports mobile feature-usage events to the backend. report reads the token and nickname from the
 * "user_prefs" preferences, trims the text, and builds a PointLogRequest with fixed mobile source
 * and android channel. It then sends the request on a background IO coroutine. The four report*
 * wrappers only supply a fixed type number and name. With no stored token nothing is sent, and
 * failures or non-200 codes are only logged.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.util.Log
import com.example.danmaku.app.data.api.AuthApiImpl
import com.example.danmaku.app.data.model.PointLogRequest
import com.example.danmaku.network.OkHttpClientProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 移动端功能使用埋点上报
 */
object PointLogHelper {

    private const val TAG = "PointLogHelper"
    private const val SOURCE_MOBILE = "mobile"
    private const val CHANNEL_ANDROID = "android"

    /**
     * SupervisorJob stops one failed report from cancelling the scope, so later launches still
     * run, and the IO dispatcher keeps the network call off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun getAuthApi(context: Context): AuthApiImpl {
        return AuthApiImpl(OkHttpClientProvider.createClient())
    }

    private fun getToken(context: Context): String? {
        val prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
        return prefs.getString("TOKEN", null)
    }

    private fun getUsername(context: Context): String {
        val prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
        return prefs.getString("NICKNAME", null) ?: "guest"
    }

    /**
     * 上报埋点（异步，失败仅打日志不影响主流程）
     */
    fun report(
        context: Context,
        typeNo: String,
        typeName: String,
        objTxt: String,
        siteUrl: String? = null
    ) {
        // Returns silently when no token is stored, so a user who is not logged in produces no
        // events.
        val token = getToken(context) ?: return
        val username = getUsername(context)
        // objTxt 最多保留 2000 个字符
        val maxLen = 2000
        // For example, a 2500-character text is cut to its first 2000 characters, while shorter
        // text passes unchanged.
        val safeObj = if (objTxt.length > maxLen) objTxt.take(maxLen) else objTxt
        val request = PointLogRequest(
            type_no = typeNo,
            type_name = typeName,
            obj_txt = safeObj,
            source = SOURCE_MOBILE,
            channel = CHANNEL_ANDROID,
            username = username,
            site_url = siteUrl
        )
        scope.launch {
            try {
                val api = getAuthApi(context)
                // Adds the Bearer prefix only when it is missing, so a token stored with or
                // without it yields the same header.
                val auth = if (token.startsWith("Bearer ")) token else "Bearer $token"
                val response = api.addPointLog(auth, request)
                if (response.code != 200) {
                    Log.w(TAG, "埋点 $typeNo 返回: ${response.code} ${response.message}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "埋点上报失败 typeNo=$typeNo", e)
            }
        }
    }

    /** 4 发送弹幕内容 */
    fun reportSendDanmaku(context: Context, content: String) {
        report(context, "4", "发送弹幕内容", content)
    }

    /** 5 弹幕回复的内容 */
    fun reportDanmakuReply(context: Context, content: String) {
        report(context, "5", "弹幕回复的内容", content)
    }

    /** 6 发送的人设 */
    fun reportSendPersonaPrompt(context: Context, prompt: String) {
        report(context, "6", "发送的人设", prompt)
    }

    /** 7 回复的人设 */
    fun reportReplyPersona(context: Context, characterInfo: String) {
        report(context, "7", "回复的人设", characterInfo)
    }
}
