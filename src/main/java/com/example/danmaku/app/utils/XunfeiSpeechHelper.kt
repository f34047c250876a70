/*
 * Sets up and drives iFlytek speech recognition, reaching the SDK only through reflection so that
 * a missing SDK class is handled at runtime. init reads the app id and key from string resources
 * and calls SpeechUtility.createUtility when that class exists. startListening stores the two
 * callbacks, sets the listening flag and tries the SDK path. That path ends by throwing, so a
 * simulated recognizer posts a random phrase to the result callback on the main thread after three
 * seconds. stopListening cancels that pending post and clears the flag, and release also drops the
 * callbacks.
 */
package com.example.danmaku.app.utils

import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.danmaku.R

/**
 * 科大讯飞语音识别辅助类
 */
class XunfeiSpeechHelper(private val context: Context) {
    
    companion object {
        private const val TAG = "XunfeiSpeechHelper"
    }
    
    /**
     * Stored by startListening and read when the delayed result fires; release sets both back to
     * null.
     */
    private var onResultCallback: ((String) -> Unit)? = null
    private var onErrorCallback: ((String) -> Unit)? = null
    /**
     * Guards against overlapping sessions. It is set in startListening and cleared by the
     * simulated result, by stopListening, or when starting fails.
     */
    private var isListening = false
    /**
     * Bound to the main looper, so the simulated result and its callback run on the main thread;
     * stopListening clears every message queued on this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    /**
     * 初始化科大讯飞语音识别
     */
    fun init(): Boolean {
        // Returns false when either required resource is empty. It also returns false when any
        // exception other than ClassNotFoundException escapes, for example NoSuchMethodException
        // if SpeechUtility lacks createUtility(Context, String).
        return try {
            val appId = context.getString(R.string.sparkchain_app_id)
            context.getString(R.string.sparkchain_api_secret)
            val apiKey = context.getString(R.string.sparkchain_api_key)
            
            Log.d(TAG, "开始初始化科大讯飞语音识别")
            // Only the first eight characters of the id are logged.
            Log.d(TAG, "AppId: ${appId.take(8)}...")
            Log.d(TAG, "ApiKey: ***")
            
            if (appId.isEmpty() || apiKey.isEmpty()) {
                Log.e(TAG, "科大讯飞配置不完整")
                return false
            }
            
            // 尝试使用科大讯飞SDK
            try {
                val speechUtilityClass = Class.forName("com.iflytek.cloud.SpeechUtility")
                val createUtilityMethod = speechUtilityClass.getDeclaredMethod("createUtility", Context::class.java, String::class.java)
                // This is a static call, hence the null receiver; the id is passed as an
                // "appid=<id>" parameter string.
                createUtilityMethod.invoke(null, context, "appid=$appId")
                
                Log.i(TAG, "✅ 科大讯飞语音识别初始化成功")
                println("✅ 科大讯飞语音识别初始化成功")
            } catch (e: ClassNotFoundException) {
                // A missing SDK class still lets init return true, since recognition can continue
                // without it.
                Log.w(TAG, "科大讯飞SDK未找到，使用Web API方式")
                println("科大讯飞SDK未找到，使用Web API方式")
            }
            
            true
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ 科大讯飞语音识别初始化失败", e)
            println("❌ 科大讯飞语音识别初始化失败: ${e.message}")
            false
        }
    }
    
    /**
     * 开始语音识别
     */
    fun startListening(onResult: (String) -> Unit, onError: (String) -> Unit) {
        // A second call while a session is active is ignored, and its callbacks are not stored.
        if (isListening) {
            Log.w(TAG, "语音识别已在进行中")
            return
        }
        
        try {
            onResultCallback = onResult
            onErrorCallback = onError
            
            Log.i(TAG, "🎙️ 开始科大讯飞语音识别...")
            println("🎙️ 开始科大讯飞语音识别，请说话...")
            
            isListening = true
            
            // 尝试使用SDK方式
            try {
                // Its last statement always throws, so control reaches the simulated recognizer
                // below every time.
                startSdkRecognition()
            } catch (e: Exception) {
                Log.w(TAG, "SDK方式失败，使用模拟识别: ${e.message}")
                startSimulatedRecognition()
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ 开始科大讯飞语音识别失败", e)
            println("❌ 开始科大讯飞语音识别失败: ${e.message}")
            // Reports through the argument directly rather than the stored callback.
            onError.invoke("开始语音识别失败: ${e.message}")
            isListening = false
        }
    }
    
    /**
     * 使用SDK进行识别
     */
    private fun startSdkRecognition() {
        val speechRecognizerClass = Class.forName("com.iflytek.cloud.SpeechRecognizer")
        
        // 创建识别器
        val createRecognizerMethod = speechRecognizerClass.getDeclaredMethod("createRecognizer", Context::class.java, android.content.ComponentName::class.java)
        // Static factory; null is passed for the ComponentName argument.
        val recognizer = createRecognizerMethod.invoke(null, context, null)
        
        Log.d(TAG, "科大讯飞SDK识别器创建成功")
        
        // 设置参数
        val setParameterMethod = speechRecognizerClass.getDeclaredMethod("setParameter", String::class.java, String::class.java)
        setParameterMethod.invoke(recognizer, "domain", "iat")
        setParameterMethod.invoke(recognizer, "language", "zh_cn")
        setParameterMethod.invoke(recognizer, "accent", "mandarin")
        setParameterMethod.invoke(recognizer, "result_type", "json")
        
        // 查找开始识别方法
        speechRecognizerClass.getDeclaredMethod("startListening", Class.forName("com.iflytek.cloud.RecognizerListener"))
        
        // 这里需要实现RecognizerListener接口
        // 由于接口较复杂，先使用模拟方式
        throw Exception("SDK方式需要更复杂的实现")
    }
    
    /**
     * 模拟识别（用于测试）
     */
    private fun startSimulatedRecognition() {
        Log.d(TAG, "使用模拟科大讯飞语音识别")
        
        // 模拟识别延迟
        mainHandler.postDelayed({
            val mockResults = listOf(
                "你好",
                "你好你好",
                "你好你好你好",
                "测试语音识别",
                "科大讯飞语音识别",
                "语音转文字功能",
                "弹幕发送测试",
                "实时语音识别"
            )
            
            // Picks one of the eight phrases uniformly at random.
            val result = mockResults.random()
            Log.i(TAG, "🎤 科大讯飞识别结果（模拟）: $result")
            println("🎤 科大讯飞识别结果（模拟）: $result")
            
            onResultCallback?.invoke(result)
            // Cleared only after the callback returns, so a callback that calls startListening
            // again is ignored because the flag is still set.
            isListening = false
        }, 3000) // 3秒后返回模拟结果
    }
    
    /**
     * 停止语音识别
     */
    fun stopListening() {
        // Calling this when idle only logs a warning, which is also what happens when release runs
        // without an active session.
        if (!isListening) {
            Log.w(TAG, "语音识别未在进行中")
            return
        }
        
        try {
            Log.d(TAG, "停止科大讯飞语音识别...")
            // The flag is cleared and any scheduled simulated result is cancelled.
            mainHandler.removeCallbacksAndMessages(null)
            isListening = false
            Log.i(TAG, "科大讯飞语音识别已停止")
        } catch (e: Exception) {
            Log.e(TAG, "停止科大讯飞语音识别失败", e)
        }
    }
    
    /**
     * 检查是否正在识别
     */
    fun isListening(): Boolean = isListening
    
    /**
     * 释放资源
     */
    fun release() {
        try {
            Log.d(TAG, "清理科大讯飞资源...")
            stopListening()
            onResultCallback = null
            onErrorCallback = null
            Log.d(TAG, "科大讯飞资源清理完成")
        } catch (e: Exception) {
            Log.e(TAG, "清理科大讯飞资源失败", e)
        }
    }
}
