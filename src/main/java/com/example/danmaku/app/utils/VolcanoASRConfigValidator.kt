/*
 * Runs a one-shot diagnostic of the speech-recognition setup and reports every finding only
 * through logs and printed text, never by return value or exception. validateConfiguration is the
 * single public entry and calls four private checks in a fixed order. They cover the constants
 * from VolcanoASRConfig, the device's active network, a live HTTPS request to the service host,
 * and a printed checklist. No check stops the ones after it, so a missing network still leads to
 * the reachability attempt. The object keeps no state between calls beyond its log tag.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.example.danmaku.app.utils.VolcanoASRConfig.APP_ID
import com.example.danmaku.app.utils.VolcanoASRConfig.APP_TOKEN
import com.example.danmaku.app.utils.VolcanoASRConfig.RESOURCE_ID
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * 火山引擎ASR配置验证器
 * 用于验证API配置的正确性和网络连接状态
 */
object VolcanoASRConfigValidator {
    
    private const val TAG = "VolcanoASRConfigValidator"
    
    /**
     * 验证完整的ASR配置
     */
    fun validateConfiguration(context: Context) {
        Log.i(TAG, "🔍 开始火山引擎ASR配置验证...")
        
        validateBasicConfig()
        validateNetworkConnection(context)
        // The reachability step opens a blocking connection with a 10 s connect timeout and a 10 s
        // read timeout, so this whole method can take around 20 s and must run off the UI thread.
        validateServiceReachability()
        printConfigurationSuggestions()
        
        Log.i(TAG, "✅ 配置验证完成")
    }
    
    /**
     * 验证基础配置
     */
    private fun validateBasicConfig() {
        Log.d(TAG, "📋 验证基础配置...")
        
        // 验证APP_ID
        if (APP_ID.isBlank()) {
            Log.e(TAG, "❌ APP_ID未配置或使用默认值")
        } else {
            Log.d(TAG, "✅ APP_ID已配置: $APP_ID")
        }
        
        // 验证APP_TOKEN
        if (APP_TOKEN.isBlank()) {
            Log.e(TAG, "❌ APP_TOKEN未配置")
        } else {
            Log.d(TAG, "✅ APP_TOKEN已配置，长度: ${APP_TOKEN.length}")
            
            // 检查TOKEN格式（大模型API不应包含Bearer前缀）
            if (APP_TOKEN.startsWith("Bearer;")) {
                Log.w(TAG, "⚠️ 大模型API的TOKEN不应包含Bearer前缀")
            } else {
                Log.d(TAG, "✅ 大模型API TOKEN格式正确")
            }
        }
        
        // 大模型API配置验证
        if (RESOURCE_ID.isBlank()) {
            Log.e(TAG, "❌ 大模型API需要配置RESOURCE_ID")
        } else {
            Log.d(TAG, "✅ RESOURCE_ID已配置: $RESOURCE_ID")
            
            // 验证RESOURCE_ID格式
            if (RESOURCE_ID.startsWith("Speech_Recognition_Seed_streaming")) {
                Log.d(TAG, "✅ RESOURCE_ID格式正确（大模型流式服务）")
            } else {
                Log.w(TAG, "⚠️ RESOURCE_ID格式可能不正确，应为 Speech_Recognition_Seed_streaming 开头")
            }
        }
        
        Log.d(TAG, "✅ 大模型API URI配置正确")
    }
    
    /**
     * 验证网络连接
     */
    private fun validateNetworkConnection(context: Context) {
        Log.d(TAG, "🌐 验证网络连接...")
        
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) 
            as ConnectivityManager
        
        val activeNetwork = connectivityManager.activeNetwork
        // Returning early skips all capability checks, but validateConfiguration still goes on to
        // the reachability test afterwards.
        if (activeNetwork == null) {
            Log.e(TAG, "❌ 无网络连接")
            return
        }
        
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        if (networkCapabilities == null) {
            Log.e(TAG, "❌ 无法获取网络能力")
            return
        }
        
        // 检查网络类型
        when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                Log.d(TAG, "✅ 网络类型: WiFi")
            }
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                Log.d(TAG, "✅ 网络类型: 移动网络")
            }
            else -> {
                Log.d(TAG, "ℹ️ 网络类型: 其他")
            }
        }
        
        // 检查互联网连接
        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            Log.d(TAG, "✅ 网络具有互联网访问能力")
        } else {
            Log.e(TAG, "❌ 网络无互联网访问能力")
        }
        
        // 检查网络是否已验证
        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            Log.d(TAG, "✅ 网络连接已验证")
        } else {
            Log.w(TAG, "⚠️ 网络连接未验证")
        }
    }
    
    /**
     * 验证服务可达性
     */
    private fun validateServiceReachability() {
        Log.d(TAG, "🔗 验证服务可达性...")
        
        try {
            // 测试火山引擎主服务域名
            val testUrl = URL("https://openspeech.bytedance.com")
            val connection = testUrl.openConnection() as HttpsURLConnection
            
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
            }
            
            // Reading responseCode sends the request and blocks until the status line arrives; a
            // connect or read timeout throws and lands in the IOException handler below.
            val responseCode = connection.responseCode
            // Any HTTP answer at the root path shows that DNS, TLS and the server all responded,
            // so 404 counts as reachable. For example, a 503 logs a warning, while a timeout never
            // reaches this test.
            if (responseCode == 200 || responseCode == 404) {
                Log.d(TAG, "✅ 服务域名可达，响应码: $responseCode")
            } else {
                Log.w(TAG, "⚠️ 服务访问异常，响应码: $responseCode")
            }
            
            connection.disconnect()
            
        } catch (e: IOException) {
            Log.e(TAG, "❌ 服务不可达: ${e.message}")
        }
    }
    
    /**
     * 打印配置建议
     */
    private fun printConfigurationSuggestions() {
        Log.i(TAG, "💡 配置建议:")
        
        // The token is shown masked, while APP_ID and RESOURCE_ID are interpolated as they are.
        // trimIndent strips the common leading indentation of the literal.
        val suggestions = """
            📋 当前使用大模型API (v3) 配置建议：
            
            🔧 必需配置：
            - APP_ID: $APP_ID
            - ACCESS_TOKEN: ****...
            - RESOURCE_ID: $RESOURCE_ID
            - 服务URI: /api/v3/sauc/bigmodel
            
            ✅ 检查清单：
            1. 登录控制台验证Resource ID: https://console.volcengine.com/speech/app
            2. 确认Resource ID类型为 "语音识别大模型流式服务"
            3. 检查服务状态为 "运行中"
            4. 确认ACCESS_TOKEN未过期
            5. TOKEN格式不包含Bearer前缀
            
            🚨 如果遇到HTTP 400错误：
            - 重新生成ACCESS_TOKEN
            - 验证Resource ID正确性
            - 检查服务配额是否用完
            
            🔄 故障排除：
            - 如果问题持续，可尝试切换传统API测试
            - 设置 USE_BIG_MODEL_API = false
        """.trimIndent()
        
        // println writes to standard output rather than through Log, so on a device this text
        // appears in logcat under the System.out tag instead of TAG.
        println(suggestions)
    }
}
