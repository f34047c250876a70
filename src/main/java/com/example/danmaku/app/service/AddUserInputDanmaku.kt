package com.example.danmaku.app.service

import android.util.Log
import com.example.danmaku.app.data.model.DanmakuItem

/**
 * 添加用户输入弹幕
 */
private suspend fun DanmakuService.addUserInputDanmaku(userDanmaku: DanmakuItem, text: String): Int {
    // 先添加用户输入弹幕
    addDanmakuToActiveContainer(userDanmaku)
    // The Int result is whatever Log.d returns, not a danmaku count.
    return Log.d(TAG, "用户输入弹幕已添加到视图: $text，带用户头像")
}
