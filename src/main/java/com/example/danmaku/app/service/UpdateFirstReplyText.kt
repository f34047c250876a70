package com.example.danmaku.app.service

import kotlin.jvm.internal.Ref

private suspend fun DanmakuService.updateFirstReplyText(
    currentDanmakuId: Ref.ObjectRef<Long?>,
    firstReply: String
): Boolean {
    // If no danmaku id has been set yet, the !! throws a NullPointerException.
    val danmakuDTO = danmakuView.updateDanmakuText(currentDanmakuId.element!!, firstReply)
    return danmakuDTO
}
