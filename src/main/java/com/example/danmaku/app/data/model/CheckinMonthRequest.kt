package com.example.danmaku.app.data.model

/**
 * 月签到记录请求
 */
data class CheckinMonthRequest(
    val year: Int,
    val month: Int
)
