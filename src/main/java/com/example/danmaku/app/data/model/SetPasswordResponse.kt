package com.example.danmaku.app.data.model

/**
 * 设置密码响应数据结构
 */
data class SetPasswordResponse(
    val code: Int,
    val message: String
)
