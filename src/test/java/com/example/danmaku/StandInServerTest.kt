/*
 * Sends real OkHttp requests to the app's HTTPS hosts, which StandInServer answers. One test runs
 * the SMS-code login flow, and the other runs a streamed chat completion. JUnit makes a new
 * instance for each test method, so the fields start a server and a client per test.
 * server.lastCode reads the code the server issued for a phone, so the login goes through without
 * any SMS.
 */
package com.example.danmaku

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.StandInServer

/**
 * The app's hosts reached over real HTTPS as the app's JVM reaches them: names through the hosts file,
 * the certificate through the trust store (surefire's argLine), answered by the stand-in server.
 */
class StandInServerTest {
    private val server = StandInServer.start(null)
    private val client = OkHttpClient()
    private val json = "application/json".toMediaType()

    /**
     * Returns the HTTP status and the body text. A non-null token adds a Bearer Authorization
     * header, and use closes the response.
     */
    private fun post(url: String, body: String, token: String? = null): Pair<Int, String> {
        val request = Request.Builder().url(url).post(body.toRequestBody(json))
        if (token != null) request.header("Authorization", "Bearer $token")
        client.newCall(request.build()).execute().use { return it.code to it.body!!.string() }
    }

    @Test
    fun smsCodeLoginGivesATokenAndAWrongCodeIsRefused() {
        val phone = "+8613912345678"
        post("https://danmaku.example/api//auth/send_verification_code/", """{"phone_number":"$phone"}""")
        val code = server.lastCode(phone)
        assertNotNull(code)

        // The wrong code always differs from the issued one: an issued 123456 makes the wrong code
        // 654321.
        val wrong = if (code == "123456") "654321" else "123456"
        // The code is interpolated unquoted, so it goes out as a JSON number, for example
        // "code":654321.
        val (status, refused) = post("https://danmaku.example/api//auth/login_reg_by_phone/", """{"phone_number":"$phone","code":$wrong}""")
        assertNotEquals(200, status)
        assertEquals("验证码错误", JSONObject(refused).getString("message"))

        // This login uses the right code. Its token must then open auth/info, which has to report
        // the same phone number.
        val (_, body) = post("https://danmaku.example/api//auth/login_reg_by_phone/", """{"phone_number":"$phone","code":$code}""")
        val token = JSONObject(body).getJSONObject("data").getString("token")
        val info = client.newCall(
            Request.Builder().url("https://danmaku.example/api/auth/info/").header("Authorization", "Bearer $token").build()
        ).execute().use { JSONObject(it.body!!.string()).getJSONObject("info") }
        assertEquals(phone, info.getString("phone_number"))
    }

    @Test
    fun streamingChatCompletionAnswersWithDanmakuMadeFromThePrompt() {
        // The prompt allows only the two named characters and asks for the 【name｜tag】：content form
        // that the final assertion checks.
        val prompt = "仅允许使用以下角色名进行发言：路飞、索隆。严禁创造新角色名。\n请用弹幕风格回复（严格按【角色名｜性格标签】：内容）：\n\n草帽一伙出航了"
        val request = JSONObject()
            .put("model", "any")
            .put("stream", true)
            .put("messages", org.json.JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
        // The whole SSE body is read at once. Only the "data: " lines are kept, with that prefix
        // removed.
        val lines = client.newCall(
            Request.Builder().url("https://api.siliconflow.cn/v1/chat/completions")
                .header("Authorization", "Bearer key").post(request.toString().toRequestBody(json)).build()
        ).execute().use { it.body!!.string().lines().filter { l -> l.startsWith("data: ") }.map { l -> l.removePrefix("data: ") } }

        // The stream must end with the [DONE] sentinel, which is not JSON, so it is dropped before
        // the remaining chunks are parsed.
        assertEquals("[DONE]", lines.last())
        val text = lines.dropLast(1).joinToString("") {
            // optString gives "" when a delta has no content, so such a chunk adds nothing to the
            // text.
            JSONObject(it).getJSONArray("choices").getJSONObject(0).getJSONObject("delta").optString("content")
        }
        // Passing the text as the message makes a failure show the whole reply.
        assertTrue(text, text.startsWith("【路飞｜") && text.contains("\n【索隆｜") && text.contains("草帽一伙出航了"))
    }
}
