/*
 * Times two sensitive-word filters against the same fixed sample texts and reports the results
 * only through Log output. runPerformanceTest moves to Dispatchers.IO, then runs the Trie test and
 * the AC automaton test one after the other. Each test loads its word list from the Context and
 * makes one warm-up pass. It then times 1000 passes over the texts with the wall clock.
 * testSingleTextPerformance is a separate, non-suspending helper that repeats one text on a given
 * SensitiveWordFilter and returns the elapsed milliseconds.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 敏感词过滤器性能测试类
 * 用于对比不同过滤算法的性能表现
 */
class SensitiveWordPerformanceTest {
    
    companion object {
        private const val TAG = "SensitiveWordPerformanceTest"
        
        /**
         * 运行性能测试
         */
        suspend fun runPerformanceTest(context: Context) {
            // Both loads and both timing loops run inside this block, and the caller suspends
            // until the second test ends, so the two measurements never run at the same time.
            withContext(Dispatchers.IO) {
                Log.i(TAG, "开始敏感词过滤器性能测试...")
                
                // 测试数据
                val testTexts = listOf(
                    "这是一段正常的文本",
                    "这里包含敏感词1和敏感词2",
                    "测试敏感词过滤器的性能",
                    "违规内容检测测试",
                    "不当言论过滤测试",
                    "垃圾信息处理测试",
                    "这是一段很长的文本，用来测试敏感词过滤器的性能表现，包含多个敏感词和正常词汇的混合内容",
                    "正常文本1正常文本2正常文本3",
                    "敏感词1正常文本敏感词2正常文本敏感词3",
                    "这是一个包含很多敏感词的测试文本，用来验证过滤器的准确性和性能"
                )
                
                // 测试1: Trie树过滤器
                testTrieFilter(context, testTexts)
                
                // 测试2: AC自动机过滤器
                testACAutomatonFilter(context, testTexts)
                
                Log.i(TAG, "敏感词过滤器性能测试完成")
            }
        }
        
        /**
         * 测试Trie树过滤器性能
         */
        private suspend fun testTrieFilter(context: Context, testTexts: List<String>) {
            Log.i(TAG, "测试Trie树过滤器...")
            val filter = SensitiveWordFilter.getInstance()
            
            // 加载词库
            filter.loadSensitiveWords(context)
            
            // 预热
            testTexts.forEach { filter.filterText(it) }
            
            // 性能测试
            val startTime = System.currentTimeMillis()
            // Loading and the warm-up pass finish before startTime, so only the 10,000 filterText
            // calls (10 texts times 1000) are timed. Their return values are discarded.
            repeat(1000) { // 重复1000次
                testTexts.forEach { text ->
                    filter.filterText(text)
                }
            }
            val endTime = System.currentTimeMillis()
            
            val totalTime = endTime - startTime
            // Multiplying by 1000.0 forces floating-point division, so averages below 1ms are not
            // truncated. For example, 250ms over 10,000 calls gives 0.025ms.
            val averageTime = totalTime / (testTexts.size * 1000.0)
            
            Log.i(TAG, "Trie树过滤器性能测试结果:")
            Log.i(TAG, "总时间: ${totalTime}ms")
            Log.i(TAG, "平均每次过滤时间: ${String.format("%.3f", averageTime)}ms")
            // Calls per second is 1000 divided by the average, so 0.025ms gives 40000. A total of
            // 0ms makes the average 0, and this line prints Infinity.
            Log.i(TAG, "每秒可处理: ${String.format("%.0f", 1000.0 / averageTime)}次")
        }
        
        /**
         * 测试AC自动机过滤器性能
         */
        private suspend fun testACAutomatonFilter(context: Context, testTexts: List<String>) {
            Log.i(TAG, "测试AC自动机过滤器...")
            // This uses the same texts, repeat count and formulas as the Trie test, so the two
            // logged results compare directly.
            val filter = ACAutomatonFilter.getInstance()
            
            // 加载词库
            filter.loadSensitiveWords(context)
            
            // 预热
            testTexts.forEach { filter.filterText(it) }
            
            // 性能测试
            val startTime = System.currentTimeMillis()
            repeat(1000) { // 重复1000次
                testTexts.forEach { text ->
                    filter.filterText(text)
                }
            }
            val endTime = System.currentTimeMillis()
            
            val totalTime = endTime - startTime
            val averageTime = totalTime / (testTexts.size * 1000.0)
            
            Log.i(TAG, "AC自动机过滤器性能测试结果:")
            Log.i(TAG, "总时间: ${totalTime}ms")
            Log.i(TAG, "平均每次过滤时间: ${String.format("%.3f", averageTime)}ms")
            Log.i(TAG, "每秒可处理: ${String.format("%.0f", 1000.0 / averageTime)}次")
        }
        
        /**
         * 测试单个文本的过滤性能
         */
        fun testSingleTextPerformance(
            filter: SensitiveWordFilter, 
            text: String, 
            iterations: Int = 10000
        ): Long {
            val startTime = System.currentTimeMillis()
            
            // No warm-up or load happens here, so any first-call cost falls inside the timed loop
            // unless the caller has already used the filter.
            repeat(iterations) {
                filter.filterText(text)
            }
            
            val endTime = System.currentTimeMillis()
            val totalTime = endTime - startTime
            
            Log.d(TAG, "单文本过滤性能测试:")
            Log.d(TAG, "文本长度: ${text.length}")
            Log.d(TAG, "测试次数: $iterations")
            Log.d(TAG, "总时间: ${totalTime}ms")
            // For example, 50ms over 10000 iterations logs 0.005000. With iterations set to 0 this
            // is 0/0 and prints NaN.
            Log.d(TAG, "平均时间: ${String.format("%.6f", totalTime.toDouble() / iterations)}ms")
            
            return totalTime
        }
    }
}
