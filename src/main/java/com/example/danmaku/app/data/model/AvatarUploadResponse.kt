/*
 * Wraps an avatar upload result: a code, a message and optional avatar data.
 */
package com.example.danmaku.app.data.model

import com.google.gson.annotations.SerializedName

data class AvatarUploadResponse(
    val code: Int,
    val message: String,
    val data: AvatarData?
) {
    /**
     * Gson fills url from the "photo" key, and both data and url may be null.
     */
    data class AvatarData(
        @SerializedName("photo")
        val url: String?
    )
}
