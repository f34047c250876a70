/*
 * Posts a count of seconds to the server's cumulative-duration endpoint and reduces every outcome
 * to a Boolean. A lazily created singleton holds the shared OkHttp client, and the call runs on
 * the IO dispatcher. Success needs a 2xx status and a JSON code of 200; HTTP errors, unparsable
 * replies and thrown exceptions are logged and give false.
 */
package com.example.danmaku.app.data.api

import android.util.Log
import com.example.danmaku.network.OkHttpClientProvider
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import kotlin.io.use

/**
 * 累计时间API实现
 */
class CumulativeDurationApiImpl private constructor(
    private val client: OkHttpClient
) {
    /**
     * Ends with a slash, so the endpoint path below is appended without adding one.
     */
    private val baseUrl = "https://api-host.example/api/"
    
    /**
     * 添加累计时间到服务器
     * @param token 访问令牌，缺少时会补上 "Bearer " 前缀
     * @param seconds 要添加的秒数
     * @return 操作是否成功
     */
    suspend fun addCumulativeDuration(token: String, seconds: Long): Boolean = withContext(Dispatchers.IO) {
        try {
            // Accepts the token with or without the prefix and never doubles it.
            val authHeader = if (token.startsWith("Bearer ")) {
                token
            } else {
                "Bearer $token"
            }
            
            // 创建JSON请求体
            val jsonObject = JsonObject().apply {
                // For example, 90 seconds gives the body {"second_number":90}.
                addProperty("second_number", seconds)
            }

            val requestBody = jsonObject.toString()
                .toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url("${baseUrl}auth/add_cumulative_duration/")
                .addHeader("Authorization", authHeader)
                .post(requestBody)
                .build()
            
            // use closes the response on every path, including the early returns inside the block.
            client.newCall(request).execute().use { response ->
                val responseData = response.body?.string() ?: ""
                
                if (response.isSuccessful) {
                    try {
                        // 简单解析JSON响应
                        val jsonResponse = JSONObject(responseData)
                        // A missing or non-numeric code becomes 0, so such a reply counts as
                        // failure even with a 2xx status.
                        val code = jsonResponse.optInt("code", 0)
                        
                        return@withContext code == 200
                    } catch (e: Exception) {
                        Log.w("CumulativeDurationApi", "解析响应失败: $responseData", e)
                        return@withContext false
                    }
                } else {
                    Log.w("CumulativeDurationApi", "请求失败: ${response.code}, $responseData")
                    return@withContext false
                }
            }
        } catch (e: Exception) {
            Log.w("CumulativeDurationApi", "累计时间请求异常", e)
            return@withContext false
        }
    }
    
    companion object {
        @Volatile
        private var instance: CumulativeDurationApiImpl? = null
        
        fun getInstance(): CumulativeDurationApiImpl {
            // Double-checked locking: the volatile read skips the lock once set, and the second
            // check inside synchronized stops two threads from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: CumulativeDurationApiImpl(
                    client = OkHttpClientProvider.client
                ).also { instance = it }
            }
        }
    }
}
