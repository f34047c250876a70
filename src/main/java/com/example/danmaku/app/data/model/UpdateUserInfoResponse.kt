package com.example.danmaku.app.data.model

/**
 * 更新用户信息响应数据结构
 */
data class UpdateUserInfoResponse(
    val code: Int,
    val message: String
)
