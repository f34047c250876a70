/*
 * Holds the integer result code of a phone-binding call and an optional message.
 */
package com.example.danmaku.app.data.model

data class BindPhoneNumberResponse(
    val code: Int,
    val message: String?
)
