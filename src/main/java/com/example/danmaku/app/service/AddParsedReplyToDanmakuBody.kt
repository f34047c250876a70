/*
 * Thin wrapper that hands the raw AI response to DanmakuService.addParsedReplyToDanmaku.
 */
package com.example.danmaku.app.service

internal fun addParsedReplyToDanmakuBody(service: DanmakuService, aiResponse: String) {
    service.addParsedReplyToDanmaku(aiResponse)
}
