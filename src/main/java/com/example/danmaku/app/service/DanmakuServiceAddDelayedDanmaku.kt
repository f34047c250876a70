package com.example.danmaku.app.service

import com.example.danmaku.app.data.model.DanmakuItem

    private suspend fun DanmakuService.addDelayedDanmakuAfterDelay(delayMs: Long, danmakuItem: DanmakuItem) {
        try {
            // The view is checked only after the wait, because it may be removed meanwhile;
            // cancellation here is caught and logged below.
            kotlinx.coroutines.delay(delayMs)
            // 检查弹幕视图是否仍然存在
            if (isDanmakuViewAdded && danmakuView != null) {
                // 在主线程添加弹幕
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    addDanmakuToActiveContainer(danmakuItem)
                    android.util.Log.d(TAG, "延迟弹幕已添加: ${danmakuItem.message}")
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "延迟添加弹幕失败", e)
        }
    }
