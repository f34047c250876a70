package com.example.danmaku.app.service

import kotlin.jvm.internal.Ref

/**
 * 流式获取语音回复
 */
private suspend fun DanmakuService.streamVoiceReply(
    promptText: String,
    fullResponse: Ref.ObjectRef<StringBuilder>,
    currentDanmakuId: Ref.ObjectRef<Long?>,
    pendingText: Ref.ObjectRef<String?>,
    pendingDanmakuId: Ref.ObjectRef<Long?>,
    lastUpdateTime: Ref.LongRef,
    updateInterval: Long,
    updateRunnable: Runnable
): Unit {
    // 调用SiliconFlow API获取流式回复
    siliconFlowApi.chatCompletionStream(promptText) { textPart ->
        // 追加文本到全部响应
        fullResponse.element.append(textPart)
        
        // 获取当前累计的完整文本
        val currentFullText = fullResponse.element.toString()
        
        // 如果当前弹幕ID为空(第一次收到回复)，创建新弹幕
        if (currentDanmakuId.element == null && isDanmakuViewAdded && this::danmakuView.isInitialized) {
            // The local copy lets the null check smart-cast the value.
            val manager = dataManager
            if (manager != null) {
                // 创建临时弹幕，初始文本为空
                val tempDanmaku = manager.newTemporaryDanmaku("", "", "")
                // Once the id is set, later chunks skip this block, so only one danmaku is
                // created.
                currentDanmakuId.element = tempDanmaku.id
                
                // 在UI线程添加弹幕
                mainHandler.post {
                    // This is posted before any update runnable, so the handler's queue order adds
                    // the danmaku first.
                    addDanmakuToActiveContainer(tempDanmaku)
                }
            }
        }
        
        // 更新UI（有时间间隔限制）
        val currentTime = System.currentTimeMillis()
        // If no danmaku exists because the view is not added, text still accumulates but nothing
        // is shown.
        if (currentDanmakuId.element != null) {
            // 存储待更新的文本和对应的弹幕ID
            pendingText.element = currentFullText
            pendingDanmakuId.element = currentDanmakuId.element
            
            // 检查是否需要立即更新或者延迟更新
            if (currentTime - lastUpdateTime.element >= updateInterval) {
                // 立即更新
                mainHandler.removeCallbacks(updateRunnable)
                mainHandler.post(updateRunnable)
                // This is the throttle: at most one immediate update per updateInterval.
                lastUpdateTime.element = currentTime
            } else {
                // 延迟更新
                mainHandler.removeCallbacks(updateRunnable)
                // The deadline stays lastUpdateTime plus updateInterval. For example, with an
                // interval of 100, a last update at 1000 and now at 1030, the delay is 70.
                mainHandler.postDelayed(updateRunnable, updateInterval - (currentTime - lastUpdateTime.element))
            }
        }
    }
}
