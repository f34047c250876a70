package com.example.danmaku.network

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * 全局共享的 OkHttpClient：client 为同一实例（共用连接池），createClient() 每次新建一个。
 */
object OkHttpClientProvider {
    val client: OkHttpClient by lazy { createClient() }

    fun createClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }
}
