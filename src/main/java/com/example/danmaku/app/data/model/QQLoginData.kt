package com.example.danmaku.app.data.model

// Inner data for QQ login
data class QQLoginData(
    val need_bind_phone: Int? = null,
    val token: String? = null,
    val qq_access_token: String? = null,
    val qq_member: QQMember? = null
)
