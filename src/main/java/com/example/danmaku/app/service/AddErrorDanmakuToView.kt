/*
 * Forwards an error danmaku item straight to the service's danmaku view.
 */
package com.example.danmaku.app.service

import com.example.danmaku.app.data.model.DanmakuItem

internal fun addErrorDanmakuToView(service: DanmakuService, errorDanmaku: DanmakuItem) { service.danmakuView.addDanmaku(errorDanmaku) }
