package com.example.danmaku.app.service

import kotlin.jvm.internal.Ref

/**
 * 延迟执行弹幕文本更新的 Runnable
 */
internal class VoiceDanmakuUpdateRunnable(
    private val pendingText: Ref.ObjectRef<String?>,
    private val pendingDanmakuId: Ref.ObjectRef<Long?>,
    private val service: DanmakuService
) : Runnable {
    override fun run() {
        val text = pendingText.element
        val danmakuId = pendingDanmakuId.element
        if (text != null && danmakuId != null) {
            service.danmakuView.updateDanmakuText(danmakuId, text)
            // Only the text is cleared, so a rerun does nothing until new text arrives, while the
            // id stays for reuse.
            pendingText.element = null
        }
    }
}
