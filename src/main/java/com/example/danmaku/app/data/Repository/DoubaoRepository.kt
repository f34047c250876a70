/*
 * Sends chat-completion requests to the Volcano Engine endpoint over HttpURLConnection on the IO
 * dispatcher. Each method builds a JSON body with the model and a single user message, then POSTs
 * it. It reads the whole reply and returns choices[0].message.content. One method sends plain
 * text; the other sends an inline JPEG image first and then the text. Failures are logged and
 * rethrown, and the connection is always disconnected.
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

class DoubaoRepository {
    /**
     * This key is sent as the Bearer token in the Authorization header of every request.
     */
    private val apiKey = "YOUR_API_KEY"
    private val model = "doubao-1-5-vision-pro-32k-250115" // 火山引擎视觉模型名
    private val url = "https://ark.cn-beijing.volces.com/api/v3/chat/completions"
    private val TAG = "DoubaoRepository"

    // 纯文本请求
    suspend fun getCompletion(prompt: String): String = withContext(Dispatchers.IO) {
        // The connection is declared outside try so that finally can disconnect it; it stays null
        // if URL parsing or openConnection throws.
        var conn: HttpURLConnection? = null
        try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $apiKey")
            // doOutput must be set before outputStream is requested, or the request body cannot be
            // written.
            conn.doOutput = true
            val body = JSONObject()
            body.put("model", model)
            val msg = JSONObject()
            msg.put("role", "user")
            msg.put("content", prompt)
            // The body has the form {"model":…, "messages":[{"role":"user","content":prompt}],
            // "stream":false}.
            body.put("messages", JSONArray(arrayOf(msg)))
            // With streaming off, the reply arrives as one JSON object that can be parsed in a
            // single pass.
            body.put("stream", false)
            OutputStreamWriter(conn.outputStream).use { w ->
                w.write(body.toString())
                w.flush()
            }
            // For HTTP error statuses, inputStream throws an IOException, which the catch below
            // logs and rethrows.
            val reader = BufferedReader(InputStreamReader(conn.inputStream))
            // The lines are joined without their line breaks; JSON escapes newlines inside
            // strings, so the parsed content is unchanged.
            val result = StringBuilder()
            var line: String?
            reader.use { r -> while (r.readLine().also { line = it } != null) result.append(line) }
            Log.d(TAG, "火山API文本响应: $result")
            val resObj = JSONObject(result.toString())
            // If any key is missing or choices is empty, this chain throws JSONException, which
            // goes to the catch.
            return@withContext resObj
                .getJSONArray("choices")
                .getJSONObject(0)
                .getJSONObject("message")
                .getString("content")
        } catch (e: Exception) {
            Log.e(TAG, "火山API文本调用失败", e)
            // The exception is rethrown, so the caller sees the failure instead of an empty
            // result.
            throw e
        } finally {
            conn?.disconnect()
        }
    }

    // 图片+文本请求
    suspend fun getCompletionWithImage(prompt: String, bitmap: android.graphics.Bitmap): String = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val baos = ByteArrayOutputStream()
            // The image is JPEG at quality 80 on a 0–100 scale; JPEG keeps no alpha channel.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, baos)
            // NO_WRAP keeps the Base64 text on one line so the data URL contains no line breaks.
            val base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $apiKey")
            conn.doOutput = true
            val body = JSONObject()
            body.put("model", model)
            val contentArr = JSONArray()
            val textObj = JSONObject()
            textObj.put("type", "text")
            textObj.put("text", prompt)
            val imgObj = JSONObject()
            imgObj.put("type", "image_url")
            val imgUrl = JSONObject()
            imgUrl.put("url", "data:image/jpeg;base64,$base64")
            imgObj.put("image_url", imgUrl)
            // The image part goes into the content array before the text part.
            contentArr.put(imgObj)
            contentArr.put(textObj)
            val msg = JSONObject()
            msg.put("role", "user")
            // Here content is an array of typed parts instead of the plain string used by
            // getCompletion.
            msg.put("content", contentArr)
            body.put("messages", JSONArray(arrayOf(msg)))
            body.put("stream", false)
            OutputStreamWriter(conn.outputStream).use { w ->
                w.write(body.toString())
                w.flush()
            }
            val reader = BufferedReader(InputStreamReader(conn.inputStream))
            val result = StringBuilder()
            var line: String?
            reader.use { r -> while (r.readLine().also { line = it } != null) result.append(line) }
            Log.d(TAG, "火山API图片+文本响应: $result")
            val resObj = JSONObject(result.toString())
            return@withContext resObj
                .getJSONArray("choices")
                .getJSONObject(0)
                .getJSONObject("message")
                .getString("content")
        } catch (e: Exception) {
            Log.e(TAG, "火山API图片+文本调用失败", e)
            throw e
        } finally {
            conn?.disconnect()
        }
    }
}
