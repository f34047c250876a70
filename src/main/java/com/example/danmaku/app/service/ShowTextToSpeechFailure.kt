package com.example.danmaku.app.service

import android.widget.Toast

/**
 * 显示TTS失败提示
 */
private suspend fun DanmakuService.showTextToSpeechFailure() {
    // Toast.makeText needs a Looper thread, so run this on the main dispatcher.
    Toast.makeText(this, "语音合成失败", Toast.LENGTH_SHORT).show()
}
