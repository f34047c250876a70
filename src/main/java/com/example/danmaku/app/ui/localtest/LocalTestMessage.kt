/*
 * Holds one chat entry: its id, text, and whether the user sent it.
 */
package com.example.danmaku.app.ui.localtest

data class LocalTestMessage(
    val id: String,
    val content: String,
    val isUser: Boolean
)
