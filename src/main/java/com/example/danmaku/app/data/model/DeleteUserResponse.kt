/*
 * Carries a delete-user reply as a numeric code and message.
 */
package com.example.danmaku.app.data.model

data class DeleteUserResponse(
    val code: Int,
    val message: String
)
