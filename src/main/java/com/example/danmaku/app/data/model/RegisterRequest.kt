package com.example.danmaku.app.data.model

// 定义注册请求的数据类
data class RegisterRequest(
    val code: String, // 验证码
    val phone_number: String, // 手机号码
    val password: String // 密码
)
