/*
 * Carries a non-null appid string and code string as a request payload.
 */
package com.example.danmaku.app.data.model

data class BindWechatRequest(
    val appid: String,
    val code: String
)
