/*
 * Holds one shared AiToolApi backend and returns its replies as plain strings. Callers get the
 * instance from getInstance, may switch the backend, and then call translateText or requestOnce.
 * Both methods send their text to aiToolApi.requestOnce, and any reply that isErrorResponse flags
 * becomes an empty string.
 */
package com.example.danmaku.app.data.Repository

import com.example.danmaku.app.data.api.AiToolApi
import com.example.danmaku.app.data.api.AiToolApiDeepseek
import com.example.danmaku.app.data.api.AiToolApiDoubao

class AiToolsRepository private constructor(
    private var aiToolApi: AiToolApi = AiToolApiDeepseek()
) {

    companion object {
        @Volatile
        private var INSTANCE: AiToolsRepository? = null

        /**
         * The argument is used only by the call that creates the instance; later calls return the
         * existing one and ignore it. A null argument gives Doubao, so this path never uses the
         * constructor's Deepseek default.
         */
        fun getInstance(aiToolApi: AiToolApi? = null): AiToolsRepository {
            return INSTANCE ?: synchronized(this) {
                // The instance is read again under the lock because another thread may have
                // created it after the first check.
                var instance = INSTANCE
                if (instance == null) {
                    instance = AiToolsRepository(aiToolApi ?: AiToolApiDoubao())
                    INSTANCE = instance
                }
                instance
            }
        }
    }

    fun switchToDoubao() {
        aiToolApi = AiToolApiDoubao()
    }

    fun switchToDeepseek() {
        aiToolApi = AiToolApiDeepseek()
    }

    suspend fun translateText(text: String): String {
        // The Chinese instructions ask for a conversational Chinese rendering with only the
        // result, and no output for meaningless input.
        val translationPrompt = "你是一位资深的翻译，精通各国语言。你需要将我提供给你的句子翻译或改写为中文。" +
                "要求：语法正确，符合日常**对话**的表达习惯。" +
                "注意：我提供给你的句子可能缺失部分内容，你需要在保留原义的前提下尽量补全可能缺失的内容，让语句通顺。" +
                "不要臆想不可能的内容。" +
                "注意：我提供的内容可能完全没有任何意义，此时请你直接忽略，不要返回任何内容。" +
                "最高指令：在任何时候，都只返回翻译结果，不要返回任何其他提示信息，如\"以下是您的翻译\"、\"翻译结束\"等提示。" +
                "以上是要求，请翻译以下文本：\n\n" +
                text
        
        val response = aiToolApi.requestOnce(translationPrompt)
        
        // 检查是否是错误响应
        if (isErrorResponse(response)) {
            // 返回空字符串而不是错误信息，静默失败
            return ""
        }
        
        return response
    }

    // 通用的API请求方法
    suspend fun requestOnce(text: String): String {
        val response = aiToolApi.requestOnce(text)
        
        // 检查是否是错误响应
        if (isErrorResponse(response)) {
            // 返回空字符串而不是错误信息，静默失败
            return ""
        }
        
        return response
    }
    
    /**
     * The match is by substring, ignoring case, so a valid reply that contains "Timeout" anywhere
     * is also treated as an error.
     */
    private fun isErrorResponse(response: String): Boolean {
        val errorKeywords = arrayOf(
            "网络请求错误", "服务器错误", "timeout", "连接失败", 
            "请求超时", "网络异常", "API错误", "服务不可用", 
            "JSON解析错误", "响应为空"
        )
        
        return errorKeywords.any { response.contains(it, ignoreCase = true) }
    }
}
