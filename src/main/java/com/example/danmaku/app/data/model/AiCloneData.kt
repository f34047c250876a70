/*
 * Holds the fields of an AI clone record, with Gson annotations mapping snake_case keys such as
 * clone_name and share_code to camelCase properties.
 */
package com.example.danmaku.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so keys absent from the input leave null.
 */
data class AiCloneData(
    @SerializedName("clone_avatar")
    val cloneAvatar: String? = null,
    @SerializedName("clone_name")
    val cloneName: String? = null,
    @SerializedName("created_at")
    val createdAt: String? = null,
    val id: Int? = null,
    val intro: String? = null,
    val sex: String? = null,
    @SerializedName("share_code")
    val shareCode: String? = null,
    @SerializedName("user_id")
    val userId: String? = null,
    val username: String? = null
)
