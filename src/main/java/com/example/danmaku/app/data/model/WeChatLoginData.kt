/*
 * Holds login reply data; need_bind_phone is a nullable Int, and all fields default to null.
 */
package com.example.danmaku.app.data.model

data class WeChatLoginData(
    val need_bind_phone: Int? = null,
    val token: String? = null,
    val wx_access_token: String? = null,
    val wx_member: WeChatMember? = null
)
