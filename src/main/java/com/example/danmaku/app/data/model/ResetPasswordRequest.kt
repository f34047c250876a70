package com.example.danmaku.app.data.model

// 定义重置密码请求的数据类
data class ResetPasswordRequest(
    val code: String, // 验证码
    val phone_number: String, // 手机号码
    val new_password: String // 新密码
)
