/*
 * Sends one prompt to a chat-completions endpoint and returns the reply text. requestOnce builds a
 * JSON body with a fixed system prompt and the caller's text, and posts it with a bearer key on
 * the IO dispatcher. It then reads the reply from the first choice's message content. Failures in
 * the network call, the HTTP status or parsing, and an empty body all come back as Chinese error
 * strings, not exceptions, so callers always get a String.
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

class AiToolApiDeepseek : AiToolApi {

    // 延迟初始化 OkHttpClient（by lazy）
    companion object {
        /**
         * The client lives in the companion, so every instance of this class shares one client and
         * its connection pool. The client is built on the first request, not when the class loads.
         */
        private val client: OkHttpClient by lazy {
            OkHttpClient()
        }
    }

    private val baseUrl = "https://api.deepseek.com"
    private val apiKey = "YOUR_DEEPSEEK_API_KEY"

    override suspend fun requestOnce(text: String): String {
        // execute() below blocks its thread, so the work runs on the IO dispatcher while the
        // caller only suspends.
        return withContext(Dispatchers.IO) {
            try {
                // 构造请求体
                val systemMessage = JSONObject().apply {
                    put("role", "system")
                    put("content", "You are a helpful assistant")
                }
                val userMessage = JSONObject().apply {
                    put("role", "user")
                    put("content", text) // 调用时传入的文本（如用户输入）
                }
                val messagesArray = JSONArray().apply {
                    put(systemMessage)
                    put(userMessage)
                }
                val bodyJson = JSONObject().apply {
                    put("model", "deepseek-chat")
                    put("messages", messagesArray)
                    // With streaming off, the server returns the whole answer as one JSON
                    // document, which is the shape the parsing below expects.
                    put("stream", false)
                }

                // 构建请求
                val request = Request.Builder()
                    .url("$baseUrl/v1/chat/completions")
                    .addHeader("Authorization", "Bearer $apiKey")
                    .post("$bodyJson".toRequestBody("application/json".toMediaType()))
                    .build()

                // 执行请求并处理响应
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        // A non-2xx status ends the use block with this text, and the body is
                        // never read. For example, status 429 yields a message ending in
                        // （错误码：429）.
                        return@use "服务器错误，请稍后再试。（错误码：${response.code}）"
                    }

                    // 解析响应 JSON
                    response.body?.string()?.let { responseBodyString ->
                        try {
                            // A body that is not JSON, such as an HTML error page, makes this
                            // constructor throw, and control lands in the inner catch.
                            val responseJson = JSONObject(responseBodyString)
                            // Only the first choice is used; an empty array or missing key throws
                            // into the catch below.
                            // Returning out of withContext still lets use close the response.
                            return@withContext responseJson.getJSONArray("choices")
                                .getJSONObject(0)
                                .getJSONObject("message")
                                .getString("content")
                        } catch (e: Exception) {
                            return@withContext "JSON解析错误：${e.message}"
                        }
                    } ?: "响应为空"
                }
            } catch (e: Exception) {
                // This catches what the inner code does not handle, such as an IOException from
                // execute(). The method then returns this text instead of throwing.
                return@withContext "网络请求错误：${e.message}"
            }
        }
    }
}
