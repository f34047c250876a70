package com.example.danmaku.app.service

/**
 * 空实现，不做任何处理
 */
private suspend fun DanmakuService.playTextToSpeechDone() {
}
