/*
 * Opens the voice input dialog with recording, or only shows a toast when sparkChainASRHelper is
 * null.
 */
package com.example.danmaku.app.service

import android.widget.Toast

fun checkVoiceStart(service: DanmakuService) {
    if (service.sparkChainASRHelper == null) {
        Toast.makeText(
            service,
            "语音识别助手初始化失败，请稍后重试",
            Toast.LENGTH_SHORT
        ).show()
        return
    }
    
    service.showNewVoiceInputDialogAndStartRecording()
}
