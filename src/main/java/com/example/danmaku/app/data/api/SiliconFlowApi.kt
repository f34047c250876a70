/*
 * Declares a streaming chat call that delivers text fragments in order, plus shared prompt text.
 */
package com.example.danmaku.app.data.api

/**
 * 硅基流动（SiliconFlow）流式对话接口
 */
interface SiliconFlowApi {

    /**
     * 以流式方式请求一次对话补全，每收到一段文本就回调一次 onChunk（按到达顺序）
     */
    suspend fun chatCompletionStream(prompt: String, onChunk: (String) -> Unit)

    /**
     * The refusal text is wrapped in triple asterisks, giving a fixed marker in the reply.
     */
    companion object {
        /**
         * 中央拒绝规则：所有弹幕提示词共用，命中时模型只输出统一的拒绝语
         */
        const val REFUSAL_RULE =
            "如果屏幕内容或用户输入涉及政治敏感话题、严重的色情内容、暴力违法内容或其他违规内容，不要生成弹幕，只输出拒绝语（用***包裹）：***这个话题不太合适呢，我们聊点别的吧~***"
    }
}
