/*
 * Implements DanmakuApi over a shared OkHttp client held by a lazily created singleton, and runs
 * both calls on the IO dispatcher. Upload sends the item's anchor, game name and message as JSON
 * and wraps the outcome in Result, turning non-2xx codes and thrown exceptions into Result.Error
 * carrying an IOException. Fetch issues a GET and returns the body text, or a fixed error string
 * when the status is not successful or the body is null.
 */
package com.example.danmaku.app.data.api

import android.util.Log
import com.example.danmaku.app.data.model.DanmakuItem
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.network.OkHttpClientProvider
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import kotlin.io.use

/**
 * 弹幕API实现
 */
class DanmakuApiImpl private constructor(
    private val client: OkHttpClient
) : DanmakuApi {
    /**
     * Unlike the other API classes, this has no trailing slash, so each path below starts with
     * one.
     */
    private val baseUrl = "https://api-host.example/api"

    override suspend fun uploadDanmaku(danmakuItem: DanmakuItem): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                // 创建JSON请求体
                val jsonObject = JsonObject().apply {
                    addProperty("anchor", danmakuItem.anchor)
                    addProperty("game_name", danmakuItem.game_name)
                    addProperty("message", danmakuItem.message)
                }

                val requestBody = jsonObject.toString()
                    .toRequestBody("application/json".toMediaType())

                Log.d("danmakuUploadDebug", "request body:${requestBody}")

                val request = Request.Builder()
                    .url("$baseUrl/bullet/add_bullet")
                    .post(requestBody)
                    .build()

                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // A successful reply with a null body is reported as the literal
                        // "Success".
                        return@withContext Result.Success(response.body?.string() ?: "Success")
                    } else {
                        return@withContext Result.Error(
                            IOException("Error uploading danmaku: ${response.code}")
                        )
                    }
                }
            } catch (e: Exception) {
                return@withContext Result.Error(IOException("Error uploading danmaku", e))
            }
        }

    override suspend fun fetchDanmakuFileFromServer(gameName: String): String {
        val request = Request.Builder()
            .url("$baseUrl/bullet/get_bullets")
            .build()

        // The return type cannot tell failure from content: a non-2xx status or a null body yields
        // the fixed error text, while network failures from execute propagate as IOException to
        // the caller.
        return withContext(Dispatchers.IO) { client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) "Error getting danmaku file"
            else response.body?.string() ?: "Error getting danmaku file" // body 为空时返回默认错误提示
        } }
    }

    companion object {
        @Volatile
        private var instance: DanmakuApiImpl? = null

        /**
         * Same double-checked creation as the other singleton. The first caller builds the one
         * instance, which then keeps the provider's client for the rest of the process.
         */
        fun getInstance(): DanmakuApiImpl {
            return instance ?: synchronized(this) {
                instance ?: DanmakuApiImpl(
                    client = OkHttpClientProvider.client
                ).also { instance = it }
            }
        }
    }
}
