/*
 * Shows a fixed short toast saying the foreground app listener is not initialized when run as a
 * suspend block; the scope is ignored.
 */
package com.example.danmaku.app.service

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

/** 在协程中提示前台应用监听器尚未初始化 */
internal class AppDetectionNotInitToast(
    private val service: DanmakuService
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(
            service,
            "前台应用监听器未初始化",
            Toast.LENGTH_SHORT
        ).show()
    }
}
