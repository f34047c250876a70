/*
 * Turns a coroutine continuation into a string-taking callback that resumes it with Unit.
 */
package com.example.danmaku.app.service

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * 播放音频数据的完成回调
 * 用于resume协程的continuation
 */
private class PlayAudioDataResult(
    private val continuation: CancellableContinuation<Unit>
) : (String) -> Unit {
    /**
     * The path is discarded; the waiting coroutine learns only that the callback fired.
     */
    override fun invoke(wavFilePath: String) {
        continuation.resume(Unit)
    }
}
