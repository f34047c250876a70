/*
 * Passes each emitted token to the activity's appendToken on the main dispatcher, so message and
 * adapter updates run on the UI thread.
 */
package com.example.danmaku.app.ui.localtest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class TokenCollector<T>(
    private val activity: LocalModelTestActivity
) : FlowCollector<String> {
    /**
     * Process each token as it arrives
     */
    override suspend fun emit(value: String) {
        withContext(Dispatchers.Main) {
            activity.appendToken(value)
        }
    }
}
