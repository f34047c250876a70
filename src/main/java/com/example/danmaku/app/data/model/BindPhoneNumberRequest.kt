/*
 * Carries the username, phone number and verification code for binding a phone number.
 */
package com.example.danmaku.app.data.model

data class BindPhoneNumberRequest(
    val username: String,
    val phone_number: String,
    val code: String
)
