package com.example.danmaku.app.ui.localtest

import com.example.danmaku.R

/**
 * 当前用户输入内容快照；输入为空白时使用默认内容。
 */
internal fun LocalModelTestActivity.contentSnapshot(): String {
    // Whitespace-only input counts as empty, so "   " yields the default content.
    return userInputEt.text.toString().takeIf { it.isNotBlank() }
        ?: getString(R.string.local_test_default_content)
}
