package com.example.danmaku.app.ui.localtest

import com.belbelio.aichat.gguf.GgufMetadata

internal fun LocalModelTestActivity.showModelMetadata(metadata: GgufMetadata) {
    // Shows the metadata's toString output as is, with no formatting of its own.
    modelInfoTv.text = metadata.toString()
}
