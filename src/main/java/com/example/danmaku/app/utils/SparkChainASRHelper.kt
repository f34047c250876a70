/*
 * Wraps a SparkChain ASR engine for one-shot speech recognition. init() makes sure the shared SDK
 * is initialized through SparkChainInitHelper, then creates the engine and registers a single
 * callback object on it. startListening() stores the caller's handlers, configures the engine and
 * starts it, after which the SDK drives mAsrCallbacks. Partial text (status 0 or 1) goes to the
 * partial handler, while a final result (status 2) or any error is delivered and then ends the
 * session through stopListening(). The isRunning flag is set only when startListener returns 0 and
 * guards against overlapping sessions and repeated stops; init() must come before
 * startListening(), and release() drops the engine and all handlers.
 */
package com.example.danmaku.app.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.iflytek.sparkchain.core.asr.ASR
import com.iflytek.sparkchain.core.asr.AsrCallbacks

/**
 * SparkChain ASR (Automatic Speech Recognition) 辅助类
 * 使用讯飞SparkChain SDK实现语音识别功能
 */
class SparkChainASRHelper(private val context: Context) {
    
    companion object {
        private const val TAG = "SparkChainASRHelper"
    }

    /**
     * Null until init() succeeds and again after release(); startListening() refuses to run while
     * it is null.
     */
    private var mAsr: ASR? = null
    /**
     * Incremented before every start attempt, including failed ones, and its string form is passed
     * to startListener, so successive sessions receive "1", "2", "3" and so on.
     */
    private var count = 0
    /**
     * These handlers are replaced on each startListening() call and cleared by release(); the SDK
     * callbacks always read whichever set is current.
     */
    private var onResultCallback: ((String) -> Unit)? = null
    private var onErrorCallback: ((String) -> Unit)? = null
    private var onPartialResultCallback: ((String) -> Unit)? = null
    private var onStartCallback: (() -> Unit)? = null
    private var onStopCallback: (() -> Unit)? = null
    /**
     * True only from a startListener return of 0 until the next stopListening(); every stop path
     * clears it, even when stopListener throws.
     */
    private var isRunning = false

    /**
     * SparkChain ASR回调接口
     */
    private val mAsrCallbacks = object : AsrCallbacks {
        // Runs for each result the engine delivers: it logs the fields, VAD ranges and segment
        // words, then dispatches on status.
        override fun onResult(asrResult: ASR.ASRResult, o: Any?) {
            try {
                val begin = asrResult.begin
                val end = asrResult.end
                val sid = asrResult.sid
                val status = asrResult.status
                val result = asrResult.bestMatchText
                
                val resultLog = "result={begin:$begin,end:$end,status:$status,result:$result,sid:$sid}"
                Log.d(TAG, "🎤 SparkChain ASR识别结果: $resultLog")
                println("🎤 SparkChain ASR识别结果: $result")
                
                // 处理vad数据
                for (vad in asrResult.vads) {
                    val vadLog = "vad={begin:${vad.begin},end:${vad.end}}"
                    Log.d(TAG, vadLog)
                }
                
                // 处理转写结果
                val transcriptions = asrResult.transcriptions
                // Segment words are only logged; callers receive bestMatchText, never the
                // per-segment text.
                for (transcription in transcriptions) {
                    for (word in transcription.segments) {
                        val wordLog = "word={word:${word.text}}"
                        Log.d(TAG, wordLog)
                    }
                }
                
                // 根据状态处理结果
                when (status) {
                    // Statuses 0 and 1 are handled the same way, and empty text is dropped so
                    // callers never see a blank partial; any other status besides 2 matches no
                    // branch and is only logged.
                    0 -> {
                        Log.d(TAG, "🔤 SparkChain ASR第一块结果: $result")
                        if (result.isNotEmpty()) {
                            onPartialResultCallback?.invoke(result)
                        }
                    }
                    1 -> {
                        Log.d(TAG, "🔤 SparkChain ASR中间结果: $result")
                        if (result.isNotEmpty()) {
                            onPartialResultCallback?.invoke(result)
                        }
                    }
                    // For the final status, non-empty text goes to onResult and empty text is
                    // reported through onError instead; either way the session ends here, so
                    // startListening() can be called again.
                    2 -> {
                        Log.i(TAG, "✅ SparkChain ASR最终结果: $result")
                        println("✅ SparkChain ASR最终结果: $result")
                        
                        if (result.isNotEmpty()) {
                            onResultCallback?.invoke(result)
                        } else {
                            onErrorCallback?.invoke("识别结果为空")
                        }
                        
                        // 停止监听
                        stopListening()
                    }
                }
                
            } catch (e: Exception) {
                // An exception while reading or dispatching the result is reported as an error and
                // also ends the session.
                Log.e(TAG, "处理ASR结果异常", e)
                onErrorCallback?.invoke("处理识别结果失败: ${e.message}")
                stopListening()
            }
        }

        // Turns the SDK error into a message for the caller and then stops the session.
        override fun onError(asrError: ASR.ASRError, o: Any?) {
            try {
                val errCode = asrError.code
                val errMsg = asrError.errMsg
                val sid = asrError.sid
                
                val errorLog = "error={code:$errCode,msg:$errMsg,sid:$sid}"
                Log.e(TAG, "❌ SparkChain ASR识别错误: $errorLog")
                println("❌ SparkChain ASR识别错误: $errMsg (代码:$errCode)")
                
                // 根据错误码提供友好提示
                val errorTxt = when (errCode) {
                    // Listed codes get fixed hints; any other code falls through to a message
                    // carrying both the code and the SDK's own text, so code 12345 with message
                    // "x" yields "识别出错! 错误码:12345, 错误信息:x".
                    18801 -> "音频设备被占用或麦克风初始化失败，请关闭其他使用麦克风的应用后重试"
                    116 -> "麦克风权限或音频录制失败，请检查麦克风权限设置"
                    18301 -> "SDK认证失败，请检查AppID/API Key/API Secret配置"
                    10110 -> "音频格式不支持"
                    10114 -> "网络连接失败，请检查网络设置"
                    10109 -> "音频数据为空"
                    else -> "识别出错! 错误码:$errCode, 错误信息:$errMsg"
                }
                
                // The error handler fires before stopListening(), so isListening() still returns
                // true inside it.
                onErrorCallback?.invoke(errorTxt)
                stopListening()
                
            } catch (e: Exception) {
                Log.e(TAG, "处理ASR错误异常", e)
                onErrorCallback?.invoke("处理识别错误失败: ${e.message}")
                stopListening()
            }
        }

        override fun onBeginOfSpeech() {
            Log.d(TAG, "🗣️ SparkChain ASR开始说话")
            println("🗣️ SparkChain ASR开始说话")
            onStartCallback?.invoke()
        }

        // onStopCallback is tied to the engine's end-of-speech event, not to stopListening().
        override fun onEndOfSpeech() {
            Log.d(TAG, "🛑 SparkChain ASR结束说话")
            println("🛑 SparkChain ASR结束说话")
            onStopCallback?.invoke()
        }
    }

    /**
     * 初始化ASR引擎
     */
    fun init(): Boolean {
        // Returns true both when the engine is created and when one already exists; it returns
        // false only if SDK initialization fails or an exception is thrown.
        return try {
            // Brings up the shared SDK lazily when needed, so callers do not have to call
            // SparkChainInitHelper first.
            Log.d(TAG, "开始初始化SparkChain ASR...")
            println("🔧 初始化SparkChain ASR...")
            
            // 确保SparkChain SDK已初始化
            if (!com.example.danmaku.app.utils.SparkChainInitHelper.isSDKInitialized()) {
                Log.w(TAG, "SparkChain SDK未初始化，尝试初始化...")
                val initSuccess = com.example.danmaku.app.utils.SparkChainInitHelper.initSDK(context)
                if (!initSuccess) {
                    Log.e(TAG, "SparkChain SDK初始化失败")
                    return false
                }
            }
            
            // 初始化ASR引擎
            if (mAsr == null) {
                // Callbacks are registered once per engine instance; a repeated init() keeps the
                // existing engine and its registration.
                mAsr = ASR()
                mAsr!!.registerCallbacks(mAsrCallbacks)
                Log.i(TAG, "✅ SparkChain ASR初始化成功")
                println("✅ SparkChain ASR初始化成功")
            } else {
                Log.w(TAG, "SparkChain ASR已经初始化")
            }
            
            true
        } catch (e: Exception) {
            Log.e(TAG, "SparkChain ASR初始化失败", e)
            println("❌ SparkChain ASR初始化失败: ${e.message}")
            false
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
        // Checks run in this order: an active session, a missing engine, then a missing
        // RECORD_AUDIO permission. Each reports directly through the onError passed in and leaves
        // the stored handlers untouched.
        if (isRunning) {
            Log.w(TAG, "SparkChain ASR正在识别中，请勿重复开启")
            onError("正在识别中，请勿重复开启")
            return
        }

        if (mAsr == null) {
            Log.e(TAG, "SparkChain ASR未初始化")
            onError("语音识别未初始化")
            return
        }

        // 检查录音权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Only the grant is checked; nothing here requests the permission.
            Log.e(TAG, "没有录音权限")
            onError("没有录音权限，请在应用设置中开启麦克风权限")
            return
        }

        // Handlers are stored before startListener so that SDK events arriving right after it
        // reach this session's handlers.
        try {
            // 保存回调函数
            this.onResultCallback = onResult
            this.onErrorCallback = onError
            this.onPartialResultCallback = onPartialResult
            this.onStartCallback = onStart
            this.onStopCallback = onStop

            // The engine parameters below are re-applied on every start, before startListener.
            Log.i(TAG, "🎙️ 开始SparkChain ASR语音识别...")
            println("🎙️ 开始SparkChain ASR语音识别，请说话...")

            // 配置语音识别参数
            mAsr!!.language("zh_cn")  // 中文
            mAsr!!.domain("iat")      // 日常用语
            mAsr!!.accent("mandarin") // 普通话
            mAsr!!.vinfo(true)
            mAsr!!.dwa("wpgs")        // 开启动态修正功能

            // 开始监听
            count++
            Log.d(TAG, "尝试启动SparkChain ASR，计数:$count")
            val ret = mAsr!!.startListener(count.toString())
            Log.d(TAG, "SparkChain ASR startListener返回码:$ret")
            
            // On a non-zero code isRunning stays false, so no stop is needed, but the handlers
            // stored above remain set.
            if (ret != 0) {
                Log.e(TAG, "❌ SparkChain ASR识别开启失败，错误码:$ret")
                println("❌ SparkChain ASR识别开启失败，错误码:$ret")
                val errorMsg = when (ret) {
                    18301 -> "SDK认证失败，请检查配置信息"
                    18801 -> "音频设备被占用或麦克风初始化失败，请关闭其他使用麦克风的应用后重试"
                    else -> "识别开启失败，错误码:$ret"
                }
                onError(errorMsg)
            } else {
                // This is the only place the flag is set, so the SDK callbacks' stopListening()
                // calls take effect only for a session that actually started.
                isRunning = true
                Log.i(TAG, "✅ SparkChain ASR识别启动成功")
                println("✅ SparkChain ASR识别启动成功")
            }

        } catch (e: Exception) {
            Log.e(TAG, "启动SparkChain ASR识别失败", e)
            println("❌ 启动SparkChain ASR识别失败: ${e.message}")
            onError("启动语音识别失败: ${e.message}")
            isRunning = false
        }
    }

    /**
     * 停止语音识别
     */
    fun stopListening() {
        // Makes repeated calls harmless: the callbacks call this after each final result or error,
        // and release() calls it again.
        if (!isRunning) {
            Log.w(TAG, "SparkChain ASR未在运行中")
            return
        }

        try {
            // 停止监听
            mAsr?.stopListener(false)
            isRunning = false
            Log.i(TAG, "🛑 SparkChain ASR识别已停止")
            println("🛑 SparkChain ASR识别已停止")
        } catch (e: Exception) {
            Log.e(TAG, "停止SparkChain ASR识别失败", e)
            // The flag is cleared even when stopListener throws, so a later startListening() is
            // not blocked.
            isRunning = false
        }
    }

    /**
     * 检查是否正在监听
     */
    fun isListening(): Boolean {
        return isRunning
    }

    /**
     * 释放资源
     */
    fun release() {
        // Stops any active session first, then drops the engine and handlers; init() must run
        // again before the next startListening(). The SDK itself stays initialized.
        try {
            Log.d(TAG, "清理SparkChain ASR资源...")
            stopListening()
            mAsr = null
            onResultCallback = null
            onErrorCallback = null
            onPartialResultCallback = null
            onStartCallback = null
            onStopCallback = null
            Log.d(TAG, "SparkChain ASR资源清理完成")
            println("🧹 SparkChain ASR资源清理完成")
        } catch (e: Exception) {
            Log.e(TAG, "清理SparkChain ASR资源失败", e)
        }
    }
}
