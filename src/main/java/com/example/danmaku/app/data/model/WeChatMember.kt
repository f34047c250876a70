package com.example.danmaku.app.data.model

/**
 * 微信会员信息
 */
data class WeChatMember(
    val id: Int?,
    val user_id: Int?,
    val nickname: String?,
    val avatar: String?,
    val gender: Int?,
    val city: String?,
    val province: String?,
    val country: String?,
    val created_at: String?,
    val last_login: String?
)
