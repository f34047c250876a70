/*
 * Replaces the text of the given danmaku in the view; a null id throws.
 */
package com.example.danmaku.app.service

/**
 * 更新语音弹幕文本内容，返回是否更新成功
 */
internal fun DanmakuService.updateVoiceDanmakuText(currentDanmakuId: Long?, aiResponse: String): Boolean {
    val danmakuId = currentDanmakuId!!
    return danmakuView.updateDanmakuText(danmakuId, aiResponse)
}
