package com.example.danmaku.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * 分享码查询请求模型
 */
data class GetAiCloneByShareCodeRequest(
    @SerializedName("share_code")
    val shareCode: String
)
