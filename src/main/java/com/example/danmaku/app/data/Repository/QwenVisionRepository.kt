/*
 * Turns a prompt and a bitmap into one non-streaming multimodal generation request and returns the
 * model's reply as plain text. getCompletionWithImage compresses the image, builds the JSON
 * payload once, then passes the same string to doRequest for each entry of apiKeys in turn. The
 * first call that does not throw ends the loop. doRequest sends the HTTP POST and throws on any
 * non-2xx status. parseResponseBody pulls the text out of a successful body.
 */
package com.example.danmaku.app.data.Repository

import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 通义千问 Qwen VL（多模态）Repository，用于截图识图。
 *
 * 响应解析：`output` 下含 `text` 或 `choices[].message.content` 数组。
 */
class QwenVisionRepository {

    private val TAG = "QwenVisionRepository"

    /**
     * Keys are tried in list order; later entries are used only after every earlier one has
     * thrown.
     */
    private val apiKeys = listOf(
        "YOUR_API_KEY_1",
        "YOUR_API_KEY_2"
    )

    private val model = "qwen3-vl-flash"

    private val url =
        "https://dashscope.aliyuncs.com/api/v1/services/aigc/multimodal-generation/generation"

    /**
     * 构造 [input.messages]、[parameters]，非流式，并设置 [enable_thinking]=false。
     * 依次尝试各个 Key，直到请求成功。
     *
     * @param prompt 用户侧文本（如识图 system prompt）
     * @param bitmap 待识别截图（内部压缩为 JPEG data URL）
     * @return 模型输出纯文本
     */
    suspend fun getCompletionWithImage(prompt: String, bitmap: Bitmap): String = withContext(Dispatchers.IO) {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Quality 80 JPEG; NO_WRAP keeps the Base64 free of line breaks, so the data URL stays a
        // single JSON string.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
        val jpegBytes = byteArrayOutputStream.toByteArray()
        val imageB64 = Base64.encodeToString(jpegBytes, Base64.NO_WRAP)
        val imageDataUrl = "data:image/jpeg;base64,$imageB64"

        // The image part comes before the text part inside the single user message.
        val contentArray = JSONArray().apply {
            put(JSONObject().apply {
                put("type", "image")
                put("image", imageDataUrl)
            })
            put(JSONObject().apply {
                put("type", "text")
                put("text", prompt)
            })
        }

        val messageObj = JSONObject().apply {
            put("role", "user")
            put("content", contentArray)
        }

        val messages = JSONArray().apply { put(messageObj) }

        val input = JSONObject().apply {
            put("messages", messages)
        }

        val parameters = JSONObject().apply {
            put("max_tokens", 2000)
            put("temperature", 0.8)
            // With stream and incremental_output off, one complete JSON body comes back, which
            // doRequest reads whole.
            put("stream", false)
            put("incremental_output", false)
            put("enable_thinking", false)
        }

        val payload = JSONObject().apply {
            put("model", model)
            put("input", input)
            put("parameters", parameters)
        }

        // Serialised once outside the loop, so every key attempt sends identical bytes.
        val payloadStr = payload.toString()
        var lastException: Exception? = null

        for ((index, key) in apiKeys.withIndex()) {
            try {
                val result = doRequest(key, payloadStr)
                if (index > 0) Log.d(TAG, "使用备用 Key 请求成功")
                return@withContext result
            } catch (e: Exception) {
                // Any exception lands here and moves on to the next key, including HTTP errors and
                // JSON parse failures; only the most recent one is kept.
                lastException = e
                Log.w(TAG, "Key${index + 1} 请求失败: ${e.message}，尝试下一个 Key")
            }
        }

        Log.e(TAG, "所有 Key 均请求失败", lastException)
        // With an empty key list the loop never runs, lastException stays null and the generic
        // exception is thrown instead.
        throw lastException ?: Exception("Qwen 识图失败")
    }

    private fun doRequest(apiKey: String, payloadStr: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $apiKey")
            doOutput = true
            connectTimeout = 30000
            readTimeout = 60000
        }
        // The body is written and the stream closed before responseCode is read, since reading the
        // code completes the exchange.
        OutputStreamWriter(connection.outputStream).use { writer ->
            writer.write(payloadStr)
            writer.flush()
        }
        val code = connection.responseCode
        val body = if (code in 200..299) {
            BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
        } else {
            // Error bodies come from errorStream, which can be null; then body is the empty
            // string.
            connection.errorStream?.let { BufferedReader(InputStreamReader(it)) }?.use { it.readText() } ?: ""
        }
        Log.d(TAG, "Qwen VL 响应 code=$code body=${body.take(500)}")

        if (code !in 200..299) {
            // If output exists but has no message, optString gives "" rather than null, so the
            // top-level message is skipped. A body that is not JSON, including "", falls into the
            // catch and is used raw.
            val errMsg = try {
                JSONObject(body).optJSONObject("output")?.optString("message")
                    ?: JSONObject(body).optString("message", body)
            } catch (e: Exception) {
                body
            }
            throw Exception("Qwen 识图失败: $errMsg")
        }

        return parseResponseBody(body)
    }

    private fun parseResponseBody(responseBody: String): String {
        val root = JSONObject(responseBody)
        // Falls back to the root object when there is no output wrapper.
        val output = root.optJSONObject("output") ?: root

        val directText = output.optString("text", "").trim()
        if (directText.isNotEmpty()) return directText

        val choices = output.optJSONArray("choices")
        // Only the first choice is read.
        val contentArr = choices?.optJSONObject(0)
            ?.optJSONObject("message")
            ?.optJSONArray("content")
        if (contentArr != null) {
            val parts = mutableListOf<String>()
            for (i in 0 until contentArr.length()) {
                val item = contentArr.optJSONObject(i) ?: continue
                val txt = when {
                    item.has("text") -> item.optString("text")
                    // Reached only when the item has no text key, so this branch always adds an
                    // empty string.
                    item.optString("type") == "text" -> item.optString("text")
                    else -> null
                }
                if (txt != null) parts.add(txt)
            }
            // Parts are joined without a separator: [{text:"a"},{image:…},{text:"b"}] gives "ab".
            val joined = parts.joinToString("").trim()
            if (joined.isNotEmpty()) return joined
        }

        // A body with no usable text yields "" rather than an exception, so the key loop counts it
        // as success.
        return ""
    }
}
