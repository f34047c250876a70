package com.example.danmaku.app.data.model

/**
 * 登录用户模型
 */
data class LoggedInUser(
    val userId: String,
    val displayName: String,
    val token: String
)
