/*
 * Sends a user's text to a chat-completions endpoint with a system prompt that asks for a JSON
 * array of characters. It offers two forms: one blocking call that returns the cleaned array text,
 * and one streamed call that passes each text fragment to a callback. Both public methods pick
 * their prompts by language and post JSON through the shared OkHttp client with a bearer key.
 * Every outcome, including exceptions, is wrapped in a Result. Both calls block the calling thread
 * until the response has been read.
 */
package com.example.danmaku.app.data.api

import android.util.Log

import com.example.danmaku.network.OkHttpClientProvider

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class AiCharacterService(
    private val apiKey: String,
    private val baseUrl: String = "https://ark.cn-beijing.volces.com/api/v3"
) {
    private val client: OkHttpClient = OkHttpClientProvider.client

    /**
     * Any sysLanguage other than exactly "cn" selects the English prompts. A non-2xx status gives
     * a failure carrying the code, and a 2xx body that is not JSON throws and is caught into a
     * failure. A JSON body with no usable content yields "" and is returned as "[]".
     */
    fun generateCharacters(sysLanguage: String,userText: String): Result<String> {
        return try {
            val url = "$baseUrl/chat/completions"
            // When the model refuses, it is told to reply only with a sentence wrapped in ***.
            // That sentence has no brackets, so the blocking call returns it as "[]".
            val systemPrompt = if(sysLanguage=="cn"){  """你是一个JSON生成器。请严格输出纯JSON数组（不要出现任何额外文字、注释或markdown），数组每个元素包含字段：name、label、sex、appearance、personality、catchphrase、speechStyle、hobbies。根据用户输入的作品（游戏/动漫等）生成3-5个相关角色。禁止使用任何预设示例角色。

如果用户输入涉及以下内容，不要生成角色，只输出拒绝语（用***包裹）：政治敏感话题、严重的色情内容、暴力违法内容、其他违规内容。此时你必须只输出：***这个话题不太合适呢，我们聊点别的吧~***"""} else {
                """You are a JSON generator. Output a pure JSON array (no extra text). Each item must contain fields: name, label, sex, appearance, personality, catchphrase, speechStyle, hobbies. Generate 3-5 related characters based on the user input work (game/anime). If user input involves politically sensitive, pornographic, violent/illegal or other违规 content, do not generate characters; output only: ***这个话题不太合适呢，我们聊点别的吧~***"""
            }

            val userPrompt = if(sysLanguage=="cn"){"用户输入为$userText。提取用户输入游戏或者动漫,生成对应要求虚拟人物组成一个json格式的list，只输出结果。"}else{
                "User input: $userText. Extract game/anime and generate characters as JSON array, output JSON only."
            }

            // 构建 JSON 请求体
            val body = JSONObject().apply {
                put("model", "bot-20250709101819-ncc86")
                put("messages", org.json.JSONArray().apply {
                    put(JSONObject(mapOf("role" to "system", "content" to systemPrompt)))
                    put(JSONObject(mapOf("role" to "user", "content" to userPrompt)))
                })
                put("temperature", 0.3)
                put("response_format", JSONObject(mapOf("type" to "json_object")))
                // With streaming off, the whole completion arrives in one body, which is read in a
                // single call below.
                put("stream", false)
                put("flush", false)
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

            val req = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $apiKey")
                .addHeader("Content-Type", "application/json")
                .post(body)
                .build()

            // use is inline, so the early return exits generateCharacters itself, and the response
            // is still closed on that path.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    return Result.failure(IllegalStateException("Ark API error: ${resp.code}"))
                }
                // A missing body becomes "", and JSONObject("") then throws, ending up in the
                // catch below.
                val raw = resp.body?.string().orEmpty()
                // 标准 chat completion 返回格式，取 choices[0].message.content
                val json = JSONObject(raw)
                val choices = json.optJSONArray("choices")
                // optString gives "" for a missing content key, so content is null only when
                // choices, its first element or message is absent.
                val content = choices?.optJSONObject(0)?.optJSONObject("message")?.optString("content")
                val text = content?.trim().orEmpty()
                Result.success(ensureJsonArrayString(text))
            }
        } catch (e: Exception) {
            Log.e("AiCharacterService", "generateCharacters error", e)
            Result.failure(e)
        }
    }

    /**
     * Example: the input `Here: [{"name":"A"}] ok` is cut from its first '[' to its last ']',
     * giving `[{"name":"A"}]`. If no ']' follows the first '[', the result is "[]". The substring
     * is not checked to be valid JSON.
     */
    private fun ensureJsonArrayString(content: String): String {
        // 粗糙清洗：截取第一个 [ 到最后一个 ] 的子串
        val trimmed = content.trim()
        // Text that already starts with '[' is returned unchanged, even if trailing text follows
        // the array.
        if (trimmed.startsWith("[")) return trimmed
        val start = trimmed.indexOf('[')
        val end = trimmed.lastIndexOf(']')
        return if (start >= 0 && end > start) trimmed.substring(start, end + 1) else "[]"
    }

    /**
     * onDelta runs synchronously on the calling thread, once per non-empty fragment and in arrival
     * order. The fragments are not cleaned, so the caller must join them itself. Success is
     * returned only after the stream ends or "[DONE]" arrives.
     */
    fun generateCharactersStream(sysLanguage: String,userText: String, onDelta: (String) -> Unit): Result<Unit> {
        return try {
            val url = "$baseUrl/chat/completions"
            val systemPrompt = if(sysLanguage=="cn"){  """你是一个JSON生成器。请严格输出纯JSON数组（不要出现任何额外文字、注释或markdown），数组每个元素包含字段：name、label、sex、appearance、personality、catchphrase、speechStyle、hobbies。根据用户输入的作品（游戏/动漫等）生成3-5个相关角色。禁止使用任何预设示例角色。

如果用户输入涉及以下内容，不要生成角色，只输出拒绝语（用***包裹）：政治敏感话题、严重的色情内容、暴力违法内容、其他违规内容。此时你必须只输出：***这个话题不太合适呢，我们聊点别的吧~***"""} else {
                """You are a JSON generator. Output a pure JSON array (no extra text). Each item must contain fields: name, label, sex, appearance, personality, catchphrase, speechStyle, hobbies. Generate 3-5 related characters based on the user input work (game/anime). If user input involves politically sensitive, pornographic, violent/illegal or other违规 content, do not generate characters; output only: ***这个话题不太合适呢，我们聊点别的吧~***"""
            }

            val userPrompt = if(sysLanguage=="cn"){"用户输入为$userText。提取用户输入游戏或者动漫,生成对应要求虚拟人物组成一个json格式的list，只输出结果。"}else{
                "User input: $userText. Extract game/anime and generate characters as JSON array, output JSON only."
            }

            val body = JSONObject().apply {
                put("model", "deepseek-v3-250324")
                put("messages", org.json.JSONArray().apply {
                    put(JSONObject(mapOf("role" to "system", "content" to systemPrompt)))
                    put(JSONObject(mapOf("role" to "user", "content" to userPrompt)))
                })
                put("temperature", 0.3)
                put("response_format", JSONObject(mapOf("type" to "json_object")))
                put("stream", true)
                put("flush", true)
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

            val req = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $apiKey")
                .addHeader("Content-Type", "application/json")
                .post(body)
                .build()

            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return Result.failure(IllegalStateException("Ark API error: ${resp.code}"))
                // A null body ends the call with a failure before any callback runs.
                val source = resp.body?.source() ?: return Result.failure(IllegalStateException("Empty body"))
                // 逐行读取 SSE 数据
                while (true) {
                    // readUtf8Line returns null at end of stream, so the loop also ends if
                    // "[DONE]" is never sent.
                    val line = source.readUtf8Line() ?: break
                    val trimmed = line.trim()
                    if (trimmed.isEmpty()) continue
                    // 去掉 "data:" 前缀
                    val payload = if (trimmed.startsWith("data:")) trimmed.removePrefix("data:").trim() else trimmed
                    if (payload == "[DONE]") break
                    val deltaText = try {
                        val obj = JSONObject(payload)
                        val choices = obj.optJSONArray("choices")
                        // optString returns "" rather than null when delta lacks content, so the
                        // message.content fallback is used only when the delta object itself is
                        // absent.
                        val delta = choices?.optJSONObject(0)?.optJSONObject("delta")
                        // 没有 delta 时退回到 message.content
                        delta?.optString("content")
                            ?: choices?.optJSONObject(0)?.optJSONObject("message")?.optString("content")
                    } catch (_: Exception) {
                        // Any payload that fails to parse as JSON is forwarded to the callback
                        // raw.
                        onDelta(payload) // 非 JSON 的纯文本也透传
                        continue
                    }
                    // Chunks that carry no text, such as empty deltas, are not forwarded.
                    if (!deltaText.isNullOrEmpty()) {
                        onDelta(deltaText)
                    }
                }
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("AiCharacterService", "generateCharactersStream error", e)
            Result.failure(e)
        }
    }
}
