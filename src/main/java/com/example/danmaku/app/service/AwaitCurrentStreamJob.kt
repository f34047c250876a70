/*
 * Suspends until the current stream job finishes; returns at once when none is set.
 */
package com.example.danmaku.app.service

/**
 * 等待当前流式任务完成
 */
internal suspend fun DanmakuService.awaitCurrentStreamJob() {
    currentStreamJob?.join()
}
