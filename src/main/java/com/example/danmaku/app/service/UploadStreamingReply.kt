/*
 * Uploads a streamed reply, and does nothing when the service has no data manager.
 */
package com.example.danmaku.app.service

internal suspend fun uploadStreamingReply(service: DanmakuService, reply: String) {
    service.dataManager?.uploadUserDanmaku(reply)
}
