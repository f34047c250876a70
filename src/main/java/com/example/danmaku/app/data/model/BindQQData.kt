/*
 * Wraps an optional qq_member entry, which defaults to null when none is given.
 */
package com.example.danmaku.app.data.model

data class BindQQData(
    val qq_member: BindQQMember? = null
)
