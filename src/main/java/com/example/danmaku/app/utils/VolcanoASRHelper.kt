/*
 * Wraps the speech SDK's SpeechEngine for streaming speech recognition and reports results to the
 * caller through lambdas. init prepares the SDK environment, creates and configures the engine,
 * retries its initialization and registers this object as the listener. startListening stores the
 * caller's callbacks, reapplies connection options and sends directives that restart recognition.
 * The SDK then calls onSpeechMessage, which dispatches by message type to handlers that parse JSON
 * payloads and invoke the stored callbacks. isInitialized gates starting, isRunning blocks a
 * second start, and release destroys the engine, so init must run again before listening.
 */
package com.example.danmaku.app.utils

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.bytedance.speech.speechengine.SpeechEngine
import com.bytedance.speech.speechengine.SpeechEngineGenerator
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

/**
 * 火山引擎ASR语音识别封装（大模型API v3）
 */
class VolcanoASRHelper(private val context: Context) : SpeechEngine.SpeechListener {

    /**
     * These constants feed both configureEngine and reconfigureForConnection, and are also printed
     * by the validation, init-error and handshake diagnostics.
     */
    companion object {
        private const val TAG = "VolcanoASRHelper"

        // 服务地址与认证信息
        private const val ASR_ADDRESS = "wss://openspeech.bytedance.com"
        /**
         * Passed as its own "asr_uri" option, separate from the "asr_address" host.
         */
        private const val ASR_URI = "/api/v3/sauc/bigmodel"
        private const val APP_ID = "<APP_ID>"
        private const val APP_TOKEN = "<APP_TOKEN>"
        /**
         * validateConfiguration rejects a blank value or the literal "YOUR_RESOURCE_ID", so init
         * returns false before any engine is created.
         */
        private const val RESOURCE_ID = "<RESOURCE_ID>"
    }

    // 火山引擎SDK相关
    private var engine: SpeechEngine? = null
    /**
     * Set true only after both start directives were sent without throwing. Cleared by
     * stopListening, forceStopEngine, a 1002 message and handleFinalResult.
     */
    private var isRunning = false // 防止重复启动
    /**
     * Becomes true only at the very end of a successful init, and false again in release or when
     * the engine steps throw.
     */
    private var isInitialized = false

    // 回调接口
    private var onResultCallback: ((String) -> Unit)? = null
    /**
     * Reached from startListening failures, handleError, an empty final result and any exception
     * inside onSpeechMessage.
     */
    private var onErrorCallback: ((String) -> Unit)? = null
    /**
     * Receives only non-empty text from parseResultText. Partial payloads that parse to nothing
     * are dropped silently.
     */
    private var onPartialResultCallback: ((String) -> Unit)? = null // 中间结果回调
    private var onStartCallback: (() -> Unit)? = null
    private var onStopCallback: (() -> Unit)? = null

    // 识别结果缓存
    private var lastSentence: String = ""
    private var totalText: String = ""

    /**
     * 初始化火山引擎语音识别
     *
     * @return 是否初始化成功
     */
    fun init(): Boolean {
        // The outer try covers validation and the network check. The inner try covers the engine
        // steps, so an exception in either place yields false rather than propagating.
        return try {
            Log.d(TAG, "🔧 开始初始化火山引擎ASR（修复版本）...")
            println("🔧 开始初始化火山引擎ASR（修复版本）...")
            
            // 检查是否已经初始化
            if (isInitialized) {
                Log.w(TAG, "火山引擎ASR已经初始化")
                // Returning early keeps a repeated call from creating and configuring a second
                // engine over the first.
                return true
            }

            // 验证配置
            if (!validateConfiguration()) {
                return false
            }

            // 检查网络连接状态
            if (!isNetworkAvailable()) {
                Log.e(TAG, "当前网络不可用，无法初始化ASR")
                println("❌ 当前网络不可用，请检查网络连接")
                return false
            }

            // 初始化火山引擎
            Log.i(TAG, "开始初始化火山引擎（确保初始化完成）...")
            
            try {
                // 步骤1. 准备环境依赖，完成后再创建引擎实例
                Log.d(TAG, "准备环境依赖...")
                // If applicationContext is not an Application, the cast throws and the inner catch
                // turns that into a false result.
                SpeechEngineGenerator.PrepareEnvironment(context.applicationContext, context.applicationContext as Application)
                Log.d(TAG, "✓ 环境依赖准备完成")

                // 步骤2. 创建语音引擎实例
                engine = SpeechEngineGenerator.getInstance()
                // Order matters here: options are set before initEngine, and the listener is
                // registered only once initEngine has returned 0.
                engine?.createEngine()
                Log.d(TAG, "✓ 引擎实例创建完成")

                // 步骤3. 设置上下文
                engine?.setContext(context.applicationContext)
                Log.d(TAG, "✓ 上下文设置完成")

                // 步骤4. 配置ASR参数
                configureEngine()

                // 步骤5. 初始化引擎
                Log.i(TAG, "初始化引擎，准备网络环境...")
                // Blocks the calling thread through up to two 2-second waits plus the SDK's own
                // init time. initAsync runs this whole method on a background thread.
                val initResult = initializeEngineWithRetry()
                // On a nonzero code such as -7, the engine field stays assigned but isInitialized
                // stays false, so isReady returns false and a later init obtains a new instance.
                if (initResult != 0) { // 0 表示成功
                    Log.e(TAG, "初始化火山引擎失败: $initResult")
                    logInitializationError(initResult)
                    return false
                }

                // 步骤6. 设置事件监听器
                engine?.setListener(this)
                Log.d(TAG, "✓ 监听器设置完成")

                isInitialized = true
                Log.i(TAG, "✅ 火山引擎ASR初始化成功")
                println("✅ 火山引擎ASR初始化成功")
                true
            } catch (e: Exception) {
                Log.e(TAG, "火山引擎ASR初始化异常", e)
                println("❌ 火山引擎ASR初始化异常: ${e.message}")
                isInitialized = false
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "火山引擎ASR初始化失败", e)
            println("❌ 火山引擎ASR初始化失败: ${e.message}")
            false
        }
    }

    /**
     * 验证配置
     */
    private fun validateConfiguration(): Boolean {
        // Fails on an invalid VolcanoASRConfig or a bad RESOURCE_ID. Validator exceptions and a
        // token with a "Bearer;" prefix only produce warnings.
        Log.d(TAG, "开始验证火山引擎配置...")

        // 验证核心配置
        if (!VolcanoASRConfig.isConfigValid()) {
            Log.e(TAG, "火山引擎ASR配置不完整")
            println("❌ 火山引擎ASR配置不完整")
            println(VolcanoASRConfig.getConfigHint())
            return false
        }

        // 运行深度配置验证，异常只记录不中断
        try {
            VolcanoASRConfigValidator.validateConfiguration(context)
        } catch (e: Exception) {
            Log.w(TAG, "配置验证过程中出现异常: ${e.message}")
        }

        // 输出关键参数
        Log.d(TAG, "配置验证:")
        Log.d(TAG, "  APP_ID: $APP_ID")
        // Logs at most the first ten characters of the token.
        Log.d(TAG, "  APP_TOKEN: ${APP_TOKEN.take(10)}...")
        Log.d(TAG, "  RESOURCE_ID: $RESOURCE_ID")
        Log.d(TAG, "  API版本: v3大模型API")
        Log.d(TAG, "  服务地址: $ASR_ADDRESS")
        Log.d(TAG, "  服务URI: $ASR_URI")

        // 大模型API需要有效的Resource ID
        if (RESOURCE_ID.isBlank() || RESOURCE_ID == "YOUR_RESOURCE_ID") {
            Log.e(TAG, "大模型API需要有效的Resource ID")
            println("❌ 大模型API需要有效的Resource ID")
            return false
        }

        // 检查Token格式
        if (APP_TOKEN.startsWith("Bearer;")) {
            // This is only a warning. Both configureEngine and reconfigureForConnection strip
            // the prefix, so a prefixed token is still sent bare.
            Log.w(TAG, "⚠️ 注意：大模型API的Token不需要Bearer前缀，当前Token包含Bearer前缀")
            println("⚠️ 注意：大模型API的Token不需要Bearer前缀")
        }

        Log.d(TAG, "✓ 配置验证通过")
        return true
    }

    /**
     * 重试初始化引擎
     */
    private fun initializeEngineWithRetry(): Int {
        // Starts at -1 so a null engine counts as failure. With a null engine all three attempts
        // yield -1 and both waits still happen.
        var result = -1
        for (i in 0..2) { // 最多尝试3次
            // Only InterruptedException is caught here. Any other exception from initEngine
            // propagates to init's inner catch.
            try {
                result = engine?.initEngine() ?: -1
                if (result == 0) {
                    Log.i(TAG, "✓ 火山引擎初始化成功")
                    break
                } else {
                    Log.w(TAG, "初始化失败 (尝试 ${i + 1}/3), 错误码: $result")
                    // Waits happen only after attempts one and two, so a full failure sleeps 4
                    // seconds and returns the third attempt's code.
                    if (i < 2) {
                        Log.i(TAG, "等待2秒后重试...")
                        Thread.sleep(2000)
                    }
                }
            } catch (e: InterruptedException) {
                Log.e(TAG, "初始化被中断", e)
                // Breaking out returns the last nonzero code, so an interrupted sleep makes init
                // fail.
                break
            }
        }
        return result
    }

    /**
     * 记录初始化错误信息
     */
    private fun logInitializationError(errorCode: Int) {
        // Only -7 and -300 get specific hints. Every other nonzero code, including -1 from a null
        // engine, takes the generic branch.
        when (errorCode) {
            -7 -> {
                Log.e(TAG, "错误码-7: 网络初始化失败或参数错误")
                Log.e(TAG, "可能原因：")
                Log.e(TAG, "  1) APP_ID不正确: $APP_ID")
                Log.e(TAG, "  2) APP_TOKEN不正确")
                Log.e(TAG, "  3) RESOURCE_ID不正确: $RESOURCE_ID")
                Log.e(TAG, "  4) 网络连接问题或防火墙阻止")
                Log.e(TAG, "  5) 服务地址不可访问: $ASR_ADDRESS")
                println("❌ 网络初始化失败，请检查认证信息和网络连接")
            }
            -300 -> {
                Log.e(TAG, "错误码-300: 环境准备失败")
                Log.e(TAG, "可能原因：1) 全局上下文问题 2) 系统环境不兼容")
                println("❌ 环境准备失败，请检查系统兼容性")
            }
            else -> {
                Log.e(TAG, "未知错误码: $errorCode")
                println("❌ 火山引擎初始化失败，错误码: $errorCode")
            }
        }
    }

    /**
     * 网络可用性检查
     */
    private fun isNetworkAvailable(): Boolean {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            // A null active network and a disconnected one both count as unavailable, and so does
            // any exception thrown while querying.
            networkInfo?.isConnected == true
        } catch (e: Exception) {
            Log.e(TAG, "检查网络状态失败", e)
            false
        }
    }

    /**
     * 配置火山引擎参数
     */
    private fun configureEngine() {
        // Does nothing when engine is null. Any exception is rethrown, so init's inner catch
        // reports failure instead of continuing with a half-configured engine.
        engine?.let { eng ->
            try {
                Log.d(TAG, "开始配置火山引擎参数（修复版本 - 大模型API v3）...")

                // 1. 引擎类型
                eng.setOptionString("engine_name", "asr")
                Log.d(TAG, "✓ 设置引擎类型: ASR_ENGINE")

                // 2. 使用录音机作为音频源
                eng.setOptionString("recorder_data_source_type", "Recorder")
                Log.d(TAG, "✓ 设置音频来源: RECORDER_TYPE_RECORDER")

                // 3. 服务地址和URI
                eng.setOptionString("asr_address", ASR_ADDRESS)
                Log.d(TAG, "✓ 设置服务域名: $ASR_ADDRESS")

                eng.setOptionString("asr_uri", ASR_URI)
                Log.d(TAG, "✓ 设置服务URI: $ASR_URI")

                // 4. 认证信息
                eng.setOptionString("appid", APP_ID)
                Log.d(TAG, "✓ 设置APP_ID: $APP_ID")

                // 去掉Bearer前缀
                val apiToken = APP_TOKEN.removePrefix("Bearer;").trim()
                eng.setOptionString("token", apiToken)
                Log.d(TAG, "✓ 设置APP_TOKEN（大模型）: ${apiToken.take(10)}...")

                eng.setOptionString("resource_id", RESOURCE_ID)
                Log.d(TAG, "✓ 设置RESOURCE_ID: $RESOURCE_ID")

                // 协议类型：SEED
                eng.setOptionInt("protocol_type", 1)
                Log.d(TAG, "✓ 设置协议类型: PROTOCOL_TYPE_SEED")

                // 5. VAD设置
                eng.setOptionInt("asr_vad_start_silence_time", 5000)
                // Values are in milliseconds, as the log reads them: 5000 is logged as 5 seconds
                // and 3000 as 3 seconds.
                eng.setOptionInt("asr_vad_end_silence_time", 3000)
                Log.d(TAG, "✓ 设置VAD: 起始静音5秒, 结束静音3秒")

                // 禁用自动判停，由调用方控制识别结束
                eng.setOptionBoolean("asr_auto_stop", false)
                // With auto stop off, a session ends through stopListening, forceStopEngine, a
                // final result or an engine close message.
                Log.d(TAG, "✓ 禁用自动判停，手动控制")

                // 超时设置
                eng.setOptionInt("asr_conn_timeout", 45000) // 45秒连接超时
                eng.setOptionInt("asr_recv_timeout", 20000) // 20秒接收超时
                Log.d(TAG, "✓ 优化超时配置: 连接45秒, 接收20秒")

                // 最大录音时长
                eng.setOptionInt("vad_max_speech_duration", 180000) // 180秒
                // 180000 ms is 180 seconds, logged as three minutes.
                Log.d(TAG, "✓ 设置最大录音时长: 3分钟")

                // 6. 用户和设备信息
                eng.setOptionString("uid", "danmaku_user_${System.currentTimeMillis()}")
                // The uid embeds the current time in milliseconds, so it differs on every init.
                // The device id depends only on Build.MODEL, so devices of the same model share
                // it.
                eng.setOptionString("device_id", "danmaku_device_${Build.MODEL}")

                // 7. 日志级别
                eng.setOptionString("log_level", "INFO")
                Log.d(TAG, "✓ 设置日志级别: INFO")

                // 8. 音频参数
                eng.setOptionInt("sample_rate", 16000)
                eng.setOptionInt("channel", 1) // 单声道
                eng.setOptionInt("up_channel", 1)
                // Sets a 16000 Hz sample rate with one channel for both "channel" and
                // "up_channel".
                Log.d(TAG, "✓ 设置音频参数: 16kHz, 单声道")

                // 9. 识别选项
                eng.setOptionBoolean("asr_enable_ddc", true)
                eng.setOptionBoolean("asr_show_nlu_punctuation", true) // 显示标点
                eng.setOptionBoolean("asr_disable_end_punc", false)

                // 10. 结果类型
                eng.setOptionString("asr_result_type", "single")
                Log.d(TAG, "✓ 设置结果类型: single")

                // 11. 音量回调
                eng.setOptionBoolean("enable_get_volume", true)

                Log.i(TAG, "🎯 火山引擎参数配置完成（修复版本）")
                println("🎯 关键配置信息:")
                println("   API类型: 大模型API v3")
                println("   服务地址: $ASR_ADDRESS")
                println("   服务URI: $ASR_URI")
                println("   APP_ID: $APP_ID")
                println("   RESOURCE_ID: $RESOURCE_ID")
                println("   协议类型: SEED")
                println("   连接超时: 45秒")
            } catch (e: Exception) {
                Log.e(TAG, "配置火山引擎参数失败", e)
                throw e
            }
        }
    }

    /**
     * 开始语音识别
     */
    fun startListening(
        onResult: (String) -> Unit,
        onError: (String) -> Unit,
        onPartialResult: ((String) -> Unit)? = null,
        onStart: (() -> Unit)? = null,
        onStop: (() -> Unit)? = null
    ) {
        // 防止重复启动
        if (isRunning) {
            // A call while running reports through the newly passed onError but keeps the running
            // session's stored callbacks.
            Log.w(TAG, "火山引擎ASR正在识别中，请勿重复开启")
            onError("正在识别中，请勿重复开启")
            return
        }

        // 检查初始化状态
        if (!isInitialized) {
            Log.e(TAG, "火山引擎ASR未初始化")
            onError("语音识别未初始化")
            return
        }

        // 检查权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Checked on every start rather than once in init, so a permission revoked after
            // initialization is still caught here.
            Log.e(TAG, "没有录音权限")
            onError("没有录音权限，请在应用设置中开启麦克风权限")
            return
        }

        // The three checks above return without touching state. From here on, the previous
        // session's callbacks are replaced.
        try {
            // 保存回调函数
            onResultCallback = onResult
            onErrorCallback = onError
            onPartialResultCallback = onPartialResult
            onStartCallback = onStart
            onStopCallback = onStop

            // 重置缓存
            lastSentence = ""
            totalText = ""

            Log.i(TAG, "🎙️ 开始火山引擎ASR语音识别...")
            println("🎙️ 开始火山引擎ASR语音识别，请说话...")

            // 启动前重新设置连接参数
            Log.d(TAG, "🔄 重新配置引擎参数以确保连接稳定...")
            // Reapplies the authentication, address, timeout and uid options. An exception lands
            // in the catch below, which reports it and leaves isRunning false.
            reconfigureForConnection()

            // 先同步停止，再启动引擎
            engine?.sendDirective(2001, "")
            // The 100 ms pause blocks the caller's thread between the two directives, including
            // the main thread if the call is made from there.
            Thread.sleep(100)
            engine?.sendDirective(1000, "")

            // Reached only if both sendDirective calls returned without throwing.
            isRunning = true
        } catch (e: Exception) {
            Log.e(TAG, "启动火山引擎ASR识别失败", e)
            println("❌ 启动火山引擎ASR识别失败: ${e.message}")
            onError("启动语音识别失败: ${e.message}")
            isRunning = false
        }
    }

    /**
     * 重新设置连接参数（大模型API）
     */
    private fun reconfigureForConnection() {
        // Repeats a subset of configureEngine's options. Audio, VAD and result-type settings from
        // init are not reapplied.
        engine?.let { eng ->
            try {
                Log.d(TAG, "🔄 重新配置WebSocket连接参数（大模型API）...")

                // 重新设置认证信息
                eng.setOptionString("appid", APP_ID)
                eng.setOptionString("asr_address", ASR_ADDRESS)
                eng.setOptionString("asr_uri", ASR_URI)

                // 去掉Bearer前缀
                val apiToken = APP_TOKEN.removePrefix("Bearer;").trim()
                eng.setOptionString("token", apiToken)
                eng.setOptionString("resource_id", RESOURCE_ID)

                // 协议类型：SEED
                eng.setOptionInt("protocol_type", 1)

                Log.d(TAG, "✓ 重新配置完成（大模型API）")
                Log.d(TAG, "  TOKEN: ${apiToken.take(10)}...")
                Log.d(TAG, "  RESOURCE_ID: $RESOURCE_ID")

                // 超时设置
                eng.setOptionInt("asr_conn_timeout", 45000)
                eng.setOptionInt("asr_recv_timeout", 20000)

                // 设置用户信息
                val uid = "danmaku_user_${System.currentTimeMillis()}"
                // A fresh uid per session, e.g. "danmaku_user_" followed by the current time in
                // milliseconds.
                eng.setOptionString("uid", uid)
                Log.d(TAG, "  APP_ID: $APP_ID")
                Log.d(TAG, "  USER_ID: $uid")
            } catch (e: Exception) {
                Log.e(TAG, "重新配置参数失败", e)
                throw e
            }
        }
    }

    /**
     * 停止语音识别
     */
    fun stopListening() {
        // Does nothing but warn when idle. onStopCallback is not invoked here; it runs from a 1002
        // message or a final result.
        if (!isRunning) {
            Log.w(TAG, "火山引擎ASR未在运行中")
            return
        }

        try {
            // 发送停止识别指令
            engine?.sendDirective(1100, "")
            Log.i(TAG, "🛑 火山引擎ASR识别已停止")
            println("🛑 火山引擎ASR识别已停止")
        } catch (e: Exception) {
            Log.e(TAG, "停止火山引擎ASR识别失败", e)
        } finally {
            // Cleared in finally, so a throwing directive still lets the next startListening
            // proceed.
            isRunning = false
        }
    }

    /**
     * 强制停止引擎（用于错误情况）
     */
    private fun forceStopEngine() {
        // Used by error paths and by release. Like stopListening, it clears isRunning even if the
        // directive throws.
        try {
            engine?.sendDirective(1001, "")
        } catch (e: Exception) {
            Log.e(TAG, "强制停止引擎失败", e)
        } finally {
            isRunning = false
        }
    }

    /**
     * 获取识别状态
     * @return true 如果正在识别中，否则 false
     */
    fun isListening(): Boolean {
        return isRunning
    }

    /**
     * 检查是否已初始化
     */
    fun isReady(): Boolean {
        // Requires both the flag and a live engine, so it is false after a failed init or after
        // release.
        return isInitialized && engine != null
    }

    /**
     * 在后台线程延迟初始化
     */
    fun initAsync() {
        // Each call starts a new thread that waits 5 seconds and then calls init. init's Boolean
        // result is discarded, so callers must poll isReady.
        Thread {
            try {
                Log.i(TAG, "开始后台延迟初始化ASR...")
                Thread.sleep(5000) // 延迟5秒
                init()
            } catch (e: InterruptedException) {
                Log.w(TAG, "延迟初始化被中断", e)
            } catch (e: Exception) {
                Log.e(TAG, "延迟初始化失败", e)
            }
        }.start()
    }

    /**
     * 释放资源
     */
    fun release() {
        // Stops a running session before destroying the engine. Clearing the callbacks afterwards
        // means late SDK messages find nothing to invoke.
        try {
            Log.d(TAG, "清理火山引擎ASR资源...")

            if (isRunning) {
                forceStopEngine()
            }

            engine?.destroyEngine()
            engine = null
            isInitialized = false

            // 清理回调
            onResultCallback = null
            onErrorCallback = null
            onPartialResultCallback = null
            onStartCallback = null
            onStopCallback = null

            Log.d(TAG, "火山引擎ASR资源清理完成")
            println("🧹 火山引擎ASR资源清理完成")
        } catch (e: Exception) {
            Log.e(TAG, "清理火山引擎ASR资源失败", e)
        }
    }

    /**
     * 火山引擎事件回调
     */
    override fun onSpeechMessage(messageType: Int, data: ByteArray?, size: Int) {
        // The size argument is not used; the whole array is decoded as UTF-8. Any exception from a
        // handler below is reported through onErrorCallback.
        try {
            // data可能为空
            val stringData = data?.let { String(it, Charsets.UTF_8) } ?: ""

            // Types as this code logs them: 1001 start, 1002 close, 1003 error, 1201 partial, 1204
            // final, 1600 volume and 2301 connection established. Only the last of these is merely
            // logged.
            when (messageType) {
                1001 -> {
                    Log.d(TAG, "🚀 火山引擎启动成功: $stringData")
                    onStartCallback?.invoke()
                }
                1002 -> {
                    Log.d(TAG, "🛑 火山引擎关闭: $stringData")
                    // A close message ends the session even without a final result, so
                    // startListening can be called again.
                    isRunning = false
                    onStopCallback?.invoke()
                }
                1003 -> {
                    Log.e(TAG, "❌ 火山引擎错误: $stringData")
                    handleError(data)
                }
                1201 -> {
                    Log.d(TAG, "🔤 部分结果回调")
                    handlePartialResult(data)
                }
                1204 -> {
                    Log.i(TAG, "✅ 最终结果回调")
                    handleFinalResult(data)
                }
                1600 -> {
                    Log.v(TAG, "🔊 录音音量回调")
                    handleVolumeLevel(data)
                }
                2301 -> {
                    Log.i(TAG, "🔗 建连成功: $stringData")
                }
                else -> {
                    Log.d(TAG, "收到未处理的消息类型: $messageType")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理火山引擎回调失败", e)
            onErrorCallback?.invoke("处理语音识别回调失败: ${e.message}")
        }
    }

    /**
     * 处理错误回调，对WebSocket握手失败输出诊断信息
     */
    private fun handleError(data: ByteArray?) {
        // A null payload becomes the literal "未知错误", which is not JSON and contains no "400", so
        // it reaches the non-JSON branch below.
        try {
            val errorMsg = data?.let { String(it, Charsets.UTF_8) } ?: "未知错误"
            Log.e(TAG, "❌ 火山引擎识别错误: $errorMsg")

            // 检查是否是WebSocket握手失败
            if (jsonErrorCode(errorMsg) !in 4001..4005 && (errorMsg.contains("400") || errorMsg.contains("WebSocket handshake"))) {
                // Error text containing "400" anywhere, other than a JSON error with err_code
                // 4001 to 4005, takes this path. It returns early, so the JSON parsing below is
                // skipped.
                Log.e(TAG, "🔍 检测到WebSocket握手失败 (HTTP 400)")
                // Example: {"err_code":4006} contains "400" and lies outside 4001..4005, so it
                // lands here. {"err_code":4001} is excluded and gets its JSON suggestion below.
                Log.e(TAG, "🔧 开始详细诊断...")

                // 显示当前配置信息
                Log.e(TAG, "📋 当前配置诊断:")
                Log.e(TAG, "   - API类型: 大模型API (v3)")
                Log.e(TAG, "   - 服务地址: $ASR_ADDRESS")
                Log.e(TAG, "   - 服务URI: $ASR_URI")
                Log.e(TAG, "   - APP_ID: $APP_ID")
                Log.e(TAG, "   - TOKEN长度: ${APP_TOKEN.length}")
                Log.e(TAG, "   - TOKEN前缀: ${APP_TOKEN.take(20)}...")
                Log.e(TAG, "   - RESOURCE_ID: $RESOURCE_ID")
                Log.e(TAG, "   - 协议类型: seed")

                // 解决方案建议
                val solutionMsg = """
                🚨 WebSocket握手失败 (HTTP 400) 解决方案：
                
                📌 立即检查项目：
                1. 【认证信息】验证控制台配置是否与代码一致
                   - APP_ID: $APP_ID
                   - 访问控制台: https://console.volcengine.com/speech/app
                   - 确认Resource ID是否正确
                
                2. 【TOKEN格式】大模型API的TOKEN格式要求
                   - 当前TOKEN: ${APP_TOKEN.take(20)}...
                   - 大模型API不需要 "Bearer;" 前缀
                   - 请确认TOKEN未过期
                
                3. 【Resource ID】检查大模型服务配置
                   - 当前: $RESOURCE_ID
                   - 确认该Resource ID属于 "语音识别大模型流式服务"
                   - 检查服务状态是否为"运行中"
                
                💡 建议操作：
                1. 登录控制台重新获取ACCESS TOKEN
                2. 确认Resource ID对应的服务类型
                3. 如果问题持续，尝试切换回传统API测试
                
                🔄 如需切换传统API测试，请设置：
                - USE_BIG_MODEL_API = false
                - URI = "/api/v2/asr"
                - TOKEN = "Bearer;${APP_TOKEN.take(20)}..."
                """.trimIndent()

                println("🚨 $solutionMsg")

                // 输出完整的诊断信息
                println("\n${VolcanoASRConfig.getFullDiagnosticInfo()}")

                // Callers get only this fixed text; the detailed hints go to logcat and stdout.
                onErrorCallback?.invoke("WebSocket握手失败，请检查认证配置")
                forceStopEngine()
                return
            }

            // 尝试按JSON解析错误信息
            var message: String
            // Missing fields fall back to defaults: req_id "", err_msg "未知错误" and err_code -1,
            // which selects the else suggestion.
            try {
                val jsonObject = JSONObject(errorMsg)
                val reqid = jsonObject.optString("req_id", "")
                val errorMessage = jsonObject.optString("err_msg", "未知错误")
                val errorCode = jsonObject.optInt("err_code", -1)

                // 按错误码给出解决建议
                val suggestion = when (errorCode) {
                    4001 -> "认证失败，请检查TOKEN是否正确或已过期，建议重新生成ACCESS_TOKEN"
                    4002 -> "权限不足，请检查账户权限和Resource ID"
                    4003 -> "请求参数错误，请检查配置格式"
                    4004 -> "资源不存在，请检查RESOURCE_ID是否正确"
                    4005 -> "请求频率过高，请稍后重试"
                    -320 -> "网络连接失败，请检查网络设置"
                    // Engine message types also use 1001, but here 1001 is the err_code read from
                    // the error payload.
                    1001 -> {
                        "资源权限问题：${errorMessage}。请检查您的Resource ID是否正确，是否匹配大模型API服务"
                    }
                    else -> "请检查网络连接和配置参数，错误码:${errorCode}"
                }

                // Example: err_code 4004, err_msg "x" and req_id "r" give "识别出错! 错误码:4004, 错误信息:x,
                // 请求ID:r", then a newline and the 4004 suggestion.
                message = "识别出错! 错误码:${errorCode}, 错误信息:${errorMessage}, 请求ID:${reqid}\n${suggestion}"
            } catch (e: JSONException) {
                // 不是JSON格式，直接显示原始错误
                message = "识别错误: $errorMsg"
            }

            // Both the JSON and the plain-text paths report once and then force-stop the engine,
            // clearing isRunning.
            onErrorCallback?.invoke(message)

            // 出错后停止引擎
            forceStopEngine()

        } catch (e: Exception) {
            Log.e(TAG, "处理错误回调失败", e)
            onErrorCallback?.invoke("处理识别错误失败")
            forceStopEngine()
        }
    }

    /**
     * Returns -1 for non-JSON text or a missing err_code. That value is outside 4001..4005, so
     * such text falls through to the "400"/handshake substring check.
     */
    private fun jsonErrorCode(msg: String): Int {
        return try {
            JSONObject(msg).optInt("err_code", -1)
        } catch (e: JSONException) {
            -1
        }
    }

    /**
     * 处理中间结果回调
     */
    private fun handlePartialResult(data: ByteArray?) {
        // A null payload and an empty parse are both skipped, and failures here are only logged,
        // never sent to onErrorCallback.
        data?.let {
            try {
                val result = String(it, Charsets.UTF_8)
                Log.d(TAG, "🔤 火山引擎中间结果: $result")

                // 解析识别结果
                val resultText = parseResultText(result)
                if (resultText.isNotEmpty()) {
                    onPartialResultCallback?.invoke(resultText)
                }
            } catch (e: Exception) {
                Log.e(TAG, "处理中间结果失败", e)
            }
        }
    }

    /**
     * 处理最终识别结果回调
     */
    private fun handleFinalResult(data: ByteArray?) {
        // A null payload is ignored entirely, leaving isRunning unchanged.
        data?.let {
            try {
                val finalResult = String(it, Charsets.UTF_8)
                Log.i(TAG, "✅ 火山引擎最终结果: $finalResult")

                // 解析最终结果
                val resultText = parseResultText(finalResult)
                if (resultText.isNotEmpty()) {
                    onResultCallback?.invoke(resultText)
                } else {
                    // An empty result is reported as an error, but the session still ends below
                    // with isRunning cleared and onStop invoked.
                    onErrorCallback?.invoke("识别结果为空")
                }

                // 识别结束
                isRunning = false
                onStopCallback?.invoke()
            } catch (e: Exception) {
                Log.e(TAG, "处理最终结果失败", e)
                onErrorCallback?.invoke("处理识别结果失败: ${e.message}")
                // After an exception, onStop is not called here. The force-stop only clears
                // isRunning and sends the stop directive.
                forceStopEngine()
            }
        }
    }

    /**
     * 处理音量回调
     */
    private fun handleVolumeLevel(data: ByteArray?) {
        // Volume data is only logged at verbose level and never reaches a caller.
        data?.let {
            try {
                val volumeInfo = String(it, Charsets.UTF_8)
                Log.v(TAG, "🔊 当前音量: $volumeInfo")
            } catch (e: Exception) {
                Log.e(TAG, "处理音量回调失败", e)
            }
        }
    }

    /**
     * 解析识别结果文本：取result数组第一个元素的text
     */
    private fun parseResultText(jsonStr: String): String {
        // Takes only element zero of "result". Example: {"result":[{"text":" 你好 "}]} yields "你好".
        try {
            val jsonObject = JSONObject(jsonStr)

            // 检查是否包含result字段
            if (!jsonObject.has("result")) {
                return ""
            }

            val resultArray = jsonObject.getJSONArray("result")

            // 检查数组是否为空
            if (resultArray.length() == 0) {
                return ""
            }

            // A non-object element or a missing "text" throws JSONException, and so does a
            // "result" that is not an array. The catch below turns each of these into "".
            val textObj = resultArray.getJSONObject(0)
            return textObj.getString("text").trim()
        } catch (e: JSONException) {
            Log.e(TAG, "解析识别结果失败", e)
            return ""
        }
    }
}
