package com.example.danmaku.app.data.api

import android.os.Build
import android.util.Log
import com.example.danmaku.app.data.model.BindQQRequest
import com.example.danmaku.app.data.model.BindQQResponse
import com.example.danmaku.app.data.model.DeleteUserResponse
import com.example.danmaku.app.data.model.InfoResponse
import com.example.danmaku.app.data.model.UploadResult
import com.example.danmaku.app.data.model.UserInfoApi
import com.example.danmaku.app.utils.SystemDetector
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import retrofit2.http.Part

class AuthApiImpl(
    private val client: OkHttpClient,
    private val baseUrl: String
) : AuthApi {
    
    override suspend fun bindQQ(token: String, request: BindQQRequest): BindQQResponse {
        // The token is accepted with or without the prefix. The check is case-sensitive and needs
        // the trailing space, so "bearer x" would get a second prefix.
        val authHeader = if (token.startsWith("Bearer ")) token else "Bearer $token"
        val json = Gson().toJson(request)
        val body = json.toRequestBody("application/json".toMediaType())
        
        val httpRequest = okhttp3.Request.Builder()
            .url("${baseUrl}/qqchat/app_bind_qq/")
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", authHeader)
            .build()
        
        return withContext(Dispatchers.IO) {
            val response = client.newCall(httpRequest).execute()
            // A missing body becomes "{}" so parsing still yields an object. Its code is then not
            // 200, so the call fails rather than returning null.
            val responseBody = response.body?.string() ?: "{}"
            
            // 先解析响应体，再检查HTTP状态码
            val apiResponse = try {
                // The body is parsed before the HTTP status is checked, so a 4xx/5xx error can
                // report the server's own message instead of the generic status text.
                Gson().fromJson(responseBody, BindQQResponse::class.java)
            } catch (e: Exception) {
                // A body that is not JSON becomes code 0. That always fails the business check
                // below, with the HTTP reason or "绑定QQ失败" as the message.
                BindQQResponse(0, null, null)
            }
            
            // HTTP 4xx/5xx 错误会抛出异常，但优先使用响应体中的错误信息
            if (!response.isSuccessful) {
                // 如果响应体有错误信息，优先使用；否则使用HTTP状态码错误
                throw IOException(apiResponse.message ?: response.message)
            }
            
            // 检查业务状态码
            if (apiResponse.code != 200) {
                throw IOException(apiResponse.message ?: "绑定QQ失败")
            }
            
            apiResponse
        }
    }
    override suspend fun getUserInfo(token: String): UserInfoApi {
        // 确保 Authorization header 格式正确
        val authHeader = if (token.startsWith("Bearer ")) {
            token
        } else {
            "Bearer $token"
        }
        
        val platform = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        // 鸿蒙系统优先使用鸿蒙版本号，取不到时使用 Android 版本号
        val systemVersion = if (platform == "HarmonyOS") {
            // Falls back to the Android release string when no HarmonyOS version can be read, so
            // the header always has a version.
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }
        
        // With platform "Android" and release "14", User-Agent is "DanmakuApp-Android/14".
        val request = okhttp3.Request.Builder()
            .url("${baseUrl}auth/info/")
            .addHeader("Authorization", authHeader)
            .addHeader("User-Agent", "DanmakuApp-$platform/$systemVersion")
            .addHeader("X-Platform", platform)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", "${Build.MODEL}")
            .addHeader("X-Device-Brand", "${Build.BRAND}")
            .build()
        
        Log.d("AuthApiImpl", "获取用户信息请求URL: ${request.url}")
        // 日志中隐藏令牌
        Log.d("AuthApiImpl", "获取用户信息请求头: ${request.headers.newBuilder().set("Authorization", "<redacted>").build()}")
        
        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                Log.d("AuthApiImpl", "获取用户信息响应状态码: ${response.code}")
                Log.d("AuthApiImpl", "获取用户信息响应消息: ${response.message}")
                
                // 检查HTTP响应状态码
                if (!response.isSuccessful) {
                    // The error body is read only for the log. The thrown message uses just the
                    // HTTP reason phrase.
                    val errorBody = response.body?.string()
                    Log.e("AuthApiImpl", "获取用户信息失败，HTTP状态码: ${response.code}, 错误响应: $errorBody")
                    throw IOException("获取用户信息失败: ${response.message}")
                }
                
                // 读取响应体（完整打印）
                val responseBody = response.body?.string()
                // 完整打印后端返回的 JSON 响应
                Log.d("AuthApiImpl", "获取用户信息后端返回的完整JSON响应: $responseBody")
                
                // An empty body would make Gson return null instead of throwing, so it is rejected
                // here first.
                if (responseBody.isNullOrEmpty()) {
                    Log.e("AuthApiImpl", "获取用户信息响应体为空")
                    throw IOException("获取用户信息失败: 服务器返回空响应")
                }
                
                // 解析JSON
                val apiResponse = try {
                    Gson().fromJson(responseBody, InfoResponse::class.java)
                } catch (e: Exception) {
                    Log.e("AuthApiImpl", "解析InfoResponse失败", e)
                    Log.e("AuthApiImpl", "响应内容: $responseBody")
                    throw IOException("获取用户信息失败: 响应数据格式错误 - ${e.message}", e)
                }
                
                // 打印解析后的响应结构
                Log.d("AuthApiImpl", "解析后的InfoResponse: code=${apiResponse.code}, message=${apiResponse.message}")
                
                // 检查业务状态码
                if (apiResponse.code != 200) {
                    Log.e("AuthApiImpl", "获取用户信息失败，业务错误码: ${apiResponse.code}, 错误信息: ${apiResponse.message}")
                    throw IOException("获取用户信息失败: ${apiResponse.message}")
                }
                
                // 获取用户信息
                val userInfo = try {
                    // Any failure while reading info is reported as a user-info data error, not a
                    // general one.
                    apiResponse.info
                } catch (e: Exception) {
                    Log.e("AuthApiImpl", "获取info字段失败", e)
                    throw IOException("获取用户信息失败: 用户信息数据解析错误 - ${e.message}", e)
                }
                
                // 打印解析后的用户信息
                Log.d("AuthApiImpl", "解析后的UserInfoApi: uuid=${userInfo.uuid}, nickname=${userInfo.nickname}, cota=${userInfo.cota}")
                Log.d("AuthApiImpl", "解析后的isSetPwd字段值: ${userInfo.isSetPwd}")
                
                // Every failure leaves this block as an IOException. IOExceptions thrown above
                // pass through unchanged, so their messages are not wrapped twice.
                userInfo
            } catch (e: IOException) {
                // IOException直接抛出，保持错误信息
                throw e
            } catch (e: Exception) {
                // 其他异常包装为IOException
                Log.e("AuthApiImpl", "获取用户信息过程中发生未知异常", e)
                Log.e("AuthApiImpl", "异常类型: ${e.javaClass.name}")
                Log.e("AuthApiImpl", "异常消息: ${e.message}")
                e.printStackTrace()
                throw IOException("获取用户信息失败: ${e.message ?: "未知错误"}", e)
            }
        }
    }
    override suspend fun deleteUser(token: String): DeleteUserResponse {
        // 确保 Authorization header 格式正确
        val authHeader = if (token.startsWith("Bearer ")) {
            token
        } else {
            "Bearer $token"
        }

        val request = okhttp3.Request.Builder()
            .url("${baseUrl}auth/del_user/")
            .post("".toRequestBody("application/json".toMediaType()))
            .addHeader("Authorization", authHeader)
            .build()

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    Log.d("AuthApiImpl", "Delete user response: $responseBody")
                    val deleteResponse = Gson().fromJson(responseBody, DeleteUserResponse::class.java)
                    if (deleteResponse.code == 200) {
                        deleteResponse
                    } else {
                        throw IOException("Delete user failed: ${deleteResponse.message}")
                    }
                } else {
                    throw IOException("Delete user failed: ${response.message}")
                }
            } catch (e: Exception) {
                // Every failure is wrapped, including the IOExceptions above. Their specific
                // message survives only as the cause.
                throw IOException("Error deleting user", e)
            }
        }
    }
    override suspend fun uploadUserDanmakuFile(
        @Part file: MultipartBody.Part,
        @Part("up_filename") filename: RequestBody
    ): UploadResult {
        val mediaType = "multipart/form-data".toMediaTypeOrNull()
        // 读取文件名请求体的文本内容
        val filenameBuffer = Buffer()
        // The filename part is written into a buffer to get its text back, because addFormDataPart
        // takes a String.
        filename.writeTo(filenameBuffer)
        // The media type comes from a fixed literal, so it always parses and the !! cannot fail.
        val multipartBody = MultipartBody.Builder()
            .setType(mediaType!!)
            .addPart(file)
            .addFormDataPart("up_filename", filenameBuffer.readUtf8())
            .build()

        // Manual OkHttp call to essentially replicate POST /dialogue/app_upload_files/
        val request = okhttp3.Request.Builder()
            .url("${baseUrl}/dialogue/app_upload_files/")
            .post(multipartBody)
            .addHeader("Content-Type", "multipart/form-data")
            .build()

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                     throw IOException("Upload Failed: ${response.message}")
                }
                val responseBody = response.body?.string()
                // This runs only for a 2xx response; any parse error is wrapped by the catch
                // below.
                Gson().fromJson(responseBody, UploadResult::class.java)
            } catch (e: Exception) {
                throw IOException("Error uploading file", e)
            }
        }
    }
}
