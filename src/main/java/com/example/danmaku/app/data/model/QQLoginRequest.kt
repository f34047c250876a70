/*
 * Carries a QQ access_token and openid; phone_number and mobile_code are optional and default to
 * null.
 */
package com.example.danmaku.app.data.model

data class QQLoginRequest(
    val access_token: String,
    val openid: String,
    val phone_number: String? = null,
    val mobile_code: String? = null
)
