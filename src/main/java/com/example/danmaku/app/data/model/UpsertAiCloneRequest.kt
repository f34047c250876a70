package com.example.danmaku.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * 创建/更新克隆人请求体
 */
data class UpsertAiCloneRequest(
    @SerializedName("clone_name") val cloneName: String,
    val intro: String,
    @SerializedName("clone_avatar") val cloneAvatar: String? = null,
    val sex: String? = null // 性别字段，可空
)
