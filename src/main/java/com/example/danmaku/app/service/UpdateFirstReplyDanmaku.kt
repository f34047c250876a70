package com.example.danmaku.app.service

import kotlin.jvm.internal.Ref

/**
 * 更新首次回复弹幕
 */
private suspend fun DanmakuService.updateFirstReplyDanmaku(currentDanmakuId: Ref.ObjectRef<Long?>, firstReply: String): Boolean {
    // This requires a created danmaku; the !! throws NullPointerException when the id is null.
    return danmakuView.updateDanmakuText(currentDanmakuId.element!!, firstReply)
}
