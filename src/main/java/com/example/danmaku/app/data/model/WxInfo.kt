package com.example.danmaku.app.data.model

/**
 * 微信用户信息
 */
data class WxInfo(
    val unionid: String,
    val openid: String,
    val nickname: String,
    val headimgurl: String
)
