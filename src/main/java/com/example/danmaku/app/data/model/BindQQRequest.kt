/*
 * Carries a non-null openid and access_token pair as a request payload.
 */
package com.example.danmaku.app.data.model

data class BindQQRequest(
    val openid: String,
    val access_token: String
)
