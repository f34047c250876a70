package com.example.danmaku.app.service

import android.util.Log
import com.example.danmaku.app.data.model.DanmakuItem

/**
 * 添加角色弹幕
 */
private suspend fun DanmakuService.addCharacterDanmaku(
    charDanmaku: DanmakuItem, 
    reply: String,
    characterName: String,
    avatarUrl: String
): Int {
    // 添加到视图
    addDanmakuToActiveContainer(charDanmaku)
    // characterName and avatarUrl are used only in this log line; the Int result is Log.d's return
    // value.
    return Log.d(TAG, "角色弹幕已添加到视图: $reply (角色: $characterName, 头像: $avatarUrl)")
}
