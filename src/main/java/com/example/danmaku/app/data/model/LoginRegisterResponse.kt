/*
 * Carries a message, a code typed as String rather than Int, and nullable Data.
 */
package com.example.danmaku.app.data.model

data class LoginRegisterResponse(
    val message: String,
    val code: String,
    val data: Data?
)
