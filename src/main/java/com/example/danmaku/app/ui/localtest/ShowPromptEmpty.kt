/*
 * Shows a short toast with the local_test_prompt_empty string resource.
 */
package com.example.danmaku.app.ui.localtest

import android.widget.Toast

internal fun LocalModelTestActivity.showPromptEmpty() {
    Toast.makeText(this, com.example.danmaku.R.string.local_test_prompt_empty, Toast.LENGTH_SHORT).show()
}
