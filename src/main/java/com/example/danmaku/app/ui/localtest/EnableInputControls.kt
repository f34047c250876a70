package com.example.danmaku.app.ui.localtest

/**
 * Touches views, so callers must be on the main thread.
 */
internal fun LocalModelTestActivity.enableInputControls() {
    userInputEt.isEnabled = true
    sendBtn.isEnabled = true
}
