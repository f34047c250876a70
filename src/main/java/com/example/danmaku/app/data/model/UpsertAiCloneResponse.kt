package com.example.danmaku.app.data.model

/**
 * 创建/更新克隆人响应体
 */
data class UpsertAiCloneResponse(
    val code: Int,
    val message: String? = null
)
