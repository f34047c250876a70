package com.example.danmaku.app.data.model

/**
 * 分享码查询响应模型
 */
data class GetAiCloneByShareCodeResponse(
    val code: Int,
    val data: AiCloneData? = null,
    val message: String? = null
)
