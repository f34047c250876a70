/*
 * Carries only a message and an integer code, with no payload field.
 */
package com.example.danmaku.app.data.model

data class LogoutResponse(
    val message: String,
    val code: Int
)
