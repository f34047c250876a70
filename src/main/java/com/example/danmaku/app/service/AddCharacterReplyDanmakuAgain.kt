package com.example.danmaku.app.service

import android.util.Log
import com.example.danmaku.app.data.model.DanmakuItem

private suspend fun DanmakuService.addCharacterReplyDanmakuAgain(
    danmakuItem: DanmakuItem,
    firstReply: String,
    characterName: String,
    currentCharacterAvatarUrl: String
): Int {
    addDanmakuToActiveContainer(danmakuItem)
    // Logs the same message as addCharacterReplyDanmaku, so the two calls cannot be told apart in
    // the log.
    return Log.d(TAG, "角色弹幕已添加到视图: $firstReply (角色: $characterName, 头像: $currentCharacterAvatarUrl)")
}
