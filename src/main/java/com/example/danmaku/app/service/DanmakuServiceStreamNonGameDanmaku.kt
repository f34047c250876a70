package com.example.danmaku.app.service

    private suspend fun DanmakuService.streamNonGameDanmaku() {
        // 非游戏应用：执行OCR生成弹幕
        val danmakuItem = dataManager?.processNonGameAppOcr()
        if (danmakuItem != null) {
            // Only the view change moves to the main thread.
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                addDanmakuToActiveContainer(danmakuItem)
                android.util.Log.d(TAG, "已显示非游戏应用弹幕: ${danmakuItem.message}")
            }
        }
    }
