/*
 * Runs SiliconFlowApiImpl.chatCompletionStream against a local JDK HttpServer that replays a fixed
 * SSE body. An OkHttp interceptor rewrites each request's scheme, host and port to point at that
 * server. The test checks three things: the content chunks arrive in order, events without content
 * yield nothing, and nothing after [DONE] reaches the callback. It also checks the path and the
 * JSON that was sent.
 */
package com.example.danmaku.app.data.api

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SiliconFlowApiImplTest {

    @Test
    fun streamsTheSseChunksInOrderUntilDone() {
        // The handler sets these on the server's thread, and they are read only after the
        // streaming call returns.
        var request: JSONObject? = null
        var path = ""
        // Events are separated by blank lines. The body holds a role-only delta with null content,
        // a ": keep-alive" comment line, and a chunk after [DONE] that must never be delivered.
        val sse = listOf(
            """data: {"choices":[{"delta":{"role":"assistant","content":null}}]}""",
            ": keep-alive",
            """data: {"choices":[{"delta":{"content":"【路人｜吐槽】"}}]}""",
            """data: {"choices":[{"delta":{"content":"：这关"}}]}""",
            """data: {"choices":[{"delta":{"content":"好难"}}]}""",
            "data: [DONE]",
            """data: {"choices":[{"delta":{"content":"不该出现"}}]}"""
        ).joinToString("\n\n", postfix = "\n\n").toByteArray()
        // Port 0 lets the system pick a free port, which the interceptor reads back from
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            path = exchange.requestURI.path
            request = JSONObject(exchange.requestBody.readBytes().decodeToString())
            exchange.responseHeaders.add("Content-Type", "text/event-stream")
            // A length of 0 makes HttpServer send a chunked response of unknown length, as a
            // streaming server would.
            exchange.sendResponseHeaders(200, 0)
            // Closing the response body ends the stream after the last event.
            exchange.responseBody.use { it.write(sse) }
        }
        server.start()
        // the app's https://api.siliconflow.cn URL is sent to this local server
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host("127.0.0.1").port(server.address.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
        try {
            val chunks = mutableListOf<String>()
            // runBlocking waits for the stream to finish, so chunks is complete before the
            // assertions run.
            runBlocking { SiliconFlowApiImpl(client).chatCompletionStream("这关怎么过") { chunks.add(it) } }

            assertEquals(listOf("【路人｜吐槽】", "：这关", "好难"), chunks)
            assertEquals("/v1/chat/completions", path)
            assertEquals(true, request!!.getBoolean("stream"))
            assertEquals("这关怎么过", request!!.getJSONArray("messages").getJSONObject(0).getString("content"))
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
