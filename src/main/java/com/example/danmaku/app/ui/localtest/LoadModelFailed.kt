package com.example.danmaku.app.ui.localtest

import android.widget.Toast
import com.example.danmaku.R

/**
 * 模型加载失败：按钮可重新选择或使用已下载。
 */
internal fun LocalModelTestActivity.loadModelFailed() {
    selectModelBtn.isEnabled = true
    useDownloadedBtn.isEnabled = true
    // Send is left as it was and isModelReady is not changed here.
    Toast.makeText(this, R.string.local_test_load_failed, Toast.LENGTH_SHORT).show()
}
