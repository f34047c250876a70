/*
 * Calls a hosted chat-completions service once per prompt and returns either the reply text or an
 * error message. The body pairs a fixed persona system prompt with the caller's text and is posted
 * with a bearer key from the IO dispatcher. The answer is read from choices[0].message.content,
 * and any failure comes back as a string rather than an exception.
 */
package com.example.danmaku.app.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class AiToolApiDoubao : AiToolApi {

    // 延迟初始化 OkHttpClient（by lazy）
    companion object {
        /**
         * This is one lazily built client shared by all instances of this class. It is separate
         * from the client held by the other AI tool class.
         */
        private val client: OkHttpClient by lazy {
            OkHttpClient()
        }
    }

    private val baseUrl = "https://ark.cn-beijing.volces.com/api/v3"
    private val apiKey = "YOUR_DOUBAO_API_KEY"

    override suspend fun requestOnce(text: String): String {
        return withContext(Dispatchers.IO) {
            try {
                // 构造请求 JSON 体
                val bodyJson = JSONObject().apply {
                    put("model", "YOUR_DOUBAO_ENDPOINT_ID") // 豆包模型 ID
                    val messages = JSONArray().apply {
                        put(JSONObject().apply {
                            put("role", "system")
                            put("content", "你是豆包，是由字节跳动开发的 AI 人工智能助手")
                        })
                        put(JSONObject().apply {
                            put("role", "user")
                            put("content", text)
                        })
                    }
                    put("messages", messages)
                    put("stream", false)
                }

                // The path is appended to a base URL that already ends in /api/v3, giving
                // .../api/v3/chat/completions.
                val request = Request.Builder()
                    .url("$baseUrl/chat/completions")
                    .addHeader("Authorization", "Bearer $apiKey")
                    .post(bodyJson.toString().toRequestBody("application/json".toMediaType()))
                    .build()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        // The value given to return@use becomes the result of use and therefore of
                        // withContext, so this status text is what the caller receives.
                        return@use "服务器错误，请稍后再试。（错误码：${response.code}）"
                    }

                    // A null body skips parsing and returns 响应为空 straight out of withContext, and
                    // use still closes the response.
                    response.body?.string()?.let { responseBodyString ->
                        try {
                            val responseJson = JSONObject(responseBodyString)
                            // An empty choices array, or a missing message or content key, throws
                            // a JSONException that the catch just below handles.
                            return@withContext responseJson.getJSONArray("choices")
                                .getJSONObject(0)
                                .getJSONObject("message")
                                .getString("content")
                        } catch (e: Exception) {
                            return@withContext "JSON解析错误：${e.message}"
                        }
                    } ?: return@withContext "响应为空"
                }
            } catch (e: Exception) {
                return@withContext "网络请求错误：${e.message}"
            }
        }
    }
}
