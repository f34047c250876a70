/*
 * Replaces the last assistant message with a copy holding all accumulated text, then refreshes
 * that row.
 */
package com.example.danmaku.app.ui.localtest

internal fun LocalModelTestActivity.appendToken(token: String) {
    // Throws IllegalStateException unless the list ends with an assistant message.
    check(messages.isNotEmpty() && !messages.last().isUser)

    val currentAssistantMsg = messages.removeAt(messages.size - 1)
    lastAssistantMsg.append(token)
    val updatedAssistantMsg = currentAssistantMsg.copy(content = lastAssistantMsg.toString())
    messages.add(updatedAssistantMsg)
    messageAdapter.notifyItemChanged(messages.size - 1)
}
