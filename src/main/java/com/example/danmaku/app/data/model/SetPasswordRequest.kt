package com.example.danmaku.app.data.model

/**
 * 设置密码请求的数据类
 */
data class SetPasswordRequest(
    val password: String // 新密码
)
