package com.example.danmaku.app.service

import android.util.Log
import com.example.danmaku.app.data.model.DanmakuItem

private suspend fun DanmakuService.addCharacterReplyDanmaku(
    danmakuItem: DanmakuItem,
    firstReply: String,
    characterName: String,
    currentCharacterAvatarUrl: String
): Int {
    addDanmakuToActiveContainer(danmakuItem)
    // The returned Int is the byte count from Log.d, not a danmaku count.
    return Log.d(TAG, "角色弹幕已添加到视图: $firstReply (角色: $characterName, 头像: $currentCharacterAvatarUrl)")
}
