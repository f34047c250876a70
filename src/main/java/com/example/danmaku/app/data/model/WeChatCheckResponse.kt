package com.example.danmaku.app.data.model

/**
 * Wraps WeChatCheckData with a code; both message and data may be null.
 */
data class WeChatCheckResponse(
    val code: Int,
    val message: String?,
    val data: WeChatCheckData?
)
