/*
 * Places a character reply danmaku into the service's active container, then logs it.
 */
package com.example.danmaku.app.service

import android.util.Log
import com.example.danmaku.app.data.model.DanmakuItem

internal fun addOcrDanmakuToView(
    service: DanmakuService,
    danmakuItem: DanmakuItem,
    reply: String,
    characterName: String,
    avatarUrl: String
): Int {
    service.addDanmakuToActiveContainer(danmakuItem)
    // The Int returned is Log.d's written byte count, not a result of the add.
    return Log.d(service.TAG, "OCR角色弹幕已添加到视图: $reply (角色: $characterName, 头像: $avatarUrl)")
}
