/*
 * Stands in for speech recognition. startListening marks a session active, and two seconds later
 * on the main thread it passes one phrase picked at random from a fixed list to onResult. Only one
 * session runs at a time, and a second call while one is active returns false. stopListening and
 * release only clear the flag, so a pending result is dropped when the delayed code finds the flag
 * false.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 模拟语音识别帮助类
 */
class MockSpeechRecognitionHelper(
    private val context: Context,
    private val onResult: (String) -> Unit
) {
    private var isListening = false
    private val TAG = "MockSpeechHelper"
    
    fun init(): Boolean {
        Log.d(TAG, "模拟语音识别初始化成功")
        return true
    }
    
    fun startListening(): Boolean {
        if (isListening) {
            Log.w(TAG, "语音识别已在进行中")
            return false
        }
        
        Log.d(TAG, "开始模拟语音识别")
        isListening = true
        
        // 模拟语音识别过程，2秒后返回结果
        CoroutineScope(Dispatchers.Main).launch {
            delay(2000)
            if (isListening) {
                val mockResults = listOf(
                    "这是一条测试弹幕",
                    "语音识别功能正常",
                    "Hello World",
                    "模拟语音转文字",
                    "弹幕测试成功",
                    "语音弹幕很棒",
                    "测试中文识别",
                    "英文识别测试",
                    "多语言支持",
                    "语音转文字成功",
                    "实时语音识别",
                    "弹幕系统正常",
                    "语音功能完美",
                    "识别准确率高",
                    "系统运行稳定"
                )
                // random() picks uniformly from the 15 entries.
                val result = mockResults.random()
                Log.i(TAG, "=== 语音识别结果 ===")
                Log.i(TAG, "识别文本: $result")
                Log.i(TAG, "文本长度: ${result.length}")
                Log.i(TAG, "==================")
                
                // 打印到控制台
                println("🎤 语音识别结果: $result")
                
                onResult(result)
                // The flag is reset after the callback, so isListening() still reports true inside
                // onResult, and a startListening call made from there is rejected.
                isListening = false
            }
        }
        
        return true
    }
    
    fun stopListening() {
        if (isListening) {
            Log.d(TAG, "停止模拟语音识别")
            isListening = false
        }
    }
    
    fun release() {
        stopListening()
        Log.d(TAG, "释放模拟语音识别资源")
    }
    
    fun isListening(): Boolean = isListening
}
