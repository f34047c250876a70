/*
 * Runnable that pushes a buffered text edit to the service's danmaku view, reading the shared refs
 * only when it runs.
 */
package com.example.danmaku.app.service

import kotlin.jvm.internal.Ref

class PendingDanmakuUpdate(
    private val pendingText: Ref.ObjectRef<String?>,
    private val pendingDanmakuId: Ref.ObjectRef<Long?>,
    private val service: DanmakuService
) : Runnable {
    override fun run() {
        val text = pendingText.element
        val id = pendingDanmakuId.element
        if (text != null && id != null) {
            service.danmakuView.updateDanmakuText(id, text)
            // Only the text is cleared, so the id stays set and a rerun without new text does
            // nothing.
            pendingText.element = null
        }
    }
}
