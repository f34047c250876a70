/*
 * Pairs a phone string with a verification string; neither has a default.
 */
package com.example.danmaku.app.data.model

data class LoginVerificationRequest(
    val phone: String,
    val verification: String
)
