/*
 * Streams a chat completion over HTTP and hands each text fragment to a callback.
 * chatCompletionStream builds a JSON body with one user message and streaming turned on. It runs a
 * blocking OkHttp call on the IO dispatcher and reads the response line by line as server-sent
 * events. Each data line's choices[0].delta.content is passed to onChunk on that IO thread, until
 * the [DONE] marker or the end of the stream.
 */
package com.example.danmaku.app.data.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * 硅基流动 OpenAI 兼容接口：POST /v1/chat/completions，stream=true，按 SSE 的 data: 行读取到 [DONE]
 */
class SiliconFlowApiImpl(
    private val client: OkHttpClient
) : SiliconFlowApi {

    private val baseUrl = "https://api.siliconflow.cn/v1"
    private val apiKey = "YOUR_SILICONFLOW_API_KEY"
    private val model = "Qwen/Qwen2.5-7B-Instruct"

    /**
     * Throws IOException on a non-success status or a missing body. Parse errors in single events
     * are only logged.
     */
    override suspend fun chatCompletionStream(prompt: String, onChunk: (String) -> Unit) =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("model", model)
                put("messages", JSONArray().apply {
                    put(JSONObject(mapOf("role" to "user", "content" to prompt)))
                })
                put("stream", true)
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder()
                .url("$baseUrl/chat/completions")
                .addHeader("Authorization", "Bearer $apiKey")
                .addHeader("Accept", "text/event-stream")
                .post(body)
                .build()

            // use closes the response, and with it the stream, on break, exception or
            // cancellation.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("SiliconFlow API error: ${response.code}")
                }
                val source = response.body?.source() ?: throw IOException("SiliconFlow API error: empty body")
                // 逐行读取 SSE 数据
                while (true) {
                    // 取消流式任务时尽快停止读取
                    ensureActive()
                    // readUtf8Line returns null at the end of the stream, which ends the loop just
                    // as [DONE] would.
                    val line = source.readUtf8Line() ?: break
                    val trimmed = line.trim()
                    // 空行分隔事件，其余非 data: 行（注释、event: 等）不带文本
                    if (!trimmed.startsWith("data:")) continue
                    // For a line such as data: {"choices":[{"delta":{"content":"hi"}}]}, the
                    // payload is the JSON after the prefix, and "hi" reaches onChunk.
                    val payload = trimmed.removePrefix("data:").trim()
                    if (payload == "[DONE]") break
                    try {
                        val delta = JSONObject(payload).optJSONArray("choices")
                            ?.optJSONObject(0)?.optJSONObject("delta")
                        // content 可能为 JSON null（如首个只带 role 的分片）
                        val content = if (delta == null || delta.isNull("content")) null else delta.optString("content")
                        if (!content.isNullOrEmpty()) {
                            onChunk(content)
                        }
                    } catch (e: org.json.JSONException) {
                        // A malformed event is skipped and reading continues with the next line.
                        Log.w(TAG, "无法解析的流式数据: $payload")
                    }
                }
            }
        }

    companion object {
        private const val TAG = "SiliconFlowApiImpl"

        @Volatile
        private var instance: SiliconFlowApiImpl? = null

        /**
         * All callers share one instance and one OkHttpClient.
         */
        fun getInstance(): SiliconFlowApiImpl {
            return instance ?: synchronized(this) {
                instance ?: SiliconFlowApiImpl(OkHttpClient()).also { instance = it }
            }
        }
    }
}
