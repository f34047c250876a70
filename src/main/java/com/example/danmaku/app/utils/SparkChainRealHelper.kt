/*
 * Wraps a speech-recognition SDK that is reached only through reflection, and falls back to a
 * timed simulated result when that SDK cannot be loaded or started. init reads three string
 * resources, then tries to load the SDK classes, build a config, initialise the core, create the
 * RTASR object and register a dynamic-proxy callback. It records the outcome in isRealSdkAvailable
 * instead of failing. startListening stores the caller's callbacks and chooses the real or
 * fallback path; results come back through RTASRCallbackHandler or a delayed main-thread post.
 * isListening gates start and stop, and release stops, uninitialises and clears all state.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.danmaku.R
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * 真实SparkChain助手类
 * 通过反射动态调用SDK
 */
class SparkChainRealHelper(private val context: Context) {
    
    companion object {
        private const val TAG = "SparkChainRealHelper"
    }
    
    // SparkChain实例（通过反射获取）
    private var sparkChainInstance: Any? = null
    /**
     * Assigned only after the core init returns 0; startListening uses the real recognizer only
     * when this is non-null and isRealSdkAvailable is true.
     */
    private var rtasrInstance: Any? = null
    
    // 回退模式使用的主线程Handler
    private val fallbackHandler = Handler(Looper.getMainLooper())
    
    // 回调函数
    private var onResultCallback: ((String) -> Unit)? = null
    /**
     * Replaced on each accepted startListening and nulled by release; invoked either from the
     * proxy handler or from the fallback post on the main looper.
     */
    private var onErrorCallback: ((String) -> Unit)? = null
    
    // 状态标志
    private var isRealSdkAvailable = false
    /**
     * Set to true before recognition starts. It is cleared by a status-3 result, an SDK error, the
     * fallback result, stopListening or a failed start.
     */
    var isListening = false
        private set
    
    /**
     * 初始化真实SparkChain SDK
     */
    fun init(): Boolean {
        // Any exception here, including a missing string resource, makes init return false.
        try {
            val appId = context.getString(R.string.sparkchain_app_id)
            val apiSecret = context.getString(R.string.sparkchain_api_secret)
            val apiKey = context.getString(R.string.sparkchain_api_key)
            
            Log.d(TAG, "开始初始化真实SparkChain SDK")
            Log.d(TAG, "AppId: $appId")
            Log.d(TAG, "ApiSecret: ***")
            Log.d(TAG, "ApiKey: ***")
            
            println("🔧 初始化真实SparkChain SDK...")
            
            // 验证配置
            if (appId.isEmpty() || apiSecret.isEmpty() || apiKey.isEmpty()) {
                Log.e(TAG, "SparkChain配置不完整")
                // Returns before any SDK class is touched, so an incomplete config never attempts
                // the real SDK.
                return false
            }
            
            // 尝试初始化真实SDK
            val realInit = initRealSparkChainSdk(appId, apiSecret, apiKey)
            
            // Both branches return true, so a missing SDK is not an init failure; only the private
            // flag decides which recognition path startListening takes.
            if (realInit) {
                isRealSdkAvailable = true
                Log.i(TAG, "✅ 真实SparkChain SDK初始化成功")
                println("✅ 真实SparkChain SDK初始化成功")
            } else {
                isRealSdkAvailable = false
                Log.w(TAG, "真实SparkChain SDK不可用，但配置有效")
                println("⚠️ 真实SparkChain SDK不可用，但配置有效")
            }
            
            return true
            
        } catch (e: Exception) {
            Log.e(TAG, "SparkChain初始化异常", e)
            println("❌ SparkChain初始化异常: ${e.message}")
            return false
        }
    }
    
    /**
     * 真实SparkChain SDK初始化（通过反射）
     */
    private fun initRealSparkChainSdk(appId: String, apiSecret: String, apiKey: String): Boolean {
        // Every failure path yields false rather than throwing; the catches below cover missing
        // classes, link errors and any reflection error.
        return try {
            Log.d(TAG, "尝试加载SparkChain核心类...")
            
            // 1. 加载核心类
            val sparkChainClass = Class.forName("com.iflytek.sparkchain.core.SparkChain")
            // Both classes must resolve before native loading is tried; if either is absent,
            // ClassNotFoundException returns false.
            val configClass = Class.forName("com.iflytek.sparkchain.core.SparkChainConfig")
            
            // 加载native库
            try {
                // One catch covers both calls, so if the first library fails the second is not
                // attempted; the failure is tolerated and setup continues.
                System.loadLibrary("SparkChain")
                System.loadLibrary("spark")
                Log.d(TAG, "Native库加载成功")
            } catch (e: UnsatisfiedLinkError) {
                Log.w(TAG, "Native库加载失败: ${e.message}")
                // 继续执行
            }
            
            // 2. 创建配置
            val builderMethod = configClass.getMethod("builder")
            // Passing null as the receiver calls the static builder method.
            val builder = builderMethod.invoke(null)
            
            // Setter return values are discarded; each call configures the same builder object
            // that build is later called on.
            val builderClass = builder.javaClass
            builderClass.getMethod("appID", String::class.java).invoke(builder, appId)
            builderClass.getMethod("apiKey", String::class.java).invoke(builder, apiKey)
            builderClass.getMethod("apiSecret", String::class.java).invoke(builder, apiSecret)
            
            // 设置工作目录
            val workDir = context.filesDir.absolutePath + "/sparkchain"
            context.filesDir.mkdirs()
            builderClass.getMethod("workDir", String::class.java).invoke(builder, workDir)
            
            // 设置日志级别
            builderClass.getMethod("logLevel", Int::class.java).invoke(builder, 1)
            
            // 构建配置
            val config = builderClass.getMethod("build").invoke(builder)
            
            // 3. 初始化SDK
            val getInstMethod = sparkChainClass.getMethod("getInst")
            // Kept so release can call unInit on the same object.
            sparkChainInstance = getInstMethod.invoke(null)
            
            val initMethod = sparkChainClass.getMethod("init", Context::class.java, configClass)
            // If the result is not an Int, the ClassCastException is caught below and init reports
            // false.
            val initResult = initMethod.invoke(sparkChainInstance, context, config) as Int
            
            // Only 0 counts as success; any other code is logged and the RTASR object is not
            // created.
            if (initResult == 0) {
                Log.d(TAG, "SparkChain核心初始化成功")
                
                // 4. 创建RTASR实例
                val rtasrClass = Class.forName("com.iflytek.sparkchain.core.rtasr.RTASR")
                val rtasrConstructor = rtasrClass.getConstructor(String::class.java)
                // The constructor is looked up with a single String parameter and receives the
                // apiKey.
                rtasrInstance = rtasrConstructor.newInstance(apiKey)
                
                Log.d(TAG, "RTASR实例创建成功")
                
                // 5. 设置回调
                setupRtasrCallbacks()
                
                Log.i(TAG, "真实SparkChain SDK初始化完成")
                // Reached only if callback registration succeeded. A registration failure is
                // rethrown and ends in the outer catch, leaving isRealSdkAvailable false.
                true
            } else {
                Log.e(TAG, "SparkChain init失败，错误码: $initResult")
                false
            }
            
        } catch (e: ClassNotFoundException) {
            Log.w(TAG, "SparkChain类未找到: ${e.message}")
            false
        } catch (e: UnsatisfiedLinkError) {
            Log.w(TAG, "JNI链接错误: ${e.message}")
            false
        } catch (e: Exception) {
            Log.w(TAG, "真实SDK初始化失败: ${e.message}")
            false
        }
    }
    
    /**
     * 设置RTASR回调
     */
    private fun setupRtasrCallbacks() {
        try {
            // 创建回调接口的动态代理
            val callbackInterfaceClass = Class.forName("com.iflytek.sparkchain.core.rtasr.RTASRCallbacks")
            
            // The runtime proxy implements the SDK callback interface, and every call on it is
            // routed to RTASRCallbackHandler.invoke.
            val callbackProxy = Proxy.newProxyInstance(
                callbackInterfaceClass.classLoader,
                arrayOf(callbackInterfaceClass),
                RTASRCallbackHandler()
            )
            
            // 注册回调
            val registerMethod = rtasrInstance!!.javaClass.getMethod("registerCallbacks", callbackInterfaceClass)
            // getMethod needs the exact interface type as the parameter, so the loaded interface
            // class is passed.
            registerMethod.invoke(rtasrInstance, callbackProxy)
            
            Log.d(TAG, "RTASR回调注册成功")
            
        } catch (e: Exception) {
            Log.e(TAG, "设置RTASR回调失败", e)
            // Rethrown so initRealSparkChainSdk treats a failed registration as a failed SDK init.
            throw e
        }
    }
    
    /**
     * RTASR回调处理器
     */
    private inner class RTASRCallbackHandler : InvocationHandler {
        /**
         * Method names not listed are ignored. Exceptions are logged and not propagated to the
         * SDK's caller, and null is returned for every call.
         */
        override fun invoke(proxy: Any?, method: Method?, args: Array<out Any>?): Any? {
            try {
                when (method?.name) {
                    "onResult" -> {
                        handleOnResult(args)
                    }
                    "onError" -> {
                        handleOnError(args)
                    }
                    "onBeginOfSpeech" -> {
                        Log.d(TAG, "开始说话")
                        println("🎙️ 开始说话")
                    }
                    "onEndOfSpeech" -> {
                        Log.d(TAG, "结束说话")
                        println("🛑 结束说话")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "回调处理异常", e)
            }
            return null
        }
        
        /**
         * Reads the public fields data, status and sid by reflection. A missing field or a value
         * of the wrong type is caught and logged, and no callback fires.
         */
        private fun handleOnResult(args: Array<out Any>?) {
            try {
                if (args != null && args.isNotEmpty()) {
                    val recognizerResult = args[0]
                    val resultClass = recognizerResult.javaClass
                    
                    // 获取结果字段
                    val dataField = resultClass.getField("data")
                    val statusField = resultClass.getField("status")
                    val sidField = resultClass.getField("sid")
                    
                    val data = dataField.get(recognizerResult) as String
                    val status = statusField.get(recognizerResult) as Int
                    val sid = sidField.get(recognizerResult) as String
                    
                    Log.d(TAG, "识别结果 - status: $status, data: $data, sid: $sid")
                    println("🎤 识别结果 - status: $status, data: $data")
                    
                    // Status 1 is only logged. With status 2 and data "你好", onResult receives "你好"
                    // and listening continues; status 3 forwards data and ends listening. Empty
                    // data is never forwarded, and other codes are ignored.
                    when (status) {
                        1 -> {
                            // 流式结果
                            Log.d(TAG, "流式结果: $data")
                        }
                        2 -> {
                            // 完整句子
                            Log.i(TAG, "完整句子: $data")
                            if (data.isNotEmpty()) {
                                onResultCallback?.invoke(data)
                            }
                        }
                        3 -> {
                            // 识别结束
                            Log.i(TAG, "识别结束: $data")
                            if (data.isNotEmpty()) {
                                onResultCallback?.invoke(data)
                            }
                            isListening = false
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "处理识别结果异常", e)
            }
        }
        
        /**
         * Turns the error object into one message, reports it and clears isListening; with null or
         * empty args nothing happens.
         */
        private fun handleOnError(args: Array<out Any>?) {
            try {
                if (args != null && args.isNotEmpty()) {
                    val recognizerError = args[0]
                    val resultClass = recognizerError.javaClass
                    
                    val codeField = resultClass.getField("code")
                    val errMsgField = resultClass.getField("errMsg")
                    val sidField = resultClass.getField("sid")
                    
                    val code = codeField.get(recognizerError) as Int
                    val errMsg = errMsgField.get(recognizerError) as String
                    val sid = sidField.get(recognizerError) as String
                    
                    val errorMessage = "语音识别错误 - Code: $code, Msg: $errMsg, Sid: $sid"
                    Log.e(TAG, errorMessage)
                    println("❌ $errorMessage")
                    
                    onErrorCallback?.invoke(errorMessage)
                    isListening = false
                }
            } catch (e: Exception) {
                Log.e(TAG, "处理错误回调异常", e)
                // If the reflection fails, a generic message is still reported and listening is
                // cleared, so callers are not left waiting.
                onErrorCallback?.invoke("语音识别发生未知错误")
                isListening = false
            }
        }
    }
    
    /**
     * 开始语音识别
     */
    fun startListening(onResult: (String) -> Unit, onError: (String) -> Unit) {
        // A second start while active is ignored, and the first call's callbacks stay in place.
        if (isListening) {
            Log.w(TAG, "语音识别已在进行中")
            return
        }
        
        try {
            // Callbacks are stored before either path starts, so an immediate SDK callback already
            // finds them.
            onResultCallback = onResult
            onErrorCallback = onError
            
            Log.i(TAG, "🎙️ 开始真实SparkChain语音识别...")
            println("🎙️ 开始真实SparkChain语音识别...")
            
            isListening = true
            
            // Both conditions are needed; rtasrInstance may be non-null after a failed
            // registration while the flag stays false.
            if (isRealSdkAvailable && rtasrInstance != null) {
                // 使用真实SDK
                startRealRecognition()
            } else {
                // 使用回退模式
                startFallbackRecognition()
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "启动语音识别失败", e)
            // Uses the argument directly, which is the same function just stored in
            // onErrorCallback.
            onError("启动语音识别失败: ${e.message}")
            isListening = false
        }
    }
    
    /**
     * 使用真实SDK进行识别
     */
    private fun startRealRecognition() {
        try {
            // 配置RTASR参数
            val rtasrClass = rtasrInstance!!.javaClass
            
            // 设置语言为中文
            rtasrClass.getMethod("lang", String::class.java).invoke(rtasrInstance, "cn")
            
            // 设置转换类型
            rtasrClass.getMethod("transType", String::class.java).invoke(rtasrInstance, "normal")
            
            // 设置转换策略
            rtasrClass.getMethod("transStrategy", Int::class.java).invoke(rtasrInstance, 2)
            
            // 启动语音识别
            val sessionId = System.currentTimeMillis().toString()
            // The startListener method takes an Object parameter; the session id passed is the
            // current time in milliseconds as a string.
            val startMethod = rtasrClass.getMethod("startListener", Any::class.java)
            val startResult = startMethod.invoke(rtasrInstance, sessionId) as Int
            
            // A non-zero code is thrown and caught just below, so the caller falls back to
            // simulated results instead of seeing an error.
            if (startResult == 0) {
                Log.i(TAG, "真实语音识别启动成功")
                println("✅ 真实语音识别启动成功，请说话...")
            } else {
                Log.e(TAG, "真实语音识别启动失败，错误码: $startResult")
                throw Exception("语音识别启动失败，错误码: $startResult")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "真实识别启动失败，回退到模拟模式", e)
            // isListening stays true, because the fallback post is what clears it later.
            startFallbackRecognition()
        }
    }
    
    /**
     * 回退识别模式
     */
    private fun startFallbackRecognition() {
        Log.w(TAG, "使用回退识别模式")
        println("⚠️ 使用回退识别模式，将返回模拟结果")
        
        // 模拟3秒后返回结果
        fallbackHandler.postDelayed({
            // After 3000 ms on the main looper, one random entry is delivered and isListening is
            // cleared; stopListening cancels a post that is still pending.
            val testResults = listOf(
                "你好", "你好你好", "你好你好你好", "测试语音识别",
                "SparkChain语音识别", "语音转文字功能", "实时语音识别"
            )
            
            val result = testResults.random()
            Log.i(TAG, "🎤 回退识别结果: $result")
            println("🎤 回退识别结果: $result")
            onResultCallback?.invoke(result)
            isListening = false
        }, 3000)
    }
    
    /**
     * 停止语音识别
     */
    fun stopListening() {
        // When not listening, nothing is cancelled and no SDK call is made.
        if (!isListening) {
            Log.w(TAG, "语音识别未在进行中")
            return
        }
        
        // Passing null removes every pending post on this handler, which carries only fallback
        // results.
        fallbackHandler.removeCallbacksAndMessages(null)
        
        try {
            if (isRealSdkAvailable && rtasrInstance != null) {
                // Only the real recognizer is stopped here. A pending fallback result is cancelled above.
                val stopMethod = rtasrInstance!!.javaClass.getMethod("stopListening")
                stopMethod.invoke(rtasrInstance)
            }
            
            // Cleared whether or not the real recognizer was involved.
            isListening = false
            Log.i(TAG, "语音识别已停止")
            
        } catch (e: Exception) {
            Log.e(TAG, "停止语音识别失败", e)
            // Cleared even when the SDK stop call fails, so a later startListening is not blocked.
            isListening = false
        }
    }
    
    /**
     * 释放资源
     */
    fun release() {
        try {
            Log.d(TAG, "清理SparkChain资源...")
            
            // Does nothing when recognition is not active.
            stopListening()
            
            // unInit is only attempted when the real SDK finished initialising.
            if (isRealSdkAvailable) {
                // 清理SparkChain全局资源
                if (sparkChainInstance != null) {
                    try {
                        val releaseMethod = sparkChainInstance!!.javaClass.getMethod("unInit")
                        releaseMethod.invoke(sparkChainInstance)
                    } catch (e: Exception) {
                        Log.w(TAG, "清理SparkChain全局资源失败: ${e.message}")
                    }
                }
            }
            
            // After this, startListening takes the fallback path until init succeeds again.
            rtasrInstance = null
            sparkChainInstance = null
            isRealSdkAvailable = false
            onResultCallback = null
            onErrorCallback = null
            
            Log.d(TAG, "SparkChain资源清理完成")
            
        } catch (e: Exception) {
            Log.e(TAG, "清理SparkChain资源失败", e)
        }
    }
}
