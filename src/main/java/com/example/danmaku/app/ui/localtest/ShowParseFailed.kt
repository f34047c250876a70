package com.example.danmaku.app.ui.localtest

internal fun LocalModelTestActivity.showParseFailed() {
    // Re-enables model selection after a failed parse so another file can be picked.
    selectModelBtn.isEnabled = true
    modelInfoTv.text = getString(com.example.danmaku.R.string.local_test_parse_failed)
}
