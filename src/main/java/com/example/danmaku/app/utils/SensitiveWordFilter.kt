/*
 * Masks sensitive words in text using a character trie built from an asset word list. Loading runs
 * on the IO dispatcher: it guesses the file's encoding, trims and drops blank lines, and rebuilds
 * the trie. If loading throws, a built-in list is used instead. Both loading paths set the
 * initialized flag that filterText, containsSensitiveWord and findSensitiveWords check first.
 * Words and input both pass through normalize, so full-width and upper-case characters match. Each
 * lookup walks the trie from a start index and keeps the longest word ending there.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.util.Log
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Trie 树实现的敏感词过滤器
 * 单例模式，从 assets/sensitive_words.txt 加载敏感词
 */
class SensitiveWordFilter private constructor() {

    companion object {
        private const val TAG = "SensitiveWordFilter"
        // 屏蔽字符
        private const val REPLACEMENT_CHAR = '*'

        @Volatile
        private var INSTANCE: SensitiveWordFilter? = null

        fun getInstance(): SensitiveWordFilter {
            // Double-checked locking: the @Volatile field lets later callers skip the lock once
            // the instance is set, and the second null check inside synchronized stops two threads
            // from both constructing one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SensitiveWordFilter().also { INSTANCE = it }
            }
        }
    }

    // Trie 树节点
    private data class TrieNode(
        val children: MutableMap<Char, TrieNode> = mutableMapOf(),
        var isEndOfWord: Boolean = false,
        // 匹配到的敏感词内容
        var word: String? = null
    )

    // Trie 树根节点
    private var root = TrieNode()

    // 是否已初始化
    private var isInitialized = false

    /**
     * 从 assets 目录加载敏感词文件并构建 Trie 树
     * @param context 应用上下文
     * @param fileName 敏感词文件名，默认为 "sensitive_words.txt"
     */
    suspend fun loadSensitiveWords(context: Context, fileName: String = "sensitive_words.txt") {
        withContext(Dispatchers.IO) {
            try {
                // use closes the asset stream even if readBytes throws.
                val bytes = context.assets.open(fileName).use { it.readBytes() }

                // 尝试检测编码：优先 UTF-8，若文件包含非 UTF-8 字节则尝试 GBK
                val charset = detectCharset(bytes)

                val text = String(bytes, charset)

                // A UTF-8 BOM decodes as U+FEFF at the start of the first line, so it is stripped
                // here, or the first word would never match.
                val lines = text.lineSequence()
                    .map { it.replace("\uFEFF", "").trim() } // 去除 BOM 并 trim
                    .filter { it.isNotEmpty() }
                    .toList()

                // 构建 Trie 树
                buildTrie(lines)
                isInitialized = true
                Log.i(TAG, "敏感词加载完成（编码=$charset），共加载 ${lines.size} 个敏感词")
            } catch (e: Exception) {
                // Any exception, including a missing asset, falls back to the built-in list, so
                // the filter still ends up initialized.
                Log.e(TAG, "加载敏感词文件失败: ${e.message}")
                // 使用默认内置敏感词列表作为后备
                loadDefaultSensitiveWords()
            }
        }
    }

    /**
     * 简单的编码检测：
     * - 如果字节以 BOM 开头，返回对应编码
     * - 尝试用 UTF-8 解码，如果出现替换字符（U+FFFD），则回退到 GBK
     */
    private fun detectCharset(bytes: ByteArray): java.nio.charset.Charset {
        // 检查 BOM
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            // EF BB BF is the UTF-8 byte order mark.
            return Charsets.UTF_8
        }
        // FE FF and FF FE are the UTF-16 big- and little-endian byte order marks.
        if (bytes.size >= 2) {
            if (bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) return Charsets.UTF_16BE
            if (bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) return Charsets.UTF_16LE
        }
        // 尝试以 UTF-8 解码，并检测替换字符
        return try {
            val asUtf8 = String(bytes, Charsets.UTF_8)
            // Malformed UTF-8 byte sequences decode to U+FFFD, so any such character is taken as a
            // sign the file is GBK.
            val replacementCount = asUtf8.count { it == '\uFFFD' }
            // 同时包含替换字符和非 ASCII 字符时，尝试 GBK
            val nonAscii = asUtf8.count { it.code > 127 }
            if (replacementCount > 0 && nonAscii > 0) {
                Charset.forName("GBK")
            } else {
                Charsets.UTF_8
            }
        } catch (e: Exception) {
            Charset.forName("GBK")
        }
    }

    /**
     * 加载默认敏感词（当加载 assets 文件失败时使用）
     */
    private fun loadDefaultSensitiveWords() {
        val defaultWords = listOf(
            "敏感词1", "敏感词2", "测试敏感词",
            "违规内容", "不当言论", "垃圾信息"
        )
        buildTrie(defaultWords)
        isInitialized = true
        Log.i(TAG, "使用默认敏感词列表，共 ${defaultWords.size} 个敏感词")
    }

    /**
     * 构建 Trie 树
     */
    private fun buildTrie(words: List<String>) {
        // A fresh root discards earlier words, so a second load replaces the list rather than
        // merging into it.
        root = TrieNode()
        for (word in words) {
            insertWord(word)
        }
    }

    /**
     * 插入单个敏感词到 Trie 树
     */
    private fun insertWord(word: String) {
        if (word.isEmpty()) return

        // 统一处理：全角转半角、转为小写
        val normalized = normalize(word)

        var currentNode = root
        for (char in normalized) {
            // getOrPut reuses existing nodes, so "ab" and "abc" share the nodes for a and b.
            currentNode = currentNode.children.getOrPut(char) { TrieNode() }
        }
        currentNode.isEndOfWord = true
        // Reported matches are the normalized form, not the file's spelling; inserting a duplicate
        // just sets the same flag again.
        currentNode.word = normalized  // 保存标准化后的词
    }

    /**
     * 过滤文本中的敏感词
     * @param text 待过滤的文本
     * @return 过滤后的文本（敏感词替换为 *）
     */
    fun filterText(text: String): String {
        // Before any load finishes, text passes through unmasked.
        if (!isInitialized) {
            Log.w(TAG, "敏感词过滤器未初始化，返回原文本")
            return text
        }
        if (text.isEmpty()) return text

        val normalized = normalize(text)
        // normalize maps each char to exactly one char, so index i in normalized is index i in
        // text. The builder starts from the original, so unmatched characters keep their case and
        // width.
        val stringBuilder = StringBuilder(text)  // 使用 StringBuilder 修改

        var i = 0
        // Example with words "ab" and "abc" and text "xABcd": normalized is "xabcd". At i=1 the
        // longest match is "abc", so indexes 1 to 3 become '*', giving "x***d", and i jumps to 4.
        while (i < normalized.length) {
            // 尝试从当前位置匹配最长的敏感词
            val matchedWord = findLongestMatch(normalized, i)
            if (matchedWord != null) {
                // 替换敏感词为星号
                for (j in 0 until matchedWord.length) {
                    val index = i + j
                    if (index in 0 until stringBuilder.length) {
                        stringBuilder[index] = REPLACEMENT_CHAR
                    }
                }
                // 跳过已处理的敏感词（避免重复匹配）
                i += matchedWord.length
            } else {
                i++
            }
        }
        return stringBuilder.toString()
    }

    /**
     * 从指定位置查找最长的匹配敏感词
     */
    private fun findLongestMatch(text: String, startIndex: Int): String? {
        var currentNode = root
        var longestWord: String? = null

        for (i in startIndex until text.length) {
            val char = text[i]
            // The walk stops at the first character with no child. It keeps going past shorter
            // word ends so a longer word can replace them.
            val nextNode = currentNode.children[char] ?: break

            currentNode = nextNode
            if (currentNode.isEndOfWord) {
                longestWord = currentNode.word
                Log.d(TAG, "命中敏感词: '${currentNode.word}' at $startIndex")
            }
        }

        // Null when no word starts at startIndex.
        return longestWord
    }

    /**
     * 检查文本是否包含敏感词（不修改原文本）
     */
    fun containsSensitiveWord(text: String): Boolean {
        if (!isInitialized || text.isEmpty()) return false

        val normalized = normalize(text)
        var i = 0
        while (i < normalized.length) {
            // Returns at the first start index that begins any word.
            if (findLongestMatch(normalized, i) != null) return true
            i++
        }
        return false
    }

    /**
     * 获取敏感词在文本中的位置列表
     */
    fun findSensitiveWords(text: String): List<Pair<Int, String>> {
        if (!isInitialized || text.isEmpty()) return emptyList()

        val normalized = normalize(text)
        val result = mutableListOf<Pair<Int, String>>()

        var i = 0
        while (i < normalized.length) {
            val match = findLongestMatch(normalized, i)
            if (match != null) {
                result.add(Pair(i, match))
                Log.d(TAG, "findSensitiveWords 命中: '$match' at $i")
            }
            // Advancing by one rather than by the match length reports overlapping matches: words
            // "abc" and "bc" in "abc" give (0,"abc") and (1,"bc").
            i++
        }
        return result
    }

    /**
     * 文本标准化：全角转半角、转为小写
     */
    private fun normalize(input: String): String {
        if (input.isEmpty()) return input

        val sb = StringBuilder(input.length)
        for (ch in input) {
            // 全角转半角（基本）
            var c = ch
            // Full-width FF01 to FF5E minus FEE0 lands on ASCII 21 to 7E; for example 'Ａ' (FF21)
            // becomes 'A' (41), then 'a' below.
            if (c.code in 0xFF01..0xFF5E) {
                c = (c.code - 0xFEE0).toChar()
            } else if (c == '\u3000') {
                c = ' '
            }

            // 转小写
            c = c.lowercaseChar()

            // 空白与其他字符均原样保留
            when (c) {
                ' ', '\t', '\n', '\r' -> {
                    // 保留空白
                    sb.append(c)
                }
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * 清除所有敏感词
     */
    fun reset() {
        root = TrieNode()
        // After reset, filtering returns input unchanged until words are loaded again.
        isInitialized = false
    }

    /**
     * 获取 Trie 树中的敏感词数量
     */
    fun getWordCount(): Int {
        return countWords(root)
    }

    private fun countWords(node: TrieNode): Int {
        // Counts only nodes flagged as word ends, so a duplicate word counts once.
        var count = if (node.isEndOfWord) 1 else 0
        for (child in node.children.values) {
            count += countWords(child)
        }
        return count
    }
}
