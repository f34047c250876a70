/*
 * Keeps one shared manager that loads the same word file into two filters, a trie filter and an AC
 * filter, either on a background IO coroutine or synchronously on the caller's thread. A volatile
 * isLoaded flag gates every query. Until it is set, text passes through unchanged and no matches
 * are reported. Queries ask the AC filter first and consult the trie filter only when AC changes
 * or finds nothing. reload empties both filters and starts a new background load.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * 敏感词过滤管理器
 *
 * 负责加载、初始化和管理敏感词过滤功能
 * 支持从raw目录读取敏感词词库文件
 */
class SensitiveWordManager private constructor() {

    companion object {
        private const val TAG = "SensitiveWordManager"
        
        // 默认敏感词文件路径（在raw目录中）
        private const val DEFAULT_SENSITIVE_WORDS_FILE = "raw/exkeywords.txt"
        
        @Volatile
        private var INSTANCE: SensitiveWordManager? = null
        
        /**
         * 获取单例实例
         */
        fun getInstance(): SensitiveWordManager {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SensitiveWordManager().also { INSTANCE = it }
            }
        }
    }
    
    // 敏感词过滤器实例
    private val trieFilter = SensitiveWordFilter.getInstance()
    private val acFilter = ACAutomatonFilter.getInstance()

    /**
     * Holds the latest background load so ensureLoaded can wait for it rather than immediately
     * loading the file again.
     */
    private var loadJob: Job? = null
    
    // 是否已初始化
    @Volatile
    private var isLoaded = false
    
    /**
     * 初始化敏感词过滤器
     * 在IO线程中异步加载敏感词文件
     * 
     * @param context Android上下文
     * @param fileName 敏感词raw文件路径，默认为"raw/exkeywords.txt"
     */
    fun initialize(context: Context, fileName: String = DEFAULT_SENSITIVE_WORDS_FILE) {
        if (isLoaded) {
            Log.d(TAG, "敏感词管理器已经初始化")
            return
        }

        loadJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "开始加载敏感词文件: $fileName")
                trieFilter.loadSensitiveWords(context, fileName)
                acFilter.loadSensitiveWords(context, fileName)
                // The flag is set only after both filters have loaded. If either load throws, it
                // stays false and queries keep returning input unchanged.
                isLoaded = true
                Log.i(TAG, "敏感词管理器初始化完成，Trie词数约: ${trieFilter.getWordCount()}")
            } catch (e: Exception) {
                Log.e(TAG, "敏感词管理器初始化失败", e)
            }
        }
    }

    /**
     * 确保敏感词已加载
     * 先等待异步加载任务结束，若仍未加载则同步加载
     *
     * @param context Android上下文
     * @param fileName 敏感词文件路径
     */
    fun ensureLoaded(context: Context, fileName: String = DEFAULT_SENSITIVE_WORDS_FILE) {
        if (isLoaded) return

        try {
            val job = loadJob
            if (job != null) {
                runCatching {
                    // Blocks the calling thread until the background load finishes. runCatching
                    // discards any exception from the wait.
                    runBlocking {
                        job.join()
                    }
                }
            }

            // If the background load succeeded, stop here. If it failed or was never started, fall
            // through and load on this thread.
            if (isLoaded) return

            Log.d(TAG, "同步加载敏感词文件: $fileName")
            // Switching to Dispatchers.IO still blocks the caller until both filters return.
            runBlocking(Dispatchers.IO) {
                trieFilter.loadSensitiveWords(context, fileName)
                acFilter.loadSensitiveWords(context, fileName)
            }
            isLoaded = true
            Log.i(TAG, "敏感词管理器同步加载完成，Trie词数约: ${trieFilter.getWordCount()}")
        } catch (e: Exception) {
            Log.e(TAG, "敏感词管理器同步加载失败", e)
        }
    }
    
    /**
     * 过滤文本中的敏感词
     * 
     * @param text 需要过滤的文本
     * @return 过滤后的文本
     */
    fun filterText(text: String): String {
        if (!isLoaded) {
            Log.w(TAG, "敏感词管理器未初始化，返回原文本")
            return text
        }
        
        // 优先使用AC算法
        val acFiltered = acFilter.filterText(text)
        // Strings are compared by content. An equal result means AC replaced nothing, so the trie
        // filter gets a pass: for example, "abc" unchanged by AC yields the trie's output.
        if (acFiltered != text) {
            return acFiltered
        }
        
        // 如果AC算法没有匹配到，使用Trie算法（备选）
        return trieFilter.filterText(text)
    }
    
    /**
     * 检查文本中是否包含敏感词
     * 
     * @param text 需要检查的文本
     * @return 是否包含敏感词
     */
    fun containsSensitiveWord(text: String): Boolean {
        if (!isLoaded) return false
        
        // 先使用AC算法检查，再使用Trie算法检查
        return acFilter.containsSensitiveWord(text) || 
               trieFilter.containsSensitiveWord(text)
    }
    
    /**
     * 获取文本中包含的敏感词信息
     * 
     * @param text 需要检查的文本
     * @return 敏感词信息列表，每个元素包含(索引位置, 敏感词)
     */
    fun getSensitiveWordInfo(text: String): List<Pair<Int, String>> {
        if (!isLoaded) return emptyList()
        
        // 优先使用AC算法
        val acMatches = acFilter.findSensitiveWords(text)
        // Results are not merged. A non-empty AC list of (index, word) pairs is returned alone.
        if (acMatches.isNotEmpty()) {
            return acMatches
        }
        
        // 如果AC算法没有找到，使用Trie算法
        return trieFilter.findSensitiveWords(text)
    }
    
    /**
     * 重新加载敏感词文件
     * 
     * @param context Android上下文
     * @param fileName 敏感词文件路径
     */
    fun reload(context: Context, fileName: String = DEFAULT_SENSITIVE_WORDS_FILE) {
        // Clearing the flag first makes queries return unfiltered results while the filters are
        // empty. It also lets initialize pass its early-return check and launch a fresh load.
        isLoaded = false
        trieFilter.reset()
        acFilter.reset()
        initialize(context, fileName)
    }
    
    /**
     * 检查敏感词管理器是否已初始化
     */
    fun isLoaded(): Boolean = isLoaded
}
