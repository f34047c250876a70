package com.example.danmaku.app.data.model

/**
 * 微信登录响应
 */
data class WeChatLoginResponse(
    val code: Int,
    val message: String,
    val data: WeChatLoginData?
)
