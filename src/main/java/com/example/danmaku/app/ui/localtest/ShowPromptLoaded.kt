/*
 * Shows a short toast with the local_test_prompt_loaded string resource.
 */
package com.example.danmaku.app.ui.localtest

import android.widget.Toast

internal fun LocalModelTestActivity.showPromptLoaded() {
    Toast.makeText(this, com.example.danmaku.R.string.local_test_prompt_loaded, Toast.LENGTH_SHORT).show()
}
