/*
 * Shows a short toast with the failure prefix and the exception's message when run as a suspend
 * block; the scope argument is not used.
 */
package com.example.danmaku.app.service

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

/** 在协程中提示应用检测测试失败及异常信息 */
internal class AppDetectionFailureToast(private val service: DanmakuService, private val e: Exception) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(
            service,
            "测试失败: " + this.e.message,
            Toast.LENGTH_SHORT
        ).show()
    }
}
