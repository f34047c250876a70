package com.example.danmaku.app.ui.localtest

import com.example.danmaku.R

/**
 * 模型加载成功：启用选择模型、使用已下载和发送按钮，并显示已加载的模型路径。
 */
internal fun LocalModelTestActivity.loadModelReady(path: String) {
    // Unlike the failure path, this also enables send and marks the model ready.
    isModelReady = true
    selectModelBtn.isEnabled = true
    useDownloadedBtn.isEnabled = true
    sendBtn.isEnabled = true
    modelInfoTv.text = getString(R.string.local_test_loaded, path)
}
