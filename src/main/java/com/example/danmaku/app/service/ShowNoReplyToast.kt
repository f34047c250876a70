package com.example.danmaku.app.service

import android.widget.Toast

/**
 * Uses the service itself as the Context for a short toast.
 */
private suspend fun DanmakuService.showNoReplyToast() {
    Toast.makeText(this, "AI未返回内容", Toast.LENGTH_SHORT).show()
}
