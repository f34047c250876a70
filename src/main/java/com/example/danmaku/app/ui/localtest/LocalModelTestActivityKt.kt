package com.example.danmaku.app.ui.localtest

import com.belbelio.aichat.gguf.GgufMetadata

fun GgufMetadata.filename(): String? {
    return if (basic.name != null) {
        // Not all GGUF models have a good model name, but let's take with it if we have.
        // But appends with the other details if available, in case there are variants.
        val model = basic.name
        basic.sizeLabel?.let { "$model-$it" } ?: model
    } else {
        val arch = architecture?.architecture
        if (arch != null) {
            // Weird, but we do have an architecture. Let's go with that, and look for some other fields...
            val uuidOrTime = basic.uuid ?: System.currentTimeMillis()
            "$arch-$uuidOrTime"
        } else {
            // Hex millisecond timestamp, e.g. 255 ms gives "model-ff".
            val magic = java.lang.Long.toString(System.currentTimeMillis(), 16)
            "model-$magic"
        }
    }
}
