/*
 * Adapts a suspended coroutine's continuation into a no-argument callback; invoking it resumes
 * that coroutine with Unit.
 */
package com.example.danmaku.app.service

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * 播放音频数据的完成回调
 * 用于resume协程的continuation
 */
private class PlayAudioDataDone(
    private val continuation: CancellableContinuation<Unit>
) : () -> Unit {
    override fun invoke() {
        continuation.resume(Unit)
    }
}
