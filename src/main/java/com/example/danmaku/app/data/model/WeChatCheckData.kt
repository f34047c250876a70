/*
 * Holds the data of a WeChat check reply. Every field is nullable and defaults to null, so absent
 * keys stay null.
 */
package com.example.danmaku.app.data.model

data class WeChatCheckData(
    val need_phone: Boolean? = null,
    val token: String? = null,
    val wx_access_token: String? = null,
    val wx_member: WeChatMember? = null,
    val wx_info: WxInfo? = null
)
