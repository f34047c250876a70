package com.example.danmaku.app.service

import kotlin.jvm.internal.Ref

private suspend fun DanmakuService.streamReplyToDanmaku(
    promptText: String,
    fullResponse: Ref.ObjectRef<StringBuilder>,
    currentDanmakuId: Ref.ObjectRef<Long?>,
    pendingText: Ref.ObjectRef<String?>,
    pendingDanmakuId: Ref.ObjectRef<Long?>,
    lastUpdateTime: Ref.LongRef,
    updateInterval: Long,
    updateRunnable: PendingDanmakuUpdate
) {
    siliconFlowApi.chatCompletionStream(promptText) { chunk ->
        fullResponse.element.append(chunk)
        val currentResponse = fullResponse.element.toString()

        // Only the first chunk that arrives while the view is attached creates the placeholder;
        // later chunks reuse its id.
        if (currentDanmakuId.element == null && isDanmakuViewAdded && danmakuView != null) {
            // With no dataManager, this chunk is still accumulated but nothing is shown.
            val temporaryDanmaku = dataManager?.newTemporaryDanmaku("", "", "") ?: return@chatCompletionStream
            currentDanmakuId.element = temporaryDanmaku.id

            mainHandler.post {
                addDanmakuToActiveContainer(temporaryDanmaku)
            }
        }

        val currentTimeMillis = System.currentTimeMillis()

        if (currentDanmakuId.element != null) {
            // Holds the whole text so far, so a late update never shows a stale prefix.
            pendingText.element = currentResponse
            pendingDanmakuId.element = currentDanmakuId.element

            // Throttle view updates to at most one per updateInterval
            if (currentTimeMillis - lastUpdateTime.element >= updateInterval) {
                // Removing first keeps at most one update queued.
                mainHandler.removeCallbacks(updateRunnable)
                mainHandler.post(updateRunnable)
                lastUpdateTime.element = currentTimeMillis
            } else {
                mainHandler.removeCallbacks(updateRunnable)
                // With a 100 ms interval and the last update 30 ms ago, this waits 70 ms.
                mainHandler.postDelayed(updateRunnable, updateInterval - (currentTimeMillis - lastUpdateTime.element))
            }
        }
    }
}
