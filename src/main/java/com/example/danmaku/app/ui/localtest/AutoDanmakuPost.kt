package com.example.danmaku.app.ui.localtest

/**
 * 将模型回复作为一条弹幕发布到弹幕层。
 */
internal fun LocalModelTestActivity.postAutoDanmaku(response: String) {
    // The whole reply becomes one danmaku, with no splitting or trimming here.
    danmakuOverlay.postDanmaku(response)
}
