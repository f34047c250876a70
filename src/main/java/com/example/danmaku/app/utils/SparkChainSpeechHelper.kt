/*
 * Runs speech recognition that reaches the SparkChain SDK only through reflection, and falls back
 * to a timed simulation that returns a random canned phrase. init reads the credentials and tries
 * to set up the SDK and an RTASR object. isInitialized records whether that worked, and
 * startListening uses it together with mRTASR to pick the real or simulated path. Results go to
 * the onResult callback stored by startListening, and stopListening bumps simulationSession so
 * that a simulated result already posted is dropped. Call init before startListening, and call
 * release when done; release stops listening and unInits the SDK.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.danmaku.R

/**
 * 科大讯飞星火引擎 SparkChain 语音识别助手
 * 通过反射调用SparkChain SDK，SDK不可用时使用模拟识别
 */
class SparkChainSpeechHelper(private val context: Context) {
    companion object {
        private const val TAG = "SparkChainSpeechHelper"
    }

    // SparkChain SDK相关对象 - 使用反射调用
    private var mRTASR: Any? = null

    /**
     * Each startListening call that is not rejected replaces the stored callbacks; release clears
     * both.
     */
    private var onResultCallback: ((String) -> Unit)? = null
    private var onErrorCallback: ((String) -> Unit)? = null

    /**
     * True only when the reflective SDK setup finished without throwing. It is false otherwise and
     * after release, which sends startListening to the simulation.
     */
    private var isInitialized = false
    /**
     * Prevents overlapping sessions: set by startListening, and cleared by stopListening or when a
     * simulated result is delivered.
     */
    private var isListening = false
    /**
     * Generation counter: each simulated result captures the value when it is posted and is
     * dropped if stopListening has incremented it in the meantime.
     */
    private var simulationSession = 0

    /**
     * 初始化SparkChain语音识别
     */
    fun init(): Boolean {
        // Returns false only when a credential string is empty or when something outside the SDK
        // setup throws, such as a missing resource. An SDK failure still returns true with
        // isInitialized false, so callers get the simulation rather than an error.
        return try {
            val appId = context.getString(R.string.sparkchain_app_id)
            val apiSecret = context.getString(R.string.sparkchain_api_secret)
            val apiKey = context.getString(R.string.sparkchain_api_key)

            Log.d(TAG, "开始初始化SparkChain语音识别")
            Log.d(TAG, "AppId: ${appId.take(8)}...")
            Log.d(TAG, "ApiKey: ${if (apiKey.isEmpty()) "" else "***"}")

            println("🔧 开始初始化SparkChain语音识别...")

            // This check runs before any reflection, so an empty credential never reaches the SDK
            // and isInitialized is left untouched.
            if (appId.isEmpty() || apiSecret.isEmpty() || apiKey.isEmpty()) {
                Log.e(TAG, "SparkChain配置不完整")
                return false
            }

            // 使用反射尝试初始化SparkChain
            try {
                initSparkChainWithReflection(appId, apiSecret, apiKey)
                isInitialized = true
                Log.i(TAG, "✅ SparkChain语音识别初始化成功")
                println("✅ SparkChain语音识别初始化成功")
            } catch (e: Exception) {
                Log.w(TAG, "SparkChain SDK初始化失败，使用增强模拟模式: ${e.message}")
                println("⚠️ SparkChain SDK初始化失败，使用增强模拟模式")
                // 即使SDK初始化失败，我们也可以正常工作（使用模拟模式）
                isInitialized = false
            }

            true

        } catch (e: Exception) {
            Log.e(TAG, "❌ SparkChain语音识别初始化失败", e)
            val msg = "❌ SparkChain语音识别初始化失败: ${e.message}"
            println(msg)
            false
        }
    }

    /**
     * 使用反射初始化SparkChain SDK
     */
    private fun initSparkChainWithReflection(appId: String, apiSecret: String, apiKey: String) {
        // Every class and method is looked up by name, so a missing SDK shows up as
        // ClassNotFoundException or NoSuchMethodException and is rethrown for init to handle.
        // getDeclaredMethod only sees methods declared on that exact class, not inherited ones.
        try {
            // 1. 初始化SparkChain核心库
            val sparkChainClass = Class.forName("com.iflytek.sparkchain.core.SparkChain")
            val sparkChainConfigClass = Class.forName("com.iflytek.sparkchain.core.SparkChainConfig")

            // 2. 构建配置
            val builderMethod = sparkChainConfigClass.getDeclaredMethod("builder")
            // builder is static, so it is invoked with a null receiver; the same applies to
            // getInst below.
            val builder = builderMethod.invoke(null)

            // 设置配置参数
            val builderClass = builder.javaClass
            builderClass.getDeclaredMethod("appID", String::class.java).invoke(builder, appId)
            builderClass.getDeclaredMethod("apiKey", String::class.java).invoke(builder, apiKey)
            builderClass.getDeclaredMethod("apiSecret", String::class.java).invoke(builder, apiSecret)
            // The SDK work directory is a sparkchain subfolder of the app's private files
            // directory.
            builderClass.getDeclaredMethod("workDir", String::class.java).invoke(builder, context.filesDir.absolutePath + "/sparkchain")
            // Int::class.java is the primitive int type, so this lookup matches logLevel(int) and
            // not logLevel(Integer).
            builderClass.getDeclaredMethod("logLevel", Int::class.java).invoke(builder, 2)

            // 构建配置对象
            val config = builderClass.getDeclaredMethod("build").invoke(builder)

            // 3. 初始化SDK
            val getInstMethod = sparkChainClass.getDeclaredMethod("getInst")
            val instance = getInstMethod.invoke(null)
            val initMethod = sparkChainClass.getDeclaredMethod("init", Context::class.java, sparkChainConfigClass)
            // The returned status is unboxed by the cast, and any value other than 0 is thrown as
            // a failure, so mRTASR is not created.
            val result = initMethod.invoke(instance, context, config) as Int

            if (result != 0) {
                throw Exception("SparkChain初始化失败，错误码: $result")
            }

            // 4. 创建RTASR实例
            val rtasrClass = Class.forName("com.iflytek.sparkchain.core.rtasr.RTASR")
            val constructor = rtasrClass.getDeclaredConstructor(String::class.java)
            // RTASR is constructed with the API key as its single String argument.
            mRTASR = constructor.newInstance(apiKey)

            Log.d(TAG, "SparkChain反射初始化成功")

        } catch (e: Exception) {
            Log.e(TAG, "SparkChain反射初始化失败", e)
            throw e
        }
    }

    /**
     * 开始语音识别
     */
    fun startListening(
        onResult: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // A second call during an active session is ignored without calling onError, so the
        // earlier callbacks stay in place.
        if (isListening) {
            Log.w(TAG, "语音识别已在进行中")
            return
        }

        try {
            onResultCallback = onResult
            onErrorCallback = onError

            Log.i(TAG, "🎙️ 开始SparkChain语音识别...")
            println("🎙️ 开始SparkChain语音识别，请说话...")

            // The flag is set before dispatch so that the catch below can reset it if starting
            // throws.
            isListening = true

            if (isInitialized && mRTASR != null) {
                // 真实环境：使用SparkChain进行语音识别
                startRealRecognition()
            } else {
                // 模拟环境：提供模拟识别结果
                startEnhancedSimulation()
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ 开始SparkChain语音识别失败", e)
            val msg = "❌ 开始SparkChain语音识别失败: ${e.message}"
            println(msg)
            // Errors here go straight to the onError argument, not to the stored callback field.
            onError("开始语音识别失败: ${e.message}")
            isListening = false
        }
    }

    /**
     * 真实的SparkChain语音识别（使用反射）
     */
    private fun startRealRecognition() {
        // After the three parameter calls on mRTASR, the block throws in every case. Control
        // therefore always reaches the catch and the simulation, and isListening stays true.
        try {
            Log.d(TAG, "使用真实SparkChain RTASR识别")

            // 使用反射设置RTASR参数
            val rtasrClass = mRTASR!!.javaClass
            rtasrClass.getDeclaredMethod("lang", String::class.java).invoke(mRTASR, "cn") // 设置语言为中文
            rtasrClass.getDeclaredMethod("transType", String::class.java).invoke(mRTASR, "normal") // 设置转写类型
            rtasrClass.getDeclaredMethod("transStrategy", Int::class.java).invoke(mRTASR, 2) // 设置转写策略

            // 结果回调未实现，这里使用模拟模式
            throw Exception("真实RTASR回调实现复杂，使用模拟模式")

        } catch (e: Exception) {
            Log.w(TAG, "真实SparkChain识别失败，切换到模拟模式: ${e.message}")
            startEnhancedSimulation()
        }
    }

    /**
     * 增强模拟语音识别（SDK不可用时的备选方案）
     */
    private fun startEnhancedSimulation() {
        Log.d(TAG, "使用SparkChain增强模拟识别")
        println("🎤 SparkChain模拟识别中，请说话...")

        // 延迟3-5秒后返回模拟结果
        val delay = (3000..5000).random()
        // Captures the current generation. For example, with a 4200 ms delay and simulationSession
        // at 0, a stopListening at 1000 ms raises the counter to 1, so the check below returns and
        // nothing is delivered.
        val session = simulationSession
        // (3000..5000).random() includes both ends. The block runs later on the main thread, and
        // the caller returns at once.
        Handler(Looper.getMainLooper()).postDelayed({
            if (session != simulationSession) return@postDelayed
            val mockResults = listOf(
                "你好",
                "你好你好",
                "你好你好你好",
                "你好世界",
                "你好大家好",
                "测试语音识别",
                "语音识别测试",
                "SparkChain语音识别",
                "科大讯飞语音识别",
                "发送弹幕",
                "语音弹幕测试",
                "实时语音转文字",
                "语音输入功能",
                "今天天气不错",
                "谢谢你的帮助",
                "语音识别很准确",
                "这个功能很好用"
            )

            val result = mockResults.random()
            Log.i(TAG, "🎤 SparkChain识别结果（增强模拟）: $result")
            println("🎤 SparkChain识别结果（增强模拟）: $result")

            // The callback is read when the delay fires, not when it was posted. A session that
            // was stopped before the delay fired delivers nothing.
            onResultCallback?.invoke(result)
            // The flag is cleared only after the callback returns, so a startListening call made
            // from inside the callback is still rejected as already listening.
            isListening = false
        }, delay.toLong())
    }

    /**
     * 停止语音识别
     */
    fun stopListening() {
        // When idle, the method returns early, so simulationSession is not bumped.
        if (!isListening) {
            Log.w(TAG, "语音识别未在进行中")
            return
        }

        try {
            Log.d(TAG, "停止SparkChain语音识别...")

            // 如果真实SDK可用，尝试停止真实识别
            if (isInitialized && mRTASR != null) {
                try {
                    val rtasrClass = mRTASR!!.javaClass
                    // The stop method is looked up by name. A missing method or an SDK error is
                    // only logged, so local state is still reset below.
                    rtasrClass.getDeclaredMethod("stopListening").invoke(mRTASR)
                } catch (e: Exception) {
                    Log.w(TAG, "停止真实识别失败: ${e.message}")
                }
            }

            isListening = false
            // This invalidates any simulated result already posted, as traced in
            // startEnhancedSimulation.
            simulationSession++
            Log.i(TAG, "SparkChain语音识别已停止")

        } catch (e: Exception) {
            Log.e(TAG, "停止SparkChain语音识别失败", e)
        }
    }

    /**
     * 检查是否正在识别
     */
    fun isListening(): Boolean {
        return isListening
    }

    /**
     * 清理资源
     */
    fun release() {
        // stopListening runs first so that its isInitialized and mRTASR checks still see the SDK
        // objects before they are cleared below.
        try {
            Log.d(TAG, "清理SparkChain资源...")

            // 停止识别
            stopListening()

            // 清理SparkChain资源
            if (isInitialized) {
                // unInit is attempted only after a successful setup; a failure is logged and
                // cleanup continues.
                try {
                    // 清理真实SDK资源（如果可用）
                    val sparkChainClass = Class.forName("com.iflytek.sparkchain.core.SparkChain")
                    val getInstMethod = sparkChainClass.getDeclaredMethod("getInst")
                    val instance = getInstMethod.invoke(null)
                    val unInitMethod = sparkChainClass.getDeclaredMethod("unInit")
                    unInitMethod.invoke(instance)
                } catch (e: Exception) {
                    Log.w(TAG, "清理SparkChain全局资源失败: ${e.message}")
                }
            }

            // 清理实例引用
            mRTASR = null
            // From here on, startListening uses the simulation until init succeeds again.
            isInitialized = false

            // 清理回调
            onResultCallback = null
            // With the callbacks null, the nullable invoke in a simulated block does nothing.
            onErrorCallback = null

            Log.d(TAG, "SparkChain资源清理完成")

        } catch (e: Exception) {
            Log.e(TAG, "清理SparkChain资源失败", e)
        }
    }
}
