package com.example.danmaku.app.data.api

import android.os.Build
import android.util.Log
import com.example.danmaku.app.data.model.LoggedInUser
import com.example.danmaku.app.data.model.QQLoginApiResult
import com.example.danmaku.app.data.model.QQLoginResponse
import com.example.danmaku.app.data.model.QQLoginRequest
import com.example.danmaku.app.data.model.WeChatLoginApiResult
import com.example.danmaku.app.data.model.WeChatLoginRequest
import com.example.danmaku.app.data.model.WeChatLoginResponse
import com.example.danmaku.app.utils.SystemDetector
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 认证API实现类
 */
class AuthApiImpl(
    private val client: OkHttpClient,
    private val baseUrl: String
) : AuthApi {

    private val TAG = "AuthApiImpl"
    
    /**
     * 微信登录
     */
    override suspend fun wechatLogin(
        wechatLoginRequest: WeChatLoginRequest
    ): WeChatLoginApiResult {
        // The same platform string feeds User-Agent and X-Platform, for example
        // "DanmakuApp-Android/14". On HarmonyOS the Android release is used when no HarmonyOS
        // version is found.
        val platform = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val version = if (platform == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }
        
        // 调试日志：查看发送给后端的 appid
        Log.d(TAG, "微信登录 - appid: ${wechatLoginRequest.appid}")
        
        // 构建请求体，只包含需要的字段
        val requestMap = mutableMapOf<String, String>(
            "appid" to wechatLoginRequest.appid,
            "code" to wechatLoginRequest.code
        )
        
        // phone_number 需带 +86 前缀
        wechatLoginRequest.phone_number?.let { phone ->
            val normalizedPhone = if (phone.startsWith("+86")) phone else "+86$phone"
            requestMap["phone_number"] = normalizedPhone
        }
        
        // 如果提供了验证码，添加到请求中
        wechatLoginRequest.mobile_code?.let { requestMap["mobile_code"] = it }
        
        // Optional fields that were null are never put in the map, so they are left out of the
        // JSON instead of being sent as null.
        val jsonBody = Gson().toJson(requestMap)
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
        
        val request = Request.Builder()
            .url("$baseUrl/wxchat/wechat_login/")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$platform/$version")
            .addHeader("X-Platform", platform)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL.toString())
            .addHeader("X-Device-Brand", Build.BRAND.toString())
            .build()
        
        // execute() blocks, so the call and the body read run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                val body = response.body?.string()
                Log.d(TAG, "微信登录响应: code=${response.code}")
                
                // For a non-2xx status, the server's message is taken from the body when it
                // parses. Otherwise the HTTP reason phrase is used, and a parse error here is
                // swallowed.
                if (!response.isSuccessful) {
                    val errorBody = try {
                        Gson().fromJson(body ?: "{}", WeChatLoginResponse::class.java)
                    } catch (_: Exception) { null }
                    val errorMsg = errorBody?.message ?: response.message
                    throw IOException("微信登录失败: $errorMsg")
                }
                
                if (body.isNullOrEmpty()) {
                    throw IOException("微信登录失败: 服务器返回空响应")
                }
                
                val loginResponse = try {
                    Gson().fromJson(body, WeChatLoginResponse::class.java)
                } catch (e: Exception) {
                    throw IOException("微信登录失败: 响应格式错误 - ${e.message}")
                }
                
                // A 2xx HTTP status is not enough. The JSON envelope's own code must also be 200.
                if (loginResponse.code != 200) {
                    throw IOException("微信登录失败: ${loginResponse.message ?: "操作异常"}")
                }
                
                val loginData = loginResponse.data ?: throw IOException("微信登录失败: 服务器返回数据为空")
                
                // 检查是否需要绑定手机号
                val hasPhoneNumber = !wechatLoginRequest.phone_number.isNullOrBlank() && !wechatLoginRequest.mobile_code.isNullOrBlank()
                // Only asks for phone binding when the request lacks a phone number or a mobile
                // code. When both are supplied, the flag is ignored and login continues. The token
                // (or "" when absent) is passed on as openid.
                if (loginData.need_bind_phone == 1 && !hasPhoneNumber) {
                    return@withContext WeChatLoginApiResult.NeedBindPhone(
                        code = wechatLoginRequest.code,
                        appid = wechatLoginRequest.appid,
                        openid = loginData.token ?: ""
                    )
                }
                
                // 登录成功，构造用户信息
                val token = loginData.token
                
                // Checked only after the bind-phone branch, so a missing token fails only on the
                // full-login path.
                if (token.isNullOrBlank()) {
                    throw IOException("微信登录失败: 未获取到登录凭证")
                }
                
                // 使用 token 调用用户信息接口获取真实 user_id
                val userInfo = try {
                    // A failure while fetching user info is rethrown with the login prefix, and
                    // the login fails.
                    getUserInfo(token)
                } catch (e: Exception) {
                    throw IOException("微信登录失败: 获取用户信息失败 - ${e.message}")
                }
                
                // A null uuid and an empty uuid are both treated as having no user id.
                val userId = userInfo.uuid ?: ""
                if (userId.isEmpty()) {
                    throw IOException("微信登录失败: 未获取到用户ID")
                }
                
                // 优先使用 data.wx_member.nickname，如果没有再使用 userInfo.nickname
                val nickname = loginData.wx_member?.nickname 
                    ?: userInfo.nickname 
                    ?: ""
                
                val user = LoggedInUser(
                    user_id = userId,
                    nickname = nickname,
                    token = token
                )
                WeChatLoginApiResult.Success(user)
            } catch (e: IOException) {
                throw e
            } catch (e: Exception) {
                // Any other failure becomes an IOException, so callers only have to handle one
                // exception type. The original is kept as the cause.
                throw IOException("微信登录失败: ${e.message ?: "未知错误"}", e)
            }
        }
    }

    /**
     * QQ 登录（后端：/qqchat/app_qq_login/）
     */
    override suspend fun qqLogin(
        qqLoginRequest: QQLoginRequest
    ): QQLoginApiResult {
        val endpoint = "$baseUrl/qqchat/app_qq_login/"
        android.util.Log.i(TAG, "[QQ登录] 调后端 app_qq_login: $endpoint")

        val platform = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val version = if (platform == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }

        // 构建请求体，只包含需要的字段
        val requestMap = mutableMapOf<String, String>(
            "access_token" to qqLoginRequest.access_token,
            "openid" to qqLoginRequest.openid
        )

        val jsonBody = Gson().toJson(requestMap)
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
        
        val request = Request.Builder()
            .url(endpoint)
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$platform/$version")
            .addHeader("X-Platform", platform)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL.toString())
            .addHeader("X-Device-Brand", Build.BRAND.toString())
            .build()
        
        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                val body = response.body?.string()
                Log.d(TAG, "QQ登录响应: code=${response.code}")
                
                // For a non-2xx status, the server's message is taken from the body when it
                // parses. Otherwise the HTTP reason phrase is used, and a parse error here is
                // swallowed.
                if (!response.isSuccessful) {
                    val errorBody = try {
                        Gson().fromJson(body ?: "{}", QQLoginResponse::class.java)
                    } catch (_: Exception) { null }
                    val errorMsg = errorBody?.message ?: response.message
                    throw IOException("QQ登录失败: $errorMsg")
                }
                
                if (body.isNullOrEmpty()) {
                    throw IOException("QQ登录失败: 服务器返回空响应")
                }
                
                val qqLoginResponse = try {
                    Gson().fromJson(body, QQLoginResponse::class.java)
                } catch (e: Exception) {
                    throw IOException("QQ登录失败: 响应格式错误 - ${e.message}")
                }
                
                // A 2xx HTTP status is not enough. The JSON envelope's own code must also be 200.
                if (qqLoginResponse.code != 200) {
                    throw IOException("QQ登录失败: ${qqLoginResponse.message ?: "操作异常"}")
                }
                
                val loginData = qqLoginResponse.data ?: throw IOException("QQ登录失败: 服务器返回数据为空")
                
                // 检查是否需要绑定手机号：后端返回需要绑手机号的标识
                if (loginData.need_bind_phone == 1) {
                    // Unlike the WeChat path, any need_bind_phone of 1 returns NeedBindPhone,
                    // whatever the request held. The token may be "" here.
                    return@withContext QQLoginApiResult.NeedBindPhone(
                        token = loginData.token ?: ""
                    )
                }
                
                // 登录成功，构造用户信息
                val token = loginData.token
                
                // Checked only after the bind-phone branch, so a missing token fails only on the
                // full-login path.
                if (token.isNullOrBlank()) {
                    throw IOException("QQ登录失败: 未获取到登录凭证")
                }
                
                // 使用 token 调用用户信息接口获取真实 user_id
                val userInfo = try {
                    // A failure while fetching user info is rethrown with the login prefix, and
                    // the login fails.
                    getUserInfo(token)
                } catch (e: Exception) {
                    throw IOException("QQ登录失败: 获取用户信息失败 - ${e.message}")
                }
                
                // A null uuid and an empty uuid are both treated as having no user id.
                val userId = userInfo.uuid ?: ""
                if (userId.isEmpty()) {
                    throw IOException("QQ登录失败: 未获取到用户ID")
                }
                
                // 优先使用 data.qq_member.nickname，如果没有再使用 userInfo.nickname
                val nickname = loginData.qq_member?.nickname 
                    ?: userInfo.nickname 
                    ?: ""
                
                val user = LoggedInUser(
                    user_id = userId,
                    nickname = nickname,
                    token = token
                )
                
                QQLoginApiResult.Success(user)
            } catch (e: IOException) {
                throw e
            } catch (e: Exception) {
                throw IOException("QQ登录失败: ${e.message ?: "未知错误"}", e)
            }
        }
    }
}
