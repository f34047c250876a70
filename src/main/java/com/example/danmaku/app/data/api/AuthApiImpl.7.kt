package com.example.danmaku.app.data.api

import android.os.Build
import android.util.Log
import com.example.danmaku.app.data.model.CheckinMonthRequest
import com.example.danmaku.app.data.model.CheckinMonthResponse
import com.example.danmaku.app.data.model.CheckinResponse
import com.example.danmaku.app.data.model.LogoutResponse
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
 * Implements AuthApi over the shared OkHttp client. Every call logs its traffic and turns any
 * failure, including a non-2xx status, into an IOException.
 */
class AuthApiImpl(
    private val client: OkHttpClient,
    private val baseUrl: String
) : AuthApi {

    override suspend fun logout(token: String): LogoutResponse {
        val platform = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        // On HarmonyOS an unknown version shows up as "Unknown" here, while the other calls fall
        // back to Build.VERSION.RELEASE.
        val osVersion = if (platform == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: "Unknown"
        } else {
            Build.VERSION.RELEASE
        }
        val requestBody = "".toRequestBody("application/json".toMediaType())
        // The token is sent exactly as passed. Unlike the other calls, no "Bearer " prefix is
        // added.
        val request = Request.Builder()
            .url("$baseUrl/auth/add_logout_log/")
            .post(requestBody)
            .addHeader("Authorization", token)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$platform/$osVersion")
            .addHeader("X-Platform", platform)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL.toString())
            .addHeader("X-Device-Brand", Build.BRAND.toString())
            .build()
        Log.d("AuthApiImpl", "退出登录请求URL: ${request.url}")
        // Authorization 值不写入日志
        val loggedHeaders = request.headers.newBuilder().set("Authorization", "***").build()
        Log.d("AuthApiImpl", "退出登录请求头: $loggedHeaders")
        // execute() blocks the thread, so the call runs on the IO dispatcher rather than on the
        // caller's dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                Log.d("AuthApiImpl", "退出登录响应状态码: ${response.code}")
                Log.d("AuthApiImpl", "退出登录响应消息: ${response.message}")
                if (!response.isSuccessful) {
                    // A response body can be read only once. This read happens only on the failure
                    // path, which throws, so the later read never runs after it.
                    Log.e("AuthApiImpl", "退出登录失败，错误响应: ${response.body?.string()}")
                    throw IOException("退出登录失败: ${response.message}")
                }
                val responseBody = response.body?.string()
                Log.d("AuthApiImpl", "退出登录后端返回的完整JSON响应: $responseBody")
                val gson = Gson()
                val logoutResponse = gson.fromJson(responseBody, LogoutResponse::class.java)
                Log.d("AuthApiImpl", "解析后的退出登录响应: $logoutResponse")
                logoutResponse
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "退出登录过程中发生异常", e)
                throw IOException("退出登录异常", e)
            }
        }
    }

    override suspend fun getCheckinsMonth(token: String, request: CheckinMonthRequest): CheckinMonthResponse {
        // Adds the prefix only when it is missing: "abc" becomes "Bearer abc", and "Bearer abc" is
        // left unchanged. The check is case-sensitive, so "bearer abc" becomes "Bearer bearer
        // abc".
        val correctedToken = if (token.startsWith("Bearer ")) token else "Bearer $token"

        // 根据系统版本动态设置 User-Agent
        val platform = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val osVersion = if (platform == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }

        // The body is the Gson serialisation of the request's fields.
        val jsonBody = Gson().toJson(request)
        Log.d("AuthApiImpl", "获取签到记录请求体: $jsonBody")
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
        val httpRequest = Request.Builder()
            .url("${baseUrl}trans/checkins_month/") // 注意：这里使用不带开头斜杠的路径
            .post(requestBody)
            .addHeader("Authorization", correctedToken)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$platform/$osVersion")
            .addHeader("X-Platform", platform)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL.toString())
            .addHeader("X-Device-Brand", Build.BRAND.toString())
            .build()
        Log.d("AuthApiImpl", "获取签到记录请求URL: ${httpRequest.url}")

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(httpRequest).execute()
                Log.d("AuthApiImpl", "获取签到记录响应状态码: ${response.code}")
                if (!response.isSuccessful) {
                    Log.e("AuthApiImpl", "获取签到记录失败，错误响应: ${response.body?.string()}")
                    throw IOException("获取签到记录失败: ${response.message}")
                }
                val responseBody = response.body?.string()
                Log.d("AuthApiImpl", "获取签到记录后端返回的完整JSON响应: $responseBody")
                val gson = Gson()
                // A missing or empty body makes fromJson return null. Reading result.code in the
                // log below then throws, and the catch reports that as an IOException.
                val result = gson.fromJson(responseBody, CheckinMonthResponse::class.java)
                Log.d("AuthApiImpl", "解析后的签到记录响应: code=${result.code}, data size=${result.data.size}")
                result
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "获取签到记录过程中发生异常", e)
                throw IOException("获取签到记录异常", e)
            }
        }
    }

    override suspend fun dailyCheckIn(token: String): CheckinResponse {
        val correctedToken = if (token.startsWith("Bearer ")) token else "Bearer $token"

        // 根据系统版本动态设置 User-Agent
        val platform = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val osVersion = if (platform == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }

        // 请求体为空JSON对象
        val jsonBody = "{}"
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
        // This call always targets a fixed host and does not use baseUrl.
        val request = Request.Builder()
            .url("https://danmaku-api.example/trans/daily_check_in/")
            .post(requestBody)
            .addHeader("Authorization", correctedToken)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$platform/$osVersion")
            .addHeader("X-Platform", platform)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL.toString())
            .addHeader("X-Device-Brand", Build.BRAND.toString())
            .build()
        Log.d("AuthApiImpl", "每日打卡请求URL: ${request.url}")

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                Log.d("AuthApiImpl", "每日打卡响应状态码: ${response.code}")
                if (!response.isSuccessful) {
                    Log.e("AuthApiImpl", "每日打卡失败，错误响应: ${response.body?.string()}")
                    throw IOException("每日打卡失败: ${response.message}")
                }
                val responseBody = response.body?.string()
                Log.d("AuthApiImpl", "每日打卡后端返回的完整JSON响应: $responseBody")
                val gson = Gson()
                val result = gson.fromJson(responseBody, CheckinResponse::class.java)
                Log.d("AuthApiImpl", "解析后的打卡响应: code=${result.code}, message=${result.message}")
                result
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "每日打卡过程中发生异常", e)
                throw IOException("每日打卡异常", e)
            }
        }
    }
}
