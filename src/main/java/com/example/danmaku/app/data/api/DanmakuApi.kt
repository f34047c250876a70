/*
 * Contract for sending one danmaku item to the server and for fetching the server's danmaku file
 * as raw text. The fetch may throw IOException.
 */
package com.example.danmaku.app.data.api

import com.example.danmaku.app.data.model.DanmakuItem
import com.example.danmaku.app.data.model.Result
import java.io.IOException

interface DanmakuApi {
    /**
     * 上传弹幕到服务器
     */
    suspend fun uploadDanmaku(danmakuItem: DanmakuItem): Result<String>

    /**
     * 从服务器获取弹幕文件
     */
    @Throws(IOException::class)
    suspend fun fetchDanmakuFileFromServer(gameName: String): String
}
