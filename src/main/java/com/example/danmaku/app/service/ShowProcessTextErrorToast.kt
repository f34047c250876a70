/*
 * Shows a long toast with the exception message when text processing fails.
 */
package com.example.danmaku.app.service

import android.widget.Toast

internal fun showProcessTextErrorToast(service: DanmakuService, e: Exception) { Toast.makeText(service, "处理文本内容失败: ${e.message}", Toast.LENGTH_LONG).show() }
