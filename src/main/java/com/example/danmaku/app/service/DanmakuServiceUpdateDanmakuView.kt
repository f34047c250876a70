package com.example.danmaku.app.service

import com.example.danmaku.app.data.model.DanmakuItem
import java.util.concurrent.atomic.AtomicInteger

    /**
     * A non-zero streamedCount means loading already added the items, so the list is skipped to
     * avoid showing them twice.
     */
    private fun DanmakuService.updateDanmakuView(
        streamedCount: AtomicInteger,
        danmakuItems: List<DanmakuItem>?
    ) {
        android.util.Log.d(TAG, "开始更新UI，添加弹幕到视图...")

        // 如果是流式处理模式，弹幕已经在回调中添加
        if (streamedCount.get() == 0) {
            // A null list adds nothing.
            danmakuItems?.forEach { danmakuItem ->
                addDanmakuToActiveContainer(danmakuItem)
                android.util.Log.d(TAG, "已添加弹幕: ${danmakuItem.message}")
            }
        }

        // 最后输出日志
        android.util.Log.d(TAG, "UI更新完成")
    }
