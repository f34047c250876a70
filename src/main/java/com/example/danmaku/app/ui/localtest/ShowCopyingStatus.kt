package com.example.danmaku.app.ui.localtest

/**
 * Only the info text changes; button states are left as they are.
 */
internal fun LocalModelTestActivity.showCopyingStatus() {
    modelInfoTv.text = getString(com.example.danmaku.R.string.local_test_copying)
}
