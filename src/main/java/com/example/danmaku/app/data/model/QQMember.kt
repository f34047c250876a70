package com.example.danmaku.app.data.model

/*
 * QQ 会员信息
 */
data class QQMember(
    val id: Int?,
    val user_id: Int?,
    val nickname: String?,
    val avatar: String?,
    val gender: String?,
    val city: String?,
    val province: String?,
    val country: String?,
    val qq_openid: String?,
    val created_at: String?,
    val last_login: String?
)
