/*
 * Re-enables input controls on the main thread, then clears isGenerating.
 */
package com.example.danmaku.app.ui.localtest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LocalModelTestActivity.handleUserInputError() {
    withContext(Dispatchers.Main) {
        enableInputControls()
    }
    isGenerating = false
}
