package com.example.danmaku.app.data.model

/**
 * 账号密码登录请求（密码为明文，AuthApiImpl.login 发送前做 MD5）
 */
data class LoginRequest(
    val username: String,
    val password: String
)
