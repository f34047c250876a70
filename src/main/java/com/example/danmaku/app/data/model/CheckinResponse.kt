package com.example.danmaku.app.data.model

/**
 * 签到响应模型
 */
data class CheckinResponse(
    val code: Int,
    val message: String
)
