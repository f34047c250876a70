/*
 * Holds one chat row: its id, its text, and whether the user wrote it.
 */
package com.example.danmaku.app.ui.main

data class LLMChatMessage(
    val id: String,
    val content: String,
    val isUser: Boolean
)
