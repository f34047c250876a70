package com.example.danmaku.app.data.model

/*
 * 响应数据类
 */
data class ResetPasswordResponse(
    val code: Int,
    val message: String,
    val data: Any? = null
)
