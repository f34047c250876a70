package com.example.danmaku.app.data.api

import android.os.Build
import android.util.Log
import com.example.danmaku.app.BuildConfig
import com.example.danmaku.app.data.model.AddPointLogResponse
import com.example.danmaku.app.data.model.GetAiCloneByShareCodeRequest
import com.example.danmaku.app.data.model.GetAiCloneByShareCodeResponse
import com.example.danmaku.app.data.model.GetUserAiCloneResponse
import com.example.danmaku.app.data.model.PointLogRequest
import com.example.danmaku.app.data.model.UpsertAiCloneRequest
import com.example.danmaku.app.data.model.UpsertAiCloneResponse
import com.example.danmaku.app.utils.SystemDetector
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// HTTP client for the account endpoints: point logging, user AI clone lookup,
// AI clone upsert and share-code lookup. Each request runs on the IO dispatcher
// and falls back to an error response on failure.
class AuthApiImpl(private val client: OkHttpClient) : AuthApi {

    /**
     * Resolved once per instance from BuildConfig.APP_VERSION; the chosen branch is logged at
     * debug level.
     */
    private val baseUrl: String = run {
        val appVersion = BuildConfig.APP_VERSION
        if (appVersion.contains("杰尼龟")) {
            Log.d("AuthApiImpl", "🐢 检测到 appVersion 包含 \"杰尼龟\"，使用 0.0.2 基础域名")
            BuildConfig.BASE_URL
        } else if (appVersion == "1.0.1") {
            Log.d("AuthApiImpl", "🔍 检测到 appVersion=1.0.1，使用 0.0.2 基础域名")
            BuildConfig.BASE_URL
        } else {
            Log.d("AuthApiImpl", "📱 使用 0.0.3 基础域名")
            BuildConfig.BASE_URL
        }
    }

    fun getBaseUrl(): String {
        return baseUrl
    }

    override suspend fun addPointLog(token: String, request: PointLogRequest): AddPointLogResponse {
        // The prefix check is case-sensitive and needs the trailing space. "abc" becomes "Bearer
        // abc", while "Bearer abc" is kept as it is.
        val authToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
        
        // 检测系统类型
        val systemType = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        // If the HarmonyOS version cannot be read, the Android release string is used instead, so
        // the User-Agent always carries some version.
        val systemVersion = if (systemType == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }
        
        // A new Gson instance is built on every call. It serializes the request and later parses
        // the reply.
        val gson = Gson()
        val jsonBody = gson.toJson(request)
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

        // The User-Agent reads like "DanmakuApp-Android/14" or "DanmakuApp-HarmonyOS/<version>".
        // X-App-Version is the fixed string "3.8.5" and is not taken from BuildConfig.APP_VERSION.
        val httpRequest = Request.Builder()
            .url("$baseUrl/auth/add_point_log/")
            .post(requestBody)
            .addHeader("Authorization", authToken)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$systemType/$systemVersion")
            .addHeader("X-Platform", systemType)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", "${Build.MODEL}")
            .addHeader("X-Device-Brand", "${Build.BRAND}")
            .build()

        // execute() blocks, so the call runs on the IO dispatcher. Any exception becomes code -1
        // with the exception message, or the default text if that message is null.
        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(httpRequest).execute()
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    gson.fromJson(responseBody, AddPointLogResponse::class.java)
                } else {
                    // A non-2xx reply returns the HTTP status and reason phrase without reading
                    // the body.
                    AddPointLogResponse(
                        code = response.code,
                        message = response.message
                    )
                }
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "埋点上报异常", e)
                AddPointLogResponse(
                    code = -1,
                    message = e.message ?: "埋点上报异常"
                )
            }
        }
    }

    override suspend fun getUserAiClone(token: String): GetUserAiCloneResponse {
        val authToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
        
        // 检测系统类型
        val systemType = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val systemVersion = if (systemType == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }
        val gson = Gson()

        // This endpoint takes an empty JSON object; the user is identified only by the
        // Authorization header.
        val jsonBody = "{}"
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

        val httpRequest = Request.Builder()
            .url("$baseUrl/auth/get_user_aiclone/")
            .post(requestBody)
            .addHeader("Authorization", authToken)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$systemType/$systemVersion")
            .addHeader("X-Platform", systemType)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", "${Build.MODEL}")
            .addHeader("X-Device-Brand", "${Build.BRAND}")
            .build()

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(httpRequest).execute()
                // The body is read before the status check so that an error response's own message
                // can become the exception text. A missing body is treated as "{}".
                val body = response.body?.string() ?: "{}"
                // If the body cannot be parsed, a placeholder with code 0 stands in, so the HTTP
                // status check below still runs and an error status keeps its HTTP reason phrase.
                val parsed = try {
                    gson.fromJson(body, GetUserAiCloneResponse::class.java)
                } catch (e: Exception) {
                    GetUserAiCloneResponse(code = 0, data = null, message = null)
                }

                // Unlike the upsert and share-code calls, the body's code is not checked, so any
                // 2xx reply is returned as parsed.
                if (!response.isSuccessful) {
                    throw IOException(parsed.message ?: response.message)
                }
                parsed
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "getUserAiClone 异常", e)
                GetUserAiCloneResponse(code = -1, data = null, message = e.message ?: "获取分身失败")
            }
        }
    }

    override suspend fun upsertUserAiClone(token: String, request: UpsertAiCloneRequest): UpsertAiCloneResponse {
        val authToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
        
        // 检测系统类型
        val systemType = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val systemVersion = if (systemType == "HarmonyOS") {
            com.example.danmaku.app.utils.SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }
        val gson = Gson()
        val jsonBody = gson.toJson(request)
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

        val httpRequest = Request.Builder()
            .url("$baseUrl/auth/upsert_user_aiclone/")
            .post(requestBody)
            .addHeader("Authorization", authToken)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$systemType/$systemVersion")
            .addHeader("X-Platform", systemType)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", "${Build.MODEL}")
            .addHeader("X-Device-Brand", "${Build.BRAND}")
            .build()

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(httpRequest).execute()
                val body = response.body?.string() ?: "{}"
                val parsed = try {
                    gson.fromJson(body, UpsertAiCloneResponse::class.java)
                } catch (e: Exception) {
                    UpsertAiCloneResponse(code = 0, message = null)
                }

                if (!response.isSuccessful) {
                    throw IOException(parsed.message ?: response.message)
                }
                // A 2xx status is not enough: the body's own code must be 200 too. An unreadable
                // body parsed to the code 0 placeholder therefore fails here with the default
                // message.
                if (parsed.code != 200) {
                    throw IOException(parsed.message ?: "保存分身失败")
                }
                parsed
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "upsertUserAiClone 异常", e)
                UpsertAiCloneResponse(code = -1, message = e.message ?: "保存分身失败")
            }
        }
    }

    override suspend fun getAiCloneByShareCode(
        request: GetAiCloneByShareCodeRequest
    ): GetAiCloneByShareCodeResponse {
        // 检测系统类型
        val systemType = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val systemVersion = if (systemType == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }
        val gson = Gson()
        val jsonBody = gson.toJson(request)
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

        // No Authorization header is sent here; this lookup takes only the share code in the body.
        val httpRequest = Request.Builder()
            .url("$baseUrl/auth/get_aiclone_by_share_code/")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$systemType/$systemVersion")
            .addHeader("X-Platform", systemType)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", "${Build.MODEL}")
            .addHeader("X-Device-Brand", "${Build.BRAND}")
            .build()

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(httpRequest).execute()
                val body = response.body?.string() ?: "{}"
                val parsed = try {
                    gson.fromJson(body, GetAiCloneByShareCodeResponse::class.java)
                } catch (e: Exception) {
                    GetAiCloneByShareCodeResponse(code = 0, data = null, message = null)
                }

                if (!response.isSuccessful) {
                    throw IOException(parsed.message ?: response.message)
                }
                if (parsed.code != 200) {
                    throw IOException(parsed.message ?: "分享码无效")
                }
                parsed
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "getAiCloneByShareCode 异常", e)
                GetAiCloneByShareCodeResponse(code = -1, data = null, message = e.message ?: "分享码无效")
            }
        }
    }
}
