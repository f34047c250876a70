/*
 * Wraps the SparkChain real-time speech recognizer so a caller can turn microphone speech into
 * text. init must succeed first: it starts the global SparkChain instance with credentials from
 * string resources, creates the RTASR object and registers the shared callback object.
 * startListening stores the caller's result and error lambdas and starts the listener. The SDK
 * then calls rtasrCallbacks, which forwards finished sentences to those lambdas and stops on the
 * end status. The isListening flag guards against a double start or stop, and cleanup or release
 * drop the RTASR instance, so init is needed again afterwards.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.util.Log
import com.example.danmaku.R
import com.iflytek.sparkchain.core.SparkChain
import com.iflytek.sparkchain.core.SparkChainConfig
import com.iflytek.sparkchain.core.rtasr.RTASR
import com.iflytek.sparkchain.core.rtasr.RTASRCallbacks

/**
 * 语音识别辅助类
 * 基于SparkChain RTASR实现实时语音识别功能
 */
class SpeechRecognitionHelper(private val context: Context) {
    
    companion object {
        private const val TAG = "SpeechRecognitionHelper"
    }

    /**
     * Null until init succeeds, and null again after cleanup or release; startListening refuses to
     * run while it is null.
     */
    private var mRTASR: RTASR? = null
    /**
     * Set true only when startListener returns 0; cleared by stopListening, by onError and when
     * startListening throws.
     */
    private var isListening = false
    /**
     * Replaced on every startListening call that gets past the null and busy checks, even if the
     * start then fails.
     */
    private var onResultCallback: ((String) -> Unit)? = null
    private var onErrorCallback: ((String) -> Unit)? = null

    /**
     * 语音识别回调实现
     */
    private val rtasrCallbacks = object : RTASRCallbacks {
        /**
         * 识别结果回调
         */
        override fun onResult(result: RTASR.RtAsrResult, usrTag: Any?) {
            try {
                val data = result.data
                val status = result.status
                
                Log.d(TAG, "识别结果 - status: $status, data: $data, sid: ${result.sid}")
                
                // Status 1 is only logged; 2 and 3 forward non-empty text to the caller, and 3
                // also stops listening. Any other status is ignored.
                when (status) {
                    1 -> {
                        // 流式识别结果（中间结果）
                        Log.d(TAG, "流式结果: $data")
                    }
                    2 -> {
                        // 完整句子结果
                        Log.d(TAG, "完整句子结果: $data")
                        if (data.isNotEmpty()) {
                            onResultCallback?.invoke(data)
                        }
                    }
                    3 -> {
                        // 识别结束
                        Log.d(TAG, "识别结束: $data")
                        if (data.isNotEmpty()) {
                            onResultCallback?.invoke(data)
                        }
                        // 自动停止监听
                        stopListening()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "处理识别结果时出错", e)
            }
        }

        /**
         * 错误回调
         */
        override fun onError(error: RTASR.RtAsrError, usrTag: Any?) {
            try {
                val errorMsg = "语音识别错误 - Code: ${error.code}, Msg: ${error.errMsg}, Sid: ${error.sid}"
                Log.e(TAG, errorMsg)
                onErrorCallback?.invoke(errorMsg)
                // Only the flag is cleared here; stopListener is not called, so a later
                // stopListening returns early.
                isListening = false
            } catch (e: Exception) {
                Log.e(TAG, "处理错误回调时出错", e)
                onErrorCallback?.invoke("语音识别发生未知错误")
                isListening = false
            }
        }

        /**
         * 开始说话回调
         */
        override fun onBeginOfSpeech() {
            Log.d(TAG, "开始说话")
        }

        /**
         * 结束说话回调
         */
        override fun onEndOfSpeech() {
            Log.d(TAG, "结束说话")
        }
    }

    /**
     * 初始化语音识别引擎
     */
    fun init(): Boolean {
        return try {
            // 从string.xml获取配置信息
            val appId = context.getString(R.string.sparkchain_app_id)
            val apiSecret = context.getString(R.string.sparkchain_api_secret)
            val apiKey = context.getString(R.string.sparkchain_api_key)
            
            // Only the first eight characters of the app id and the lengths of the secret and key
            // are logged.
            Log.d(TAG, "开始初始化SparkChain，AppId: ${appId.take(8)}...")
            Log.d(TAG, "ApiSecret长度: ${apiSecret.length}, ApiKey长度: ${apiKey.length}")

            // 验证三元组配置
            if (appId.isEmpty() || apiSecret.isEmpty() || apiKey.isEmpty()) {
                Log.e(TAG, "SparkChain三元组配置不完整")
                return false
            }

            // 初始化SparkChain配置
            val sparkChainConfig = SparkChainConfig.builder()
                .appID(appId)
                .apiKey(apiKey)
                .apiSecret(apiSecret)
                .workDir(context.filesDir.absolutePath + "/sparkchain")
                .logLevel(2)

            // A non-zero return code counts as failure, and no RTASR instance is created in that
            // case.
            val ret = SparkChain.getInst().init(context, sparkChainConfig)
            if (ret != 0) {
                Log.e(TAG, "SparkChain全局初始化失败，错误码: $ret")
                return false
            }
            Log.d(TAG, "SparkChain全局初始化成功")

            // 创建RTASR实例
            mRTASR = RTASR(apiKey)
            Log.d(TAG, "RTASR实例创建成功")

            // 注册回调
            mRTASR?.registerCallbacks(rtasrCallbacks)
            Log.d(TAG, "RTASR回调注册成功")

            Log.i(TAG, "SparkChain语音识别初始化成功")
            true
        } catch (e: UnsatisfiedLinkError) {
            // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch to
            // keep init returning false instead of throwing.
            Log.e(TAG, "JNI链接错误，可能是设备架构不匹配", e)
            Log.e(TAG, "错误详情: ${e.message}")
            false
        } catch (e: Exception) {
            Log.e(TAG, "SparkChain语音识别初始化失败", e)
            Log.e(TAG, "错误详情: ${e.message}")
            false
        }
    }

    /**
     * 开始语音识别
     * @param onResult 识别结果回调
     * @param onError 错误回调
     */
    fun startListening(onResult: (String) -> Unit, onError: (String) -> Unit) {
        if (mRTASR == null) {
            Log.e(TAG, "RTASR未初始化")
            onError("语音识别未初始化")
            return
        }

        // A second start while active returns silently: neither callback is called and the earlier
        // lambdas stay in place.
        if (isListening) {
            Log.w(TAG, "语音识别已在进行中")
            return
        }

        try {
            // 保存回调函数
            onResultCallback = onResult
            onErrorCallback = onError

            Log.d(TAG, "开始麦克风语音识别...")

            // 设置识别参数
            mRTASR?.lang("cn")  // 中文识别
            mRTASR?.transType("normal")
            mRTASR?.transStrategy(2)

            // 开始监听麦克风
            val sid = System.currentTimeMillis().toString()
            // The session id is the current time in milliseconds as text, e.g. 12345 ms gives
            // "12345".
            val ret = mRTASR?.startListener(sid)

            // ret is nullable because of the safe call; only exactly 0 starts the session, and
            // anything else, including null, is reported through onError.
            if (ret == 0) {
                isListening = true
                Log.i(TAG, "语音识别已开始，返回码: $ret")
            } else {
                Log.e(TAG, "语音识别启动失败，返回码: $ret")
                onError("语音识别启动失败，错误码: $ret")
            }
        } catch (e: Exception) {
            Log.e(TAG, "开始语音识别失败", e)
            onError("开始语音识别失败: ${e.message}")
            isListening = false
        }
    }

    /**
     * 停止语音识别
     */
    fun stopListening() {
        if (!isListening) {
            Log.w(TAG, "语音识别未在进行中")
            return
        }

        try {
            Log.d(TAG, "停止语音识别...")
            // If stopListener throws, isListening stays true, so a later call will try to stop
            // again.
            mRTASR?.stopListener()
            isListening = false
            Log.i(TAG, "语音识别已停止")
        } catch (e: Exception) {
            Log.e(TAG, "停止语音识别失败", e)
        }
    }

    /**
     * 检查是否正在监听
     */
    fun isListening(): Boolean = isListening

    /**
     * 清理SparkChain资源
     */
    fun cleanup() {
        try {
            Log.d(TAG, "清理SparkChain资源...")
            // Stops any active session before the global SparkChain instance is uninitialised; the
            // stored lambdas are kept.
            stopListening()
            mRTASR = null
            
            // 反初始化SparkChain
            SparkChain.getInst().unInit()
            Log.d(TAG, "SparkChain资源清理完成")
        } catch (e: Exception) {
            Log.e(TAG, "清理SparkChain资源失败", e)
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        // Unlike cleanup, release clears the stored lambdas but does not call SparkChain.unInit;
        // after either method, init must run again before startListening works.
        try {
            Log.d(TAG, "释放语音识别资源...")
            
            // 停止识别
            if (isListening) {
                stopListening()
            }
            
            // 清空引用
            mRTASR = null
            onResultCallback = null
            onErrorCallback = null
            
            Log.i(TAG, "语音识别资源已释放")
        } catch (e: Exception) {
            Log.e(TAG, "释放语音识别资源失败", e)
        }
    }
}
