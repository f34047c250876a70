/*
 * Carries a message, an integer code and a non-null UserInfoApi payload.
 */
package com.example.danmaku.app.data.model

data class InfoResponse(
    val message: String,
    val code: Int,
    val info: UserInfoApi
)
