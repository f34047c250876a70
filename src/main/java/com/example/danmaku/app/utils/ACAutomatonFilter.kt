/*
 * Masks, detects and locates banned words in text using an Aho–Corasick automaton held by one
 * shared instance. loadSensitiveWords reads an asset file, guesses its encoding, splits it into
 * trimmed non-blank lines and passes them to buildACAutomaton. That method inserts each normalized
 * word into a fresh trie, links fail pointers breadth-first, and then publishes the new root. The
 * three query methods normalize their input the same way and walk the published trie one character
 * at a time, following fail links on mismatch and the fail chain to find every word ending at each
 * position. Before a load finishes, or after reset, queries return the input unchanged, false or
 * an empty list.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.util.Log
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * AC自动机敏感词过滤器
 *
 * 算法特点：
 * - 时间复杂度：O(n + m + z)
 *   n = 文本长度, m = 平均匹配长度, z = 模式总长度
 * - 空间复杂度：O(N * L)，N=敏感词数量, L=敏感词平均长度
 *
 * 实现说明：
 * 1. 使用 Trie 树存储所有敏感词
 * 2. BFS 构建失配指针（fail 指针）
 * 3. 单次遍历即可找到所有匹配位置
 */
class ACAutomatonFilter private constructor() {

    companion object {
        private const val TAG = "ACAutomatonFilter"
        private const val REPLACEMENT_CHAR = '*'

        @Volatile
        private var cached: ACAutomatonFilter? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized stops two first callers from each creating one.
         */
        fun getInstance(): ACAutomatonFilter {
            return cached ?: synchronized(this) {
                cached ?: ACAutomatonFilter().also { cached = it }
            }
        }
    }

    // Trie 树节点
    private data class ACNode(
        val children: MutableMap<Char, ACNode> = mutableMapOf(),
        var fail: ACNode? = null,
        var isEndOfWord: Boolean = false,
        var word: String? = null, // 存储完整的敏感词
        var wordLength: Int = 0 // 敏感词长度，用于计算位置
    )

    // Trie 树根节点
    @Volatile
    private var root = ACNode()

    // 正在构建中的 Trie 树根节点，构建完成后才替换 root
    private var pendingRoot = ACNode()

    // 是否已初始化
    private var isInitialized = false

    /**
     * 从assets文件加载敏感词并构建AC自动机
     * 文件编码会自动检测，支持 UTF-8、GBK、UTF-16 等常见编码
     */
    suspend fun loadSensitiveWords(context: Context, fileName: String = "raw/exkeywords.txt") {
        // Reading, decoding and building the trie all run on the IO dispatcher, so the caller only
        // needs to be in a coroutine.
        withContext(Dispatchers.IO) {
            try {
                val inputStream = context.assets.open(fileName)
                val bytes = inputStream.use { it.readBytes() }

                // 自动检测编码
                val charset = detectCharset(bytes)
                val content = String(bytes, charset)

                // A UTF-8 BOM survives decoding as U+FEFF at the start of the first line, so it is
                // stripped before trimming; blank lines are dropped so no empty pattern reaches
                // the trie.
                val words = content.lineSequence()
                    .map { it.replace("\uFEFF", "").trim() }
                    .filter { it.isNotEmpty() }
                    .toList()

                buildACAutomaton(words)
                isInitialized = true
                Log.i(TAG, "AC自动机敏感词加载完成（编码=$charset），共加载 ${words.size} 个敏感词")
            } catch (e: Exception) {
                // A failure at any step, including a missing asset, falls back to the built-in
                // list rather than leaving the filter without words.
                Log.e(TAG, "加载敏感词文件失败: ${e.message}")
                // 加载默认敏感词列表作为降级方案
                loadDefaultSensitiveWords()
            }
        }
    }

    /**
     * 加载默认敏感词列表
     */
    private fun loadDefaultSensitiveWords() {
        val defaultWords = listOf(
            "敏感词1", "敏感词2", "测试敏感词",
            "违规内容", "不当言论", "垃圾信息"
        )
        buildACAutomaton(defaultWords)
        isInitialized = true
        Log.i(TAG, "使用默认敏感词列表，共 ${defaultWords.size} 个敏感词")
    }

    /**
     * 构建 AC 自动机（核心方法）
     * 时间复杂度：O(z)，z 为所有模式总长度
     *
     * AC自动机核心：
     * 1. Trie树：存储所有敏感词
     * 2. fail指针：失配时快速跳转，避免O(nm)的暴力匹配
     * 3. 单次扫描：每个字符只被处理一次，O(n)时间复杂度匹配
     */
    @Synchronized
    private fun buildACAutomaton(words: List<String>) {
        // 新建 Trie 树，构建完成后再替换旧树
        pendingRoot = ACNode()

        // 步骤1：将所有敏感词插入 Trie 树
        for (word in words) {
            insertWord(word)
        }

        // 步骤2：构建失败指针
        buildFailureLinks()

        // Publishing with one volatile write means a query sees either the old complete automaton
        // or the new one, never a half-linked trie; @Synchronized keeps two builds from sharing
        // pendingRoot.
        root = pendingRoot
    }

    /**
     * 插入敏感词到 Trie 树
     */
    private fun insertWord(word: String) {
        // normalize maps character to character, so a non-empty word never becomes empty after
        // this check.
        if (word.isEmpty()) return

        val normalized = normalize(word)
        var node = pendingRoot

        // 逐字符构建/遍历 Trie 树
        for (char in normalized) {
            // Shared prefixes reuse nodes, and inserting a duplicate word just marks the same node
            // again.
            node = node.children.getOrPut(char) { ACNode() }
        }

        // 标记敏感词结束
        node.isEndOfWord = true
        // The stored word is the normalized form, which is what findSensitiveWords reports.
        node.word = normalized
        node.wordLength = normalized.length
    }

    /**
     * 构建失败指针（广度优先搜索 BFS）
     * fail[i] 指向的节点表示：节点i失配时，下一个要尝试的节点
     * 时间复杂度：O(z)
     */
    private fun buildFailureLinks() {
        val queue = mutableListOf<ACNode>()

        // 第一层节点的 fail 都指向根节点
        for ((_, child) in pendingRoot.children) {
            // The root's own fail stays null, and that null is what ends the upward search below.
            child.fail = pendingRoot
            queue.add(child)
        }

        // BFS 构建每层各个节点的 fail 指针
        while (queue.isNotEmpty()) {
            // BFS order guarantees each shallower node's fail is set before its children are
            // linked.
            val current = queue.removeAt(0)

            for ((char, childNode) in current.children) {
                queue.add(childNode)

                // 从父节点的 fail 指针向上查找
                var failNode = current.fail

                // Example with words "ab" and "b": the parent of the "ab" node is "a", whose fail
                // is root. Root has a 'b' child, so "ab".fail becomes the "b" node, and a match of
                // "ab" also reports "b".
                while (failNode != null) {
                    // 查找失败节点的子节点中是否有相同字符
                    val matchNode = failNode.children[char]
                    if (matchNode != null) {
                        // 找到了，设置 fail 指针
                        childNode.fail = matchNode
                        break
                    }
                    // 向上查找
                    failNode = failNode.fail
                }

                // 如果向上查找到根节点都没找到，fail 指向根
                if (failNode == null) {
                    childNode.fail = pendingRoot
                }
            }
        }
    }

    /**
     * 使用 AC 自动机过滤文本中的敏感词
     * 时间复杂度：O(n + m)，n 为文本长度，m 为匹配到的敏感词数量（通常很小）
     *
     * @param text 要过滤的文本
     * @return 过滤后的文本，敏感词被替换为 *
     */
    fun filterText(text: String): String {
        if (!isInitialized || text.isEmpty()) {
            return text
        }

        val normalizedText = normalize(text)
        // Because normalize keeps length, index i in normalizedText is index i in text; masking
        // edits the original so unmatched characters keep their width and case.
        val result = StringBuilder(text) // 对原始文本进行修改

        // Reading root once keeps the whole scan on one automaton even if a rebuild swaps it
        // meanwhile.
        val root = this.root
        var currentNode = root // 指针1：当前在Trie树上的位置

        // 单次遍历文本（O(n)）
        for (i in normalizedText.indices) {
            val char = normalizedText[i]

            // 核心匹配逻辑：尝试从当前节点转移
            while (currentNode != root && !currentNode.children.containsKey(char)) {
                // 当前位置无法继续匹配，使用failure指针后退
                // 例如: 在 "abcd" 中匹配 "abd"
                // - 匹配到 "abc" 后，"d" 无法继续，通过 fail 指针回到 "abc" 的 fail[最后一个字符]
                currentNode = currentNode.fail!!
            }

            // 尝试转移到下一个节点
            currentNode = currentNode.children[char] ?: root

            // 步骤3：检查是否找到敏感词（多个敏感词可能在同一位置结束）
            // 关键：需要沿着 fail 链向上检查所有匹配的敏感词
            var probeNode = currentNode
            // The fail chain visits shorter suffixes of the current match. With words "ab" and "b"
            // and text "xab", at i=2 it hits "ab" (start 1) and then "b" (start 2), giving "x**".
            while (probeNode != root) {
                if (probeNode.isEndOfWord) {
                    // 找到一个敏感词，计算其在文本中的位置
                    val wordStart = i - probeNode.wordLength + 1
                    val wordEnd = i + 1

                    // 标记为敏感词（替换为*）
                    for (pos in wordStart until wordEnd) {
                        if (pos in 0 until result.length) {
                            result[pos] = REPLACEMENT_CHAR
                        }
                    }

                    Log.d(TAG, "AC命中敏感词: '${probeNode.word}' at $wordStart")
                }
                // Every non-root node received a fail pointer during the build, so the chain ends
                // at root.
                probeNode = probeNode.fail!!
            }
        }

        return result.toString()
    }

    /**
     * 检查文本是否包含敏感词
     * 时间复杂度：O(n + m)
     */
    fun containsSensitiveWord(text: String): Boolean {
        if (!isInitialized || text.isEmpty()) {
            return false
        }

        val normalizedText = normalize(text)
        val root = this.root
        var currentNode = root

        // Same walk as filterText, but it returns on the first end-marked node instead of scanning
        // the rest of the text.
        for (char in normalizedText) {
            while (currentNode != root && !currentNode.children.containsKey(char)) {
                currentNode = currentNode.fail!!
            }

            currentNode = currentNode.children[char] ?: root

            // 检查所有沿 fail 链的节点
            var probeNode = currentNode
            while (probeNode != root) {
                if (probeNode.isEndOfWord) {
                    return true
                }
                probeNode = probeNode.fail!!
            }
        }

        return false
    }

    /**
     * 获取文本中所有敏感词的位置
     * 时间复杂度：O(n + m)
     *
     * @return List<Pair<位置, 敏感词>>
     */
    fun findSensitiveWords(text: String): List<Pair<Int, String>> {
        if (!isInitialized || text.isEmpty()) {
            return emptyList()
        }

        val normalizedText = normalize(text)
        val result = mutableListOf<Pair<Int, String>>()
        val root = this.root
        var currentNode = root

        for (i in normalizedText.indices) {
            val char = normalizedText[i]

            while (currentNode != root && !currentNode.children.containsKey(char)) {
                currentNode = currentNode.fail!!
            }

            currentNode = currentNode.children[char] ?: root

            // 检查所有沿 fail 链的敏感词
            var probeNode = currentNode
            while (probeNode != root) {
                if (probeNode.isEndOfWord) {
                    val wordStart = i - probeNode.wordLength + 1
                    // Hits are ordered by end position, and longest first within one end, because
                    // the fail chain moves to shorter suffixes.
                    result.add(Pair(wordStart, probeNode.word!!))
                    Log.d(TAG, "AC find 命中: '${probeNode.word}' at $wordStart")
                }
                probeNode = probeNode.fail!!
            }
        }

        return result
    }

    /**
     * 规范化文本：
     * - 全角转半角
     * - 大写转小写
     * 注意：不移除空格，因为敏感词可能包含空格
     */
    private fun normalize(input: String): String {
        if (input.isEmpty()) return input
        val sb = StringBuilder(input.length)
        for (ch in input) {
            val c = when (ch) {
                // 全角转半角
                in '！'..'～' -> (ch.code - 0xFEE0).toChar()
                '　' -> ' '
                else -> ch
            }
            // Lowercasing comes after width conversion, so 'Ａ' becomes 'A' and then 'a'.
            sb.append(c.lowercaseChar())
        }
        return sb.toString()
    }

    /**
     * 检测byte数组的字符编码
     * 依次尝试: UTF-8(带BOM) -> UTF-16(带BOM) -> UTF-8 -> GBK
     */
    private fun detectCharset(bytes: ByteArray): Charset {
        // 检查UTF-8 BOM (EF BB BF)
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            // BOMs are checked before content, so a file with a BOM is never passed to the
            // heuristic below.
            return Charsets.UTF_8
        }
        // 检查UTF-16 BOM (FE FF 或 FF FE)
        if (bytes.size >= 2) {
            if (bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) {
                return Charsets.UTF_16BE
            }
            if (bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) {
                return Charsets.UTF_16LE
            }
        }
        // 尝试UTF-8，如果有无效字节会产生乱码但不会崩溃
        return try {
            // Decoding through the String constructor replaces malformed input with U+FFFD instead
            // of throwing.
            val testStr = String(bytes, Charsets.UTF_8)
            // 检查是否存在替换字符（无效的UTF-8序列）
            val invalidCount = testStr.count { it == '\uFFFD' }
            // 检查非ASCII字符数量
            val nonAsciiCount = testStr.count { it.code > 127 }
            // 存在无效序列且有非ASCII字符时按GBK处理，否则为UTF-8
            if (invalidCount > 0 && nonAsciiCount > 0) Charset.forName("GBK") else Charsets.UTF_8
        } catch (e: Exception) {
            // UTF-8解码失败，使用GBK（常见中文编码）
            Charset.forName("GBK")
        }
    }

    /**
     * 获取当前加载的敏感词数量
     */
    fun getWordCount(): Int {
        return countWords(root)
    }

    /**
     * Counts end-marked nodes, so duplicate lines count once. Recursion depth equals the longest
     * word's length.
     */
    private fun countWords(node: ACNode): Int {
        var count = if (node.isEndOfWord) 1 else 0
        for (child in node.children.values) {
            count += countWords(child)
        }
        return count
    }

    /**
     * 重置过滤器（清空所有敏感词）
     */
    fun reset() {
        // Only the published root is replaced; with isInitialized false, queries pass text through
        // until the next load.
        root = ACNode()
        isInitialized = false
    }
}
