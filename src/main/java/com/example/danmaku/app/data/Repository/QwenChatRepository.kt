/*
 * Sends a single text prompt to a remote multimodal generation endpoint and returns the model's
 * reply as plain text. chatOnce builds the JSON body once, then hands it to doRequest with each
 * API key in turn until one succeeds. doRequest makes the blocking HTTP call, so it runs only
 * inside chatOnce's IO context, and passes successful bodies to parseResponseBody.
 * summarizePersonalityFromChat interleaves the two message lists into a prompt, calls chatOnce,
 * and trims the reply to a short profile.
 */
package com.example.danmaku.app.data.Repository

import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 千问 Flash 普通文本聊天（非流式）。
 * 传入 prompt 字符串，返回回复文本。
 */
class QwenChatRepository {

    private val TAG = "QwenChatRepository"
    /**
     * Keys are tried in list order, and the first key whose request succeeds supplies the result.
     */
    private val apiKeys = listOf(
        "YOUR_API_KEY_1",
        "YOUR_API_KEY_2"
    )
    private val url = "https://dashscope.aliyuncs.com/api/v1/services/aigc/multimodal-generation/generation"
    private val model = "qwen3-vl-flash"

    /**
     * 单次文本对话，返回模型回复文本。按 Key1 -> Key2 依次尝试，某 Key 失败则换下一个。
     */
    suspend fun chatOnce(prompt: String): String = withContext(Dispatchers.IO) {
        // The message content is an array of typed parts, and here it holds just one text part
        // carrying the prompt.
        val contentArr = JSONArray().put(JSONObject().apply {
            put("type", "text")
            put("text", prompt)
        })
        val messages = JSONArray().put(JSONObject().apply {
            put("role", "user")
            put("content", contentArr)
        })
        val requestBody = JSONObject().apply {
            put("model", model)
            put("input", JSONObject().put("messages", messages))
            put("parameters", JSONObject().apply {
                put("max_tokens", 512)
                put("temperature", 0.8)
                put("stream", false)
                put("incremental_output", false)
                put("enable_thinking", false)   // 关闭深度思考
            })
        }.toString()

        // Each failure overwrites this, so the final throw reports only the last key's error.
        var lastException: Exception? = null
        for ((index, key) in apiKeys.withIndex()) {
            try {
                val result = doRequest(key, requestBody)
                if (index > 0) {
                    Log.d(TAG, "使用备用 Key 请求成功")
                }
                return@withContext result
            } catch (e: Exception) {
                lastException = e
                Log.w(TAG, "Key${index + 1} 请求失败: ${e.message}，尝试下一个 Key")
            }
        }
        Log.e(TAG, "所有 Key 均请求失败", lastException)
        // With an empty key list no request is made, lastException stays null, and the generic
        // exception is thrown.
        throw lastException ?: Exception("Qwen 文本聊天失败")
    }

    /**
     * 根据聊天记录总结用户性格。
     * 输入对话由 user/assistant 组成，输出一段 50～80 字的第三人称介绍（性格、喜好、说话方式等）。
     */
    suspend fun summarizePersonalityFromChat(
        userMessages: List<String>,
        assistantMessages: List<String>
    ): String {
        val turns = mutableListOf<String>()
        // Turns are paired by index and any leftovers are appended; with 3 user and 1 assistant
        // messages the order is user 1, assistant 1, user 2, user 3.
        for (i in 0 until maxOf(userMessages.size, assistantMessages.size)) {
            if (i < userMessages.size) turns.add("用户：${userMessages[i]}")
            if (i < assistantMessages.size) turns.add("叠叠社：${assistantMessages[i]}")
        }
        val prompt = """
你是一个人物分析助手。请根据下面「用户」与「叠叠社」的多轮对话，总结该用户的性格特征、说话风格、兴趣与口癖，用一段 50～80 字的第三人称介绍（例如：他/她 xxx，喜欢 xxx，说话 xxx）。
要求：只输出这一段介绍文字，不要标题、不要引号、不要「介绍：」等前缀，不要换行。

对话内容：
---
${turns.joinToString("\n")}
---
请直接输出上述性格介绍（50～80 字）：
""".trimIndent()
        val reply = chatOnce(prompt)
        // The reply is capped at 120 characters, a blank reply is replaced by the fallback text,
        // and exceptions from chatOnce propagate unchanged.
        return reply.trim().take(120).ifEmpty { "这是一个通过聊天了解的专属AI分身～" }
    }

    private fun doRequest(apiKey: String, requestBody: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Authorization", "Bearer $apiKey")
        conn.doOutput = true
        conn.connectTimeout = 30000
        conn.readTimeout = 60000

        OutputStreamWriter(conn.outputStream).use { it.write(requestBody); it.flush() }
        val code = conn.responseCode
        // A non-2xx response may have no error stream, in which case the body becomes an empty
        // string.
        val body = if (code in 200..299) {
            conn.inputStream.bufferedReader().use { it.readText() }
        } else {
            conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
        }
        Log.d(TAG, "Qwen Chat 响应 code=$code body=${body.take(500)}")

        if (code !in 200..299) {
            // The error text is taken from output.message if an output object exists, otherwise
            // from the top-level message, otherwise the raw body; a body that is not valid JSON
            // also falls back to itself.
            val msg = try {
                JSONObject(body).optJSONObject("output")?.optString("message")
                    ?: JSONObject(body).optString("message", body)
            } catch (_: Exception) { body }
            throw Exception("Qwen 文本聊天失败: $msg")
        }
        return parseResponseBody(body)
    }

    private fun parseResponseBody(responseBody: String): String {
        val root = JSONObject(responseBody)
        val output = root.optJSONObject("output") ?: root
        // If the response has no output object, the root is searched instead, and a non-blank text
        // field wins before choices are read.
        output.optString("text", "").trim().takeIf { it.isNotEmpty() }?.let { return it }
        val choices = output.optJSONArray("choices")
        if (choices != null) {
            val msg = choices.optJSONObject(0)?.optJSONObject("message")
            msg?.optJSONArray("content")?.let { arr ->
                return (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i)
                    // Only the first choice is read, and any part that has a text key is kept
                    // whatever its type; parts are joined with no separator, and the method
                    // returns an empty string when nothing matches.
                    when {
                        o == null -> null
                        o.has("text") -> o.optString("text")
                        o.optString("type") == "text" -> o.optString("text")
                        else -> null
                    }
                }.joinToString("").trim()
            }
        }
        return ""
    }
}
