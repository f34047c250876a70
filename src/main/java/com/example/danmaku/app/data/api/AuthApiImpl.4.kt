package com.example.danmaku.app.data.api

import android.os.Build
import android.util.Log
import com.example.danmaku.app.data.model.AvatarUploadResponse
import com.example.danmaku.app.data.model.SetPasswordRequest
import com.example.danmaku.app.data.model.SetPasswordResponse
import com.example.danmaku.app.data.model.UpdateUserInfoResponse
import com.example.danmaku.app.utils.SystemDetector
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AuthApiImpl(private val client: OkHttpClient, private val baseUrl: String) : AuthApi {

    suspend fun uploadAvatarImage(filePart: MultipartBody.Part): AvatarUploadResponse {
        val requestBody = MultipartBody.Builder()
            .setType("multipart/form-data".toMediaType())
            .addPart(filePart)
            .build()
        val request = Request.Builder()
            .url("$baseUrl/dialogue/upload_image/")
            .post(requestBody)
            .addHeader("Content-Type", "multipart/form-data")
            .build()
        // execute() blocks, so the call runs on the IO dispatcher. The catch also wraps the
        // non-success IOException, so callers always get an IOException with the real failure as
        // its cause.
        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                if (!response.isSuccessful) throw IOException("Upload avatar failed: ${response.message}")
                val json = response.body?.string()
                Gson().fromJson(json, AvatarUploadResponse::class.java)
            } catch (e: Exception) {
                throw IOException("Error uploading avatar", e)
            }
        }
    }

    suspend fun updateUserInfo(
        token: String,
        nickname: String?,
        icon: String?,
        introduce: String?
    ): UpdateUserInfoResponse {
        // A token already starting with exactly "Bearer " is used as is; any other gets the
        // prefix, e.g. "abc" becomes "Bearer abc".
        val authHeader = if (token.startsWith("Bearer ")) token else "Bearer $token"
        // nickname is always put in the map as given; icon and introduce are added only when
        // non-blank, so empty or whitespace values are left out.
        val payloadMap = mutableMapOf<String, String?>("nickname" to nickname)
        if (!icon.isNullOrBlank()) payloadMap["icon"] = icon
        if (!introduce.isNullOrBlank()) payloadMap["introduce"] = introduce
        val jsonBody = Gson().toJson(payloadMap)
        val body = jsonBody.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$baseUrl/auth/update_user_info/")
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", authHeader)
            .build()
        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                if (!response.isSuccessful) throw IOException("Update user info failed: ${response.message}")
                val json = response.body?.string()
                Gson().fromJson(json, UpdateUserInfoResponse::class.java)
            } catch (e: Exception) {
                throw IOException("Error updating user info", e)
            }
        }
    }

    override suspend fun setPassword(
        token: String,
        request: SetPasswordRequest
    ): SetPasswordResponse {
        val authHeader = if (token.startsWith("Bearer ")) token else "Bearer $token"

        // 获取设备信息用于User-Agent
        val deviceType = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        // If the HarmonyOS version cannot be read, the Android release string is used instead.
        val systemVersion = if (deviceType == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }

        // 构建请求体
        val jsonBody = Gson().toJson(mapOf("password" to request.password))

        val body = jsonBody.toRequestBody("application/json".toMediaType())

        // The User-Agent reads like "DanmakuApp-Android/14" or "DanmakuApp-HarmonyOS/<version>",
        // and X-Platform carries the same device type.
        val httpRequest = Request.Builder()
            .url("$baseUrl/auth/set_password/")
            .post(body)
            .addHeader("Authorization", authHeader)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$deviceType/$systemVersion")
            .addHeader("X-Platform", deviceType)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL.toString())
            .addHeader("X-Device-Brand", Build.BRAND.toString())
            .build()

        // Both HTTP failures and parse errors are logged, then rethrown as IOException with the
        // original cause.
        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(httpRequest).execute()

                if (!response.isSuccessful) {
                    throw IOException("设置密码失败: ${response.message}")
                }

                val json = response.body?.string()
                Log.d("AuthApiImpl", "设置密码响应: $json")
                Gson().fromJson(json, SetPasswordResponse::class.java)
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "设置密码异常", e)
                throw IOException("设置密码异常", e)
            }
        }
    }

}
