package com.example.danmaku.app.data.model

// 定义注册响应的数据类
data class RegisterResponse(
    val code: Int, // 状态码
    val message: String // 消息
)
