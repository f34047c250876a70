package com.example.danmaku.app.service

import kotlin.jvm.internal.Ref

private suspend fun DanmakuService.updateAiResponseText(
    currentDanmakuId: Ref.ObjectRef<Long?>,
    aiResponse: String
): Boolean {
    // If the id is null, the !! throws a NullPointerException.
    val danmakuDTO = danmakuView.updateDanmakuText(currentDanmakuId.element!!, aiResponse)
    return danmakuDTO
}
