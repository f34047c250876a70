/*
 * Turns an AI reply into on-screen danmaku, optional speech and uploads. The service first splits
 * the reply into character lines. If there are any, each line becomes its own danmaku with a name
 * and avatar; otherwise the whole reply becomes one voice-reply danmaku. Items are built on the
 * caller's dispatcher but added on Dispatchers.Main, and an empty reply or any exception ends in a
 * toast there instead.
 */
package com.example.danmaku.app.service

import android.util.Log
import com.example.danmaku.app.utils.PointLogHelper
import com.example.danmaku.app.utils.RolePromptManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun processVoiceDanmakuResponse(
    service: DanmakuService,
    aiResponse: String,
    enableVoice: Boolean
) {
    try {
        if (aiResponse.isNotEmpty()) {
            // 检查是否为角色扮演模式的多行回复
            val characterReplies = service.parseCharacterReplies(aiResponse)

            // 🔥 触发TTS播报（如果启用）
            if (enableVoice) {
                // Speech gets the full reply, not the split lines, and starts before any danmaku
                // is shown.
                service.playTextToSpeech(aiResponse)
            }

            if (characterReplies.isNotEmpty()) {
                // 角色扮演模式：每行作为一条独立弹幕
                characterReplies.forEach { reply ->
                    if (service.isDanmakuViewAdded && service.danmakuView != null && service.dataManager != null) {
                        val characterName = service.extractCharacterName(reply)
                        // A blank name skips the avatar lookup, so the item gets an empty URL.
                        val avatarUrl = if (characterName.isNotEmpty()) RolePromptManager.getCharacterAvatarUrl(service, characterName) else ""

                        Log.d(service.TAG, "生成角色弹幕: 角色=$characterName, 头像URL=$avatarUrl, 回复=$reply")

                        val danmakuItem = service.dataManager!!.newTemporaryDanmaku(reply, characterName, avatarUrl)

                        // View changes go through the main thread, while the item itself is
                        // created beforehand off it.
                        withContext(Dispatchers.Main) {
                            addOcrDanmakuToView(service, danmakuItem, reply, characterName, avatarUrl)
                        }
                    }

                    // Each line is uploaded separately, so three character lines give three
                    // uploads.
                    service.dataManager?.uploadUserDanmaku(reply)
                }

                Log.i(service.TAG, "✅ ${characterReplies.size}条角色弹幕发送成功")
                println("✅ ${characterReplies.size}条角色弹幕已发送")
            } else {
                // 普通模式：直接显示回复，不解析Character:行
                if (service.isDanmakuViewAdded && service.danmakuView != null && service.dataManager != null) {
                    val danmakuItem = service.dataManager!!.newTemporaryDanmaku(aiResponse)

                    withContext(Dispatchers.Main) { service.addVoiceReplyDanmaku(danmakuItem, aiResponse) }
                }

                // 上传弹幕
                service.dataManager?.uploadUserDanmaku(aiResponse)

                Log.i(service.TAG, "✅ AI回复弹幕发送成功: $aiResponse")

                // 上报弹幕回复打点
                PointLogHelper.reportDanmakuReply(service, aiResponse)
            }
        } else {
            Log.w(service.TAG, "AI返回内容为空")

            withContext(Dispatchers.Main) { showNoAiResponseToast(service) }
        }

    } catch (e: Exception) {
        Log.e(service.TAG, "❌ 处理AI回复失败", e)
        println("❌ AI回复处理失败: ${e.message}")

        // Failures from parsing, speech, uploads and view updates all land here and surface as the
        // service's error display.
        withContext(Dispatchers.Main) { service.showProcessingError(e) }
    }
}
