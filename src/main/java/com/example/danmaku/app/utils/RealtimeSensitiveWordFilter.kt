/*
 * Watches an EditText and, 300 ms after the user stops typing, runs the text through
 * SensitiveWordManager and shows or hides a warning preview and background. Each text change
 * cancels the pending check and starts a new one, so only the latest text is filtered. Filtering
 * runs on the IO dispatcher, and the views are updated on Main. destroy() cancels the scope, so
 * later text changes start no work.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText
import android.widget.TextView
import com.example.danmaku.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 实时敏感词过滤器
 * 提供防抖动的实时敏感词检测功能
 */
class RealtimeSensitiveWordFilter(
    private val context: Context,
    private val editText: EditText,
    private val previewTextView: TextView? = null
) {
    companion object {
        private const val TAG = "RealtimeSensitiveWordFilter"
        /**
         * Typing "ab" and then "abc" less than 300 ms apart cancels the "ab" check, and only "abc"
         * is filtered.
         */
        private const val DEBOUNCE_DELAY = 300L // 防抖延迟时间（毫秒）
    }

    private val sensitiveWordManager = SensitiveWordManager.getInstance()
    /**
     * SupervisorJob keeps one failed check from cancelling the scope, so later checks can still be
     * launched until destroy() cancels it.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Holds only the most recent pending check, which is the one the next keystroke or destroy()
     * cancels.
     */
    private var debounceJob: Job? = null

    init {
        // The watcher is added when the object is built, so each new instance on the same EditText
        // adds another listener.
        setupTextWatcher()
    }

    /**
     * 设置文本监听器
     */
    private fun setupTextWatcher() {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // 不需要处理
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 不需要处理
            }

            override fun afterTextChanged(s: Editable?) {
                // The text is captured now, so the delayed check filters this snapshot and not
                // whatever the field holds 300 ms later.
                val text = s?.toString() ?: ""
                if (text.isNotEmpty()) {
                    // 取消之前的任务
                    debounceJob?.cancel()

                    // 启动新的防抖任务
                    debounceJob = coroutineScope.launch {
                        delay(DEBOUNCE_DELAY)
                        performSensitiveWordCheck(text)
                    }
                } else {
                    // 清空预览
                    debounceJob?.cancel()
                    previewTextView?.text = ""
                    hideSensitiveWordPreview()
                }
            }
        })
    }

    /**
     * 执行敏感词检测
     */
    private suspend fun performSensitiveWordCheck(text: String) {
        try {
            val filteredText = withContext(Dispatchers.IO) {
                // The manager is called on IO so a large word list does not block the UI thread.
                sensitiveWordManager.filterText(text)
            }

            withContext(Dispatchers.Main) {
                // Any change made by the filter counts as a hit, for example "abc" -> "a*c".
                if (filteredText != text) {
                    // 检测到敏感词，显示预览
                    showSensitiveWordPreview(text, filteredText)
                    Log.d(TAG, "检测到敏感词: $text -> $filteredText")
                } else {
                    // 没有敏感词，清空预览
                    hideSensitiveWordPreview()
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a superseded check just stops, instead of being caught
            // below and resetting the preview.
            throw e
        } catch (e: Exception) {
            // Errors are logged and the preview and background are reset to the normal state.
            Log.e(TAG, "敏感词检测失败", e)
            hideSensitiveWordPreview()
        }
    }

    /**
     * 显示敏感词预览
     */
    private fun showSensitiveWordPreview(originalText: String, filteredText: String) {
        previewTextView?.let {
            // The preview shows only the filtered text; originalText is not used here.
            it.text = "预览: $filteredText"
            it.setTextColor(Color.parseColor("#FF6B6B"))
            it.visibility = android.view.View.VISIBLE
        }

        // 标记输入框背景
        editText.setBackgroundResource(R.drawable.edittext_sensitive_word_background)
    }

    /**
     * 隐藏敏感词预览
     */
    private fun hideSensitiveWordPreview() {
        previewTextView?.text = ""
        previewTextView?.visibility = android.view.View.GONE
        editText.setBackgroundResource(R.drawable.edittext_normal_background)
    }

    /**
     * 获取过滤后的文本
     */
    fun getFilteredText(text: String): String {
        // Runs at once on the caller's thread, with no debounce, and does not touch the preview.
        return sensitiveWordManager.filterText(text)
    }

    /**
     * 检查文本是否包含敏感词
     */
    fun containsSensitiveWord(text: String): Boolean {
        return sensitiveWordManager.containsSensitiveWord(text)
    }

    /**
     * 销毁资源
     */
    fun destroy() {
        debounceJob?.cancel()
        // After this the watcher is still attached, but coroutines launched in the cancelled scope
        // never run their body.
        coroutineScope.cancel()
    }
}
