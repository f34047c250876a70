package com.example.danmaku.app.service

/**
 * 添加解析后的回复
 */
private suspend fun DanmakuService.addParsedReply(finalResponse: String): Unit {
    // This only delegates; parsing and adding happen in addParsedReplyToDanmaku.
    addParsedReplyToDanmaku(finalResponse)
}
