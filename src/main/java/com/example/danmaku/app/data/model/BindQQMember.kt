/*
 * Holds an optional nickname string, which defaults to null when absent.
 */
package com.example.danmaku.app.data.model

data class BindQQMember(
    val nickname: String? = null
)
