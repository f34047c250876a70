package com.example.danmaku.app.service

import com.example.danmaku.app.data.model.DanmakuItem
import java.util.concurrent.atomic.AtomicInteger

    private suspend fun DanmakuService.loadDanmakuItems(
        streamedCount: AtomicInteger
    ): List<DanmakuItem>? {
        android.util.Log.d(TAG, "开始获取弹幕数据...")
        // A null dataManager gives null and leaves the count at zero.
        val danmakuItems = dataManager?.getDanmakuList(isAutoDanmaku, isAutoTranslate) { danmaku ->
            // 流式添加弹幕到视图
            streamedCount.incrementAndGet()
            // The count rises before the posted add runs, so a later streamedCount check skips the
            // list even while posts are pending.
            mainHandler.post {
                addDanmakuToActiveContainer(danmaku)
                android.util.Log.d(TAG, "流式添加弹幕: ${danmaku.message}")
            }
        }
        android.util.Log.d(TAG, "获取到弹幕数据: ${danmakuItems?.size ?: 0} 条")

        return danmakuItems
    }
