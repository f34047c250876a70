package com.example.danmaku.app.service

import android.util.Log

import com.example.danmaku.app.data.model.DanmakuItem

/**
 * 添加角色回复弹幕到视图
 */
private suspend fun DanmakuService.addCharacterDanmaku(
    danmakuItem: DanmakuItem,
    reply: String,
    characterName: String,
    avatarUrl: String
): Int {
    addDanmakuToActiveContainer(danmakuItem)
    
    // The returned Int is the byte count from Log.d, not a danmaku index or id.
    return Log.d(TAG, "角色弹幕已添加到视图: $reply (角色: $characterName, 头像: $avatarUrl)")
}
