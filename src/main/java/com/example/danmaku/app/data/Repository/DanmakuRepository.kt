/*
 * Matches OCR text to a game and to an anchor, and serves the bullet comments tied to that anchor.
 * Anchor lines from raw resources are tokenized once into BM25 indexes, one per game plus one over
 * all games, and cached in fields for the repository's lifetime. findMatchingGameName and
 * findMatchingAnchor rank anchors with these indexes. getDanmakuAt merges the bundled lines with
 * the newest file that updateLocalDanmakuFiles keeps per game, so server bullets appear only after
 * a download has run. Every DanmakuItem is built by createDanmakuItem, which stamps an id from one
 * shared counter and the current style settings.
 */
package com.example.danmaku.app.data.Repository

import android.content.Context
import android.util.Log
import com.elnonor.util.stemmer.snowball.ChinaStemmer
import com.elnonor.util.stopwords.StopWords
import com.elnonor.util.tokenizer.ChineseTokenizer
import com.example.danmaku.app.data.api.DanmakuApi
import com.example.danmaku.app.data.model.DanmakuItem
import com.example.danmaku.app.data.model.MatchingAnchor
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.service.DanmakuService
import com.example.danmaku.app.ui.danmaku.FileModifiedComparator
import com.example.danmaku.app.utils.DanmakuStyleManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.ln

/**
 * 弹幕数据仓库
 *
 * 数据文件（每行一条，空行和 # 开头的行忽略）：
 * - R.raw.anchor_<游戏>：`锚点ID<TAB>锚点文本`（游戏画面上会出现的文字）
 * - R.raw.danmaku_<游戏>：`锚点ID<TAB>弹幕内容`
 * - R.raw.danmaku_hint：一行一条提示弹幕
 * 服务器上的弹幕（/bullet/get_bullets）以与 danmaku_<游戏> 相同的格式存到 filesDir/danmaku/ 下。
 *
 * 锚点匹配用 BM25：OCR 文本分词（jieba）、去停用词、词干化后作为查询，锚点文本作为文档。
 */
class DanmakuRepository private constructor(
    private val danmakuApi: DanmakuApi,
    private val context: Context
) {
    private val TAG = "DanmakuRepository"

    private val tokenizer = ChineseTokenizer()
    private val stemmer = ChinaStemmer()
    /**
     * Seeded with the creation time and incremented for each item, so ids from this instance never
     * repeat and all start above that time.
     */
    private val nextId = AtomicLong(System.currentTimeMillis())

    // 每个游戏的锚点索引，以及所有游戏锚点合在一起的索引（用于识别游戏）
    private val gameIndexes = ConcurrentHashMap<String, Bm25Index>()
    /**
     * Built lazily on the first game lookup. Concurrent first calls may each build one, and the
     * last write is kept.
     */
    @Volatile
    private var allGamesIndex: Bm25Index? = null

    /**
     * Recomputed on each access. Writers call mkdirs first, and readers treat a missing directory
     * as having no files.
     */
    private val localDir: File
        get() = File(context.filesDir, LOCAL_DIR)

    /**
     * 从服务器拉取各游戏的弹幕，写入本地文件（每个游戏只保留最新的一份）
     */
    suspend fun updateLocalDanmakuFiles(): Result<String> = withContext(Dispatchers.IO) {
        // Any exception, such as a JSON parse failure or a write error, ends the loop and yields
        // Result.Error. Files already written for earlier games stay on disk.
        try {
            var count = 0
            for (game in games()) {
                val text = danmakuApi.fetchDanmakuFileFromServer(game)
                // The API signals failure with this exact text rather than throwing, and one
                // failing game aborts the whole update.
                if (text == "Error getting danmaku file") {
                    return@withContext Result.Error(IOException("Error getting danmaku file: $game"))
                }
                val lines = mutableListOf<String>()
                val bullets = JSONArray(text)
                for (i in 0 until bullets.length()) {
                    val bullet = bullets.getJSONObject(i)
                    // Entries for other games are skipped, so each file holds only its own game's
                    // bullets.
                    if (bullet.optString("game_name") != game) continue
                    // 换行和制表符会破坏行格式，统一换成空格
                    val message = bullet.optString("message").replace(WHITESPACE, " ").trim()
                    if (message.isEmpty()) continue
                    // The line format matches danmaku_<game>. For example, anchor 12 with the
                    // message "a", a newline, then "b" becomes 12, a tab, then "a b".
                    lines.add(bullet.optString("anchor").trim() + "\t" + message)
                }
                // When nothing is usable, the game's previous file is kept rather than replaced.
                if (lines.isEmpty()) continue
                localDir.mkdirs()
                // The millisecond timestamp in the name also breaks ties when modification times
                // match.
                File(localDir, "${game}_${System.currentTimeMillis()}.txt").writeText(lines.joinToString("\n"))
                // 旧的文件按修改时间排序后删除，只留最新的
                localFilesOf(game).dropLast(1).forEach { it.delete() }
                count += lines.size
            }
            Log.d(TAG, "本地弹幕文件已更新，共 $count 条")
            // The success value is the total number of lines written across all games, as a
            // string.
            Result.Success("$count")
        } catch (e: Exception) {
            Log.e(TAG, "更新本地弹幕文件失败", e)
            Result.Error(e)
        }
    }

    /**
     * Builds an item with an empty game and anchor, without contacting the server.
     */
    fun newTemporaryDanmaku(text: String, username: String, avatarUrl: String): DanmakuItem {
        return createDanmakuItem("", "", text, username, avatarUrl)
    }

    /**
     * The server call gets a freshly built item with a new id, the current style settings and an
     * empty username and avatar. Its Result is returned unchanged.
     */
    suspend fun uploadDanmaku(text: String, gameName: String, anchor: String): Result<String> {
        val item = createDanmakuItem(gameName, anchor, text, "", "")
        val result = danmakuApi.uploadDanmaku(item)
        Log.d(TAG, "上传弹幕: game=$gameName, anchor=$anchor, result=$result")
        return result
    }

    /**
     * 在所有游戏的锚点里找与 OCR 文本最相关的一条，返回它所属的游戏；都不相关时返回 none
     */
    suspend fun findMatchingGameName(ocrText: String): DanmakuService.GameName = withContext(Dispatchers.IO) {
        // The all-games index covers every game from games(), and each Anchor carries its own game
        // name for the result.
        val index = allGamesIndex ?: Bm25Index(games().flatMap { loadAnchors(it) }).also { allGamesIndex = it }
        val best = index.bestMatch(tokenize(ocrText))
        if (best == null) {
            Log.d(TAG, "未匹配到游戏")
            return@withContext DanmakuService.GameName.none
        }
        Log.d(TAG, "匹配到游戏: ${best.first.game}, 锚点=${best.first.text}, 得分=${best.second}")
        // valueOf turns the stored game string back into the enum constant it came from in
        // games().
        DanmakuService.GameName.valueOf(best.first.game)
    }

    /**
     * 在指定游戏的锚点里找与文本最相关的一条；都不相关时 anchorId 为 "-1"
     */
    suspend fun findMatchingAnchor(gameName: String, text: String): MatchingAnchor = withContext(Dispatchers.IO) {
        // Each game's index is built on first use and cached. A game without an anchor resource
        // gets an empty index, which never matches.
        val index = gameIndexes.getOrPut(gameName) { Bm25Index(loadAnchors(gameName)) }
        val best = index.bestMatch(tokenize(text))
            ?: return@withContext MatchingAnchor("-1", 0.0, null)
        MatchingAnchor(best.first.id, best.second, best.first.text)
    }

    /**
     * 取某游戏某锚点下的弹幕（内置的在前，服务器下载的在后），最多 max 条
     */
    suspend fun getDanmakuAt(gameName: String, anchorId: String, max: Int): List<DanmakuItem> = withContext(Dispatchers.IO) {
        // Only the newest downloaded file is read, matching the single file the update keeps. take
        // applies after the anchor filter, so max counts matching lines and must not be negative.
        val localLines = localFilesOf(gameName).lastOrNull()?.readLines() ?: emptyList()
        (readRawLines("danmaku_$gameName") + localLines)
            .mapNotNull { splitLine(it) }
            .filter { it.first == anchorId }
            .take(max)
            .map { createDanmakuItem(gameName, anchorId, it.second, "", "") }
    }

    /**
     * Each non-empty, non-comment line of danmaku_hint becomes one item with no game or anchor. A
     * missing resource gives an empty list.
     */
    suspend fun getHintDanmaku(): List<DanmakuItem> = withContext(Dispatchers.IO) {
        readRawLines("danmaku_hint").map { createDanmakuItem("", "", it, "", "") }
    }

    private fun createDanmakuItem(
        gameName: String,
        anchor: String,
        message: String,
        username: String,
        avatarUrl: String
    ): DanmakuItem {
        // 取颜色时会先载入保存的样式，其余样式随后读取
        val color = DanmakuStyleManager.getRandomTextColor()
        return DanmakuItem(
            game_name = gameName,
            anchor = anchor,
            create_time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
            id = nextId.incrementAndGet(),
            like_count = 0,
            message = message,
            username = username,
            avatarUrl = avatarUrl,
            speed = DanmakuStyleManager.getSpeed(),
            textSize = DanmakuStyleManager.getFontSize(),
            color = color,
            alpha = DanmakuStyleManager.getAlpha(),
            isBold = DanmakuStyleManager.isBold(),
            fontFamily = DanmakuStyleManager.getFontFamily()
        )
    }

    /** 有锚点数据的游戏 */
    private fun games(): List<String> {
        // A game counts only if its anchor_<game> raw resource exists. Lookup is by name at run
        // time, so renaming a resource drops that game from every index.
        return DanmakuService.GameName.values()
            .map { it.toString() }
            .filter { rawId("anchor_$it") != 0 }
    }

    /**
     * Each anchor's text goes through the same tokenize pipeline as the queries, once, when the
     * index is built.
     */
    private fun loadAnchors(gameName: String): List<Anchor> {
        return readRawLines("anchor_$gameName")
            .mapNotNull { splitLine(it) }
            .map { Anchor(gameName, it.first, it.second, tokenize(it.second)) }
    }

    private fun localFilesOf(gameName: String): List<File> {
        // listFiles returns null when the directory is missing, which yields an empty list. The
        // result runs from oldest to newest.
        val files = localDir.listFiles { file -> file.name.startsWith("${gameName}_") } ?: return emptyList()
        // 修改时间相同（文件系统精度为秒）时按文件名里的时间戳排序
        return files.sortedWith(FileModifiedComparator<File>().thenBy { it.name })
    }

    /**
     * getIdentifier returns 0 when no resource has that name.
     */
    private fun rawId(name: String): Int = context.resources.getIdentifier(name, "raw", context.packageName)

    private fun readRawLines(name: String): List<String> {
        val id = rawId(name)
        if (id == 0) return emptyList()
        // Lines are trimmed before the blank and # checks, so indented comment lines are also
        // dropped.
        return context.resources.openRawResource(id).bufferedReader().use { reader ->
            reader.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        }
    }

    /**
     * limit = 2 keeps later tabs inside the text, so "7", a tab, "nice", a tab, "play" gives id 7
     * and text "nice", a tab, "play". Lines without a tab, or with blank text, give null.
     */
    private fun splitLine(line: String): Pair<String, String>? {
        val parts = line.split('\t', limit = 2)
        if (parts.size < 2 || parts[1].isBlank()) return null
        return parts[0].trim() to parts[1].trim()
    }

    /**
     * 分词、去掉标点和停用词、词干化；分词器和词干器不能并发使用
     */
    @Synchronized
    private fun tokenize(text: String): List<String> {
        // Lowercasing first makes Latin words match regardless of case. The letter-or-digit check
        // removes tokens made only of punctuation or spaces.
        return tokenizer.tokenize(text.lowercase())
            .map { it.trim() }
            .filter { token -> token.any { it.isLetterOrDigit() } && token !in StopWords.CHINESE }
            .map { stemmer.stem(it) }
    }

    private class Anchor(val game: String, val id: String, val text: String, val tokens: List<String>)

    /**
     * Okapi BM25：锚点为文档，查询词逐个累加得分
     */
    private class Bm25Index(private val anchors: List<Anchor>) {
        /**
         * One term-count map per anchor, aligned by index with anchors.
         */
        private val termFrequencies = anchors.map { anchor -> anchor.tokens.groupingBy { it }.eachCount() }
        /**
         * Counts the anchors that contain each term, not the occurrences. toSet keeps a repeated
         * term from counting twice in one anchor.
         */
        private val documentFrequencies = anchors.flatMap { it.tokens.toSet() }.groupingBy { it }.eachCount()
        /**
         * Zero when there are no anchors or none has tokens. In both cases no term frequency
         * exists, so score never divides by it.
         */
        private val averageLength = if (anchors.isEmpty()) 0.0 else anchors.sumOf { it.tokens.size }.toDouble() / anchors.size

        /** 得分最高的锚点及得分；没有任何共同词时返回 null */
        fun bestMatch(query: List<String>): Pair<Anchor, Double>? {
            // Duplicate query words collapse, so a word repeated in the OCR text adds only once.
            // Ties go to the earliest anchor, because maxByOrNull keeps the first maximum.
            val terms = query.toSet()
            return anchors.indices
                .map { anchors[it] to score(it, terms) }
                .filter { it.second > 0.0 }
                .maxByOrNull { it.second }
        }

        /**
         * Sums the contribution of each query term present in the anchor. An anchor sharing no
         * term scores 0 and is filtered out by bestMatch.
         */
        private fun score(index: Int, terms: Set<String>): Double {
            val frequencies = termFrequencies[index]
            val length = anchors[index].tokens.size
            var score = 0.0
            for (term in terms) {
                val frequency = frequencies[term] ?: continue
                val documentFrequency = documentFrequencies.getValue(term)
                // Document frequency never exceeds the anchor count, so ln's argument stays above
                // 1 and idf is positive. With 10 anchors and a document frequency of 1, idf = ln(1
                // + 9.5 / 1.5) ≈ 1.99.
                val idf = ln(1 + (anchors.size - documentFrequency + 0.5) / (documentFrequency + 0.5))
                // K1 limits the gain from repeated terms, and B scales by anchor length against
                // the average. With frequency 1 and an average-length anchor the fraction is 2.2 /
                // 2.2 = 1, so the term adds exactly its idf.
                score += idf * frequency * (K1 + 1) / (frequency + K1 * (1 - B + B * length / averageLength))
            }
            return score
        }
    }

    companion object {
        private const val LOCAL_DIR = "danmaku"
        private const val K1 = 1.2
        private const val B = 0.75
        /**
         * Collapses any run of whitespace, including tabs and newlines, into one space in
         * downloaded messages.
         */
        private val WHITESPACE = Regex("\\s+")

        @Volatile
        private var INSTANCE: DanmakuRepository? = null

        /**
         * Later calls return the first instance and ignore their arguments. The application
         * context is kept so that no activity is held.
         */
        fun getInstance(danmakuApi: DanmakuApi, context: Context): DanmakuRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: DanmakuRepository(danmakuApi, context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
}
