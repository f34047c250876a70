package com.example.danmaku.app.service

import com.example.danmaku.app.data.model.DanmakuItem

    /**
     * No thread switch happens here, so call this from the main thread.
     */
    private fun DanmakuService.addNonGameDanmaku(danmakuItem: DanmakuItem) {
        // 添加到活动弹幕容器
        addDanmakuToActiveContainer(danmakuItem)
        android.util.Log.d(TAG, "已显示非游戏应用弹幕: ${danmakuItem.message}")
    }
