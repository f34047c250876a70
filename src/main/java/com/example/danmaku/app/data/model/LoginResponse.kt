/*
 * Carries a message and an integer code; token is nullable and defaults to null.
 */
package com.example.danmaku.app.data.model

data class LoginResponse(
    val message: String,
    val code: Int,
    val token: String? = null
)
