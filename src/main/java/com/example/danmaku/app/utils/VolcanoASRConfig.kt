/*
 * Holds compile-time constants for the streaming speech-recognition connection: credentials, the
 * WebSocket address and path, timeouts, the retry limit, and audio and result options. A few
 * functions turn these constants into a validity check and readable text. getFullDiagnosticInfo
 * builds its report from the constants, includes the result of isConfigValid, and appends
 * getApiSwitchSuggestion. Every value is a const val, so nothing changes at runtime, and any
 * change means editing this file and rebuilding.
 */
package com.example.danmaku.app.utils

/**
 * 火山引擎ASR配置类
 * 
 * 接口说明：
 * 本项目使用大模型流式语音识别API (v3)
 * 
 * 如需使用传统一句话识别API (v2)，请修改以下配置：
 * - USE_BIG_MODEL_API = false
 * - URI = "/api/v2/asr"
 * - Token格式需要添加"Bearer;"前缀
 */
object VolcanoASRConfig {
    
    // ========== 接口类型配置 ==========
    /** 是否使用大模型API（true: 流式大模型API, false: 传统API） */
    const val USE_BIG_MODEL_API = true
    
    // ========== 基础配置 ==========
    /** 应用ID - 请替换为您的实际APP ID */
    const val APP_ID = "YOUR_APP_ID"
    
    /** APP TOKEN - 请替换为您的实际TOKEN（纯TOKEN，不需要Bearer前缀） */
    const val APP_TOKEN = "YOUR_APP_TOKEN"
    
    /** SECRET KEY - 请替换为您的实际密钥 */
    const val SECRET_KEY = "YOUR_SECRET_KEY"
    
    // ========== 接口地址配置 ==========
    /** ASR服务地址 */
    const val ADDRESS = "wss://openspeech.bytedance.com"
    
    /** ASR服务URI（大模型流式ASR接口） */
    const val URI = "/api/v3/sauc/bigmodel"
    
    // ========== 集群和资源配置 ==========
    /** 集群标识 */
    const val CLUSTER = "volcengine_streaming_common"  // 流式识别集群
    
    /** 
     * Resource ID - 资源标识符，请替换为您的实际Resource ID
     */
    const val RESOURCE_ID = "YOUR_RESOURCE_ID"
    
    // ========== 网络配置 ==========
    /** 连接超时时间（毫秒） */
    const val CONN_TIMEOUT = 45000
    
    /** 接收超时时间（毫秒） */
    const val RECV_TIMEOUT = 20000
    
    /** 最大重试次数 */
    const val MAX_RETRY_TIMES = 3
    
    // ========== 音频配置 ==========
    /** 最大录音时长（毫秒） */
    const val MAX_SPEECH_DURATION = 60000
    
    /** 是否自动判停 */
    const val AUTO_STOP = true
    
    /** 是否返回音量信息 */
    const val ENABLE_VOLUME = true
    
    // ========== 大模型API特有配置 ==========
    /** 协议类型 */
    const val PROTOCOL_TYPE = "seed"
    
    /** 是否启用DDC */
    const val ENABLE_DDC = true
    
    /** 结果类型 */
    const val RESULT_TYPE = "single"
    
    /** 是否显示标点 */
    const val SHOW_PUNCTUATION = true
    
    /** 是否禁用句尾标点 */
    const val DISABLE_END_PUNCTUATION = false
    
    /** 日志级别 */
    const val LOG_LEVEL = "warn"
    
    /**
     * 验证配置是否有效
     */
    fun isConfigValid(): Boolean {
        // Returns true only when none of the three fields is empty or whitespace-only. It does not
        // check their format or whether the service accepts them, and SECRET_KEY is not checked at
        // all.
        return APP_TOKEN.isNotBlank() && 
               APP_ID.isNotBlank() && 
               RESOURCE_ID.isNotBlank()
    }
    
    /**
     * 获取配置说明
     */
    fun getConfigHint(): String {
        // trimIndent removes the shared leading indentation and the blank first and last lines.
        // The APP_ID line prints the ID itself, but the token line only says whether the token is
        // blank.
        return """
                当前使用：火山引擎大模型流式语音识别API (v3)
                
                配置状态：
                - APP_ID: 已配置 ($APP_ID)
                - APP_TOKEN: ${if (APP_TOKEN.isBlank()) "未配置" else "已配置"}
                - RESOURCE_ID: 已配置
                
                如需获取Resource ID，请访问控制台：https://console.volcengine.com/speech/app
            """.trimIndent()
    }
    
    /**
     * 获取API切换建议
     * 当大模型API遇到问题时，可以切换到传统API进行测试
     */
    fun getApiSwitchSuggestion(): String {
        // The third step shows the "Bearer;" prefix followed by a placeholder for the token.
        return """
            🔄 如需切换到传统API (v2) 进行测试：
            
            请修改 VolcanoASRConfig.kt 中的以下配置：
            1. USE_BIG_MODEL_API = false
            2. URI = "/api/v2/asr"
            3. APP_TOKEN = "Bearer;<APP_TOKEN>"
            4. PROTOCOL_TYPE = "default"
            
            传统API优势：
            - 更稳定的连接
            - 更完善的错误处理
            - 更详细的文档支持
        """.trimIndent()
    }
    
    /**
     * 获取完整配置诊断信息
     */
    fun getFullDiagnosticInfo(): String {
        // APP_ID and RESOURCE_ID are printed in full, but for the token only its length is shown.
        // The API type line is fixed text and does not read USE_BIG_MODEL_API. The report is
        // trimmed before the newline and the switch suggestion are appended, so the suggestion
        // keeps its own trimming.
        return """
        📊 火山引擎ASR配置诊断报告
        
        🔧 基础配置：
        - API类型: 大模型API (v3)
        - APP_ID: $APP_ID
        - TOKEN长度: ${APP_TOKEN.length}
        - 服务地址: $ADDRESS
        - 服务URI: $URI
        - 协议类型: $PROTOCOL_TYPE
        
        🌐 网络配置：
        - 连接超时: ${CONN_TIMEOUT}ms
        - 接收超时: ${RECV_TIMEOUT}ms
        - 最大重试: ${MAX_RETRY_TIMES}次
        
        🎙️ 音频配置：
        - 最大录音时长: ${MAX_SPEECH_DURATION}ms
        - 自动判停: $AUTO_STOP
        - 音量返回: $ENABLE_VOLUME
        - 结果类型: $RESULT_TYPE
        
        🔍 特定配置：
        - RESOURCE_ID: $RESOURCE_ID
        
        📋 配置状态: ${if (isConfigValid()) "✅ 完整" else "❌ 不完整"}
        
        """.trimIndent() + "\n" + getApiSwitchSuggestion()
    }
}
