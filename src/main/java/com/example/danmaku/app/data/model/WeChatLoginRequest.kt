package com.example.danmaku.app.data.model

/**
 * 微信登录请求参数
 */
data class WeChatLoginRequest(
    val appid: String,
    val code: String,
    val phone_number: String? = null,
    val mobile_code: String? = null
)
