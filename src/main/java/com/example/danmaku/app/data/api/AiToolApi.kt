/*
 * Declares a suspending one-shot request that returns a text reply.
 */
package com.example.danmaku.app.data.api

interface AiToolApi {
    suspend fun requestOnce(text: String): String
}
