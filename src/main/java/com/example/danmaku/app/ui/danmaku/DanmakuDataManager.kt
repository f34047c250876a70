/*
 * Turns what is on screen into danmaku items and manages the screenshots and game state around
 * that. Each round takes a capture from `screenShotRepository`, usually enhances it, and reads it
 * with OCR or `qwenVisionRepository`. It then builds a prompt limited to the enabled character
 * names and streams the AI reply through `DanmakuService`, turning each parsed line into a
 * temporary `DanmakuItem` as it arrives. Besides this path, the class detects the current game by
 * repeated OCR matches, keeps a quick-click cache of danmaku for matched anchors, and saves
 * captures to disk, keeping the ten newest. `currentGameName` is shared by almost every path: it
 * feeds image enhancement, file names, anchor lookup and uploads.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.os.SystemClock
import android.util.Log
import com.example.danmaku.app.data.Repository.AiToolsRepository
import com.example.danmaku.app.data.Repository.DanmakuRepository
import com.example.danmaku.app.data.Repository.OcrRepository
import com.example.danmaku.app.data.Repository.ScreenShotRepository
import com.example.danmaku.app.data.Repository.UserInfoRepository
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.api.DanmakuApiImpl
import com.example.danmaku.app.data.api.OcrApiImpl
import com.example.danmaku.app.data.api.ScreenShotApiImpl
import com.example.danmaku.app.data.model.DanmakuItem
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.service.DanmakuService
import com.example.danmaku.app.utils.RolePromptManager
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The service doubles as the Android `Context` for files and role settings, the projection feeds
 * screen capture, and the scope is used only by `init` to fetch the user's quota.
 */
class DanmakuDataManager(
    private val danmakuService: DanmakuService,
    private val mediaProjection: android.media.projection.MediaProjection,
    private val coroutineScope: CoroutineScope
) {
    // Repositories
    val screenShotRepository: ScreenShotRepository = ScreenShotRepository.getInstance(
        ScreenShotApiImpl(mediaProjection)
    )

    /**
     * Taken from a shared instance, so every manager reads images through the same OCR repository.
     */
    val ocrRepository: OcrRepository = OcrRepository.getInstance(
        OcrApiImpl.getInstance()
    )
    
    private var aiToolsRepository: AiToolsRepository = AiToolsRepository.getInstance()

    /**
     * Built with the current service so that temporary danmaku and hint lookups can reach it.
     */
    private var danmakuRepository: DanmakuRepository = DanmakuRepository.getInstance(
        DanmakuApiImpl.getInstance(),
        danmakuService
    )

    /**
     * Assigned inside the `init` try block; the launched quota fetch reads it only after that
     * assignment has succeeded.
     */
    private lateinit var userInfoRepository: UserInfoRepository
    private var siliconFlowApi: com.example.danmaku.app.data.api.SiliconFlowApi = com.example.danmaku.app.data.api.SiliconFlowApiImpl.getInstance()
    
    // Qwen Vision Repository for image recognition using qwen3-vl-flash
    private val qwenVisionRepository = com.example.danmaku.app.data.Repository.QwenVisionRepository()

    // State variables
    var lastAnchor: Int = 0
    /**
     * Holds the trimmed full streamed reply of the last successful `getDanmakuList` round, and
     * each new round overwrites it.
     */
    private var lastTextResult = ""
    /**
     * Starts at 0 and changes only when the quota fetch in `init` finishes on the main thread; it
     * stays 0 if no user is logged in.
     */
    var userCota: Int = 0
    var screenOrientation: Int = 0
    private var isQuickClickMode = false
    private var quickClickLastTime = 0L
    /**
     * Anchor ids in the order they were first matched; `onQuickClickStory` checks for duplicates
     * before adding, so each id appears once.
     */
    private val quickClickBuffer: MutableList<String> = mutableListOf()  // 当前预缓存锚点的队列
    /**
     * Prefetched items for all buffered anchors, appended per anchor and consumed from the front
     * by `consumeQuickClickDanmaku`.
     */
    private val quickClickDanmakuQueue: MutableList<DanmakuItem> = ArrayList()
    /**
     * Two clicks closer than this enter quick-click mode; `isInQuickClickMode` leaves the mode
     * after twice this value, 4000 ms, without a click.
     */
    private val QUICK_CLICK_THRESHOLD = 2000L // 快速点击阈值（毫秒）
    /**
     * Upper bound passed to `getDanmakuAt` for each newly matched anchor.
     */
    private val QUICK_CLICK_DANMAKU_LIMIT = 50

    // Game related variables
    var currentGameName: DanmakuService.GameName = DanmakuService.GameName.none
    /**
     * Candidate game during detection; it is kept apart from `currentGameName`, which changes only
     * when `matchSuccessCount` goes above 1.
     */
    var currentGameNameDetection: DanmakuService.GameName = DanmakuService.GameName.none
    /**
     * Read here only by `uploadUserDanmaku`, which sends it with the game name.
     */
    var currentGameAnchor: String = ""
    /**
     * Set to true after any successful initialize; nothing in this class sets it back to false.
     */
    var isScreenshotInitialized = false
    internal val TAG = "DanmakuDataManager"

    var userId: String = ""

    /**
     * Capture setup and user setup have separate try blocks, so a failure in one is logged and the
     * other still runs.
     */
    init {
        // 初始化截图权限
        try {
            screenShotRepository.initialize(danmakuService, mediaProjection)
            isScreenshotInitialized = true
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing screen capture: ${e.message}")
        }
        try {
            userInfoRepository = UserInfoRepositorySingleton.getInstance(danmakuService)

            // 在IO线程中获取当前用户的额度，然后切回主线程更新
            coroutineScope.launch(Dispatchers.IO) {
                // Reads a snapshot of the current user; if nobody is logged in at this moment,
                // this instance never fetches the quota.
                val user = userInfoRepository.currentUser.value
                if (user == null) {
                    Log.e(TAG, "No logged in user found while fetching user cota.")
                    return@launch
                }
                val cotaValue = userInfoRepository.getUserCota(user.userId)
                // The quota is read on the IO dispatcher, but the field is written on Main.
                withContext(Dispatchers.Main) {
                    userCota = cotaValue
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing user info: ${e.message}")
        }
    }

    /**
     * 当MediaProjection更新时，重新初始化ScreenShotRepository
     */
    fun updateMediaProjection(newProjection: android.media.projection.MediaProjection) {
        try {
            // If this throws, the error is logged and `isScreenshotInitialized` keeps whatever
            // value it had before.
            screenShotRepository.initialize(danmakuService, newProjection)
            isScreenshotInitialized = true
            Log.d(TAG, "Screen capture re-initialized with new MediaProjection")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to re-initialize screen capture: ${e.message}")
        }
    }

    suspend fun updateLocalDanmakuFiles() {
        // The outcome is only logged; callers cannot tell success from failure.
        val result = danmakuRepository.updateLocalDanmakuFiles()
        when (result) {
            is Result.Success -> Log.d(TAG, "updateLocalDanmakuFiles: success")
            is Result.Error -> Log.e(TAG, "updateLocalDanmakuFiles: failed")
        }
    }

    /**
     * 截图后交给Qwen VL识图，再把识图结果交给AI以流式方式生成多角色弹幕
     * 返回逐条弹幕列表，供DanmakuService进行动画渐进式展示
     * @param onDanmakuItem 每条弹幕生成后的回调，用于动画展示
     */
    suspend fun getDanmakuList(
        isAutoDanmaku: Boolean, 
        isAutoTranslate: Boolean,
        onDanmakuItem: ((DanmakuItem) -> Unit)? = null
    ): List<DanmakuItem> {
        // This timestamp also serves as the round id in every log line of the round.
        val roundStartTime = SystemClock.uptimeMillis()
        // Equal to `roundStartTime`; used for the capture cost and the total round cost.
        val stepStartTime = SystemClock.uptimeMillis()
        Log.d(TAG, "弹幕流程开始 round=$roundStartTime")
        
        // Shared by the main path and the fallback, so if the stream fails partway, items already
        // emitted stay and fallback items are appended after them.
        val accMsg = mutableListOf<DanmakuItem>()
        
        try {
            // 1. 截图
            Log.d(TAG, "round=$roundStartTime 截图开始")
            // Any exception from here to the end of the try block sends the round to the text-only
            // fallback below.
            val bitmap = screenShotRepository.performScreenShotOnce()
            
            // 图像增强
            val enhancedBitmap = screenShotRepository.enhanceScreenshot(bitmap, currentGameName.toString())
            Log.d(TAG, "round=$roundStartTime 截图完成 cost=${SystemClock.uptimeMillis() - stepStartTime}ms")
            // The saved path is only logged; a failed save returns null and the round goes on.
            val imagePath = saveBitmapToFile(danmakuService, enhancedBitmap, "_qwen")
            Log.d(TAG, "已保存截图到: $imagePath")

            // OCR识别已关闭
            Log.i(TAG, "round=$roundStartTime OCR已关闭，跳过OCR识别")

            // 2. 获取最新角色设定 - 限制最多3个角色
            val enabledCharacters = com.example.danmaku.app.utils.RolePromptManager.getEnabledCharactersList(danmakuService)
            // Only the first three enabled characters go into the restriction; with five enabled,
            // three are named, yet the log below still lists all five.
            var characterList = enabledCharacters
                .let { characters ->
                    if (characters.size > 3) {
                        characters.take(3)
                    } else {
                        characters
                    }
                }
            if (enabledCharacters.isNotEmpty()) {
                Log.d(TAG, "✅ 已启用角色数: ${enabledCharacters.size}, 角色列表: ${enabledCharacters.joinToString(", ")}")
            } else {
                Log.w(TAG, "⚠️ 警告：已启用的角色列表为空，弹幕可能无法正常生成")
            }
            
            // Empty when no character is enabled, and then `fullPrompt` starts with a bare
            // newline.
            val characterRestriction = if (characterList.isNotEmpty()) {
                "仅允许使用以下角色名进行发言：${characterList.joinToString("、")}。严禁创造新角色名。"
            } else ""
            val qwenStartTime = SystemClock.uptimeMillis()
            Log.i(TAG, "round=$roundStartTime 发送图片给 Qwen VL (qwen3-vl-flash) 进行识别...")

            // The enhanced image goes to the vision model, and its text takes the place of OCR
            // output for the rest of the round.
            val qwenText = qwenVisionRepository.getCompletionWithImage("请识别图片中的内容，用简洁的文字描述图片内容。",enhancedBitmap)
            Log.i(TAG, "round=$roundStartTime Qwen 识图完成 cost=${SystemClock.uptimeMillis() - qwenStartTime}ms")
            Log.i(TAG, "round=$roundStartTime Qwen 识图结果: $qwenText")
            // 3. 构建完整的AI提示词 - 包含角色限制、拒绝规则、中文要求
            val truncatedText = qwenText.trim().let {
                // Trimming first makes whitespace-only output count as empty; an 80-character
                // description becomes its first 50 characters plus three dots, 53 in all.
                if (it.length > 50) it.take(50) + "..." else it
            }
            
            // 使用中央拒绝规则
            val refusalRule = com.example.danmaku.app.data.api.SiliconFlowApi.REFUSAL_RULE
            
            // The two prompt variants differ only in their opening, which says whether the image
            // description is present or empty.
            val promptPart2 = if (truncatedText.isNotEmpty()) {
                "图片识别结果：\n${truncatedText}\n\n回复内容必须使用中文，不要使用日文或其他语言。\n\n${refusalRule}\n\n请用弹幕风格回复（严格按【角色名｜性格标签】：内容）："
            } else {
                "图片识别结果为空。\n\n回复内容必须使用中文，不要使用日文或其他语言。\n\n${refusalRule}\n\n请用弹幕风格回复（严格按【角色名｜性格标签】：内容）："
            }
            val fullPrompt = "$characterRestriction\n$promptPart2"
            
            // Passed to the stream call as a separate argument, with a fixed placeholder text when
            // no restriction applies.
            val characters = characterRestriction.ifEmpty { "无特定角色限制" }
            // Labelled image text passed next to the prompt; it mirrors the opening of
            // `promptPart2`.
            val ocrResult = if (truncatedText.isEmpty()) "图片识别结果为空。" else "图片识别结果：\n$truncatedText"
            

            Log.i(TAG, "round=$roundStartTime 发送给AI（硅基API或本地模型）流式...")
            Log.d(TAG, "round=$roundStartTime 提示词长度=${fullPrompt.length}")
            Log.d(TAG, "round=$roundStartTime 提示词内容: $fullPrompt")
            // The stream call fills this with the whole generated text, while lines also reach the
            // callback one by one.
            val accResponse = StringBuilder()
            val streamStartTime = SystemClock.uptimeMillis()

            // 使用行解析流式模式，每生成一行弹幕就立即调用回调进行动画展示
            danmakuService.streamAiResponseForPromptWithLineParsing(
                fullPrompt,
                characters,
                ocrResult,
                "OCR结果",
                2,
                accResponse  // 用于接收完整的累积文本
            ) { danmakuText ->
                // 每生成一行弹幕，立即显示动画
                val characterName = extractCharacterName(danmakuText)
                
                // 从角色配置中获取角色头像URL
                val avatarUrl = RolePromptManager.getCharacterAvatarUrl(danmakuService, characterName)
                
                // Runs once for each parsed line; the item goes into the list and to
                // `onDanmakuItem` right away, so it shows before the stream ends.
                val danmaku = danmakuRepository.newTemporaryDanmaku(
                    danmakuText,
                    characterName,
                    avatarUrl
                )
                accMsg.add(danmaku)
                
                // 立即通过回调在UI上显示这条弹幕动画
                onDanmakuItem?.invoke(danmaku)
                Log.i(TAG, "round=$roundStartTime 流式弹幕 ${accMsg.size}: [$characterName] $danmakuText")
            }
            // Read only after the stream call returns, so it holds the complete reply.
            lastTextResult = accResponse.toString().trim()
            val streamCost = SystemClock.uptimeMillis() - streamStartTime
            Log.i(TAG, "round=$roundStartTime 流式完成 cost=${streamCost}ms")

            // 如果没有生成任何弹幕，使用完全回复
            if (accMsg.isEmpty() && accResponse.isNotEmpty()) {
                // Used when no line was parsed but text arrived: the whole reply becomes one item
                // with empty name and avatar, not the "user" default of `newTemporaryDanmaku`.
                Log.i(TAG, "💬 使用最终结果作为弹幕: $accResponse")
                val danmaku = danmakuRepository.newTemporaryDanmaku(accResponse.toString(), "", "")
                accMsg.add(danmaku)
                // 通过回调显示
                onDanmakuItem?.invoke(danmaku)
            }
            Log.i(TAG, "round=$roundStartTime 共生成 ${accMsg.size} 条弹幕，总耗时=${SystemClock.uptimeMillis() - stepStartTime}ms")
            return accMsg
        } catch (e: Exception) {
            // Reached on any failure in capture, vision or streaming; the fallback below uses no
            // image information at all.
            Log.e(TAG, "识别过程失败", e)
            // Exception保护：即使出错也尝试一次文本对话回复
            try {
                // A blank result or the literal "[]" counts as having no style samples.
                val characterRolePrompt = RolePromptManager.getStyleSamples(danmakuService)
                // Unlike the main path, the fallback names every enabled character, not just the
                // first three.
                var characterList = RolePromptManager.getEnabledCharactersList(danmakuService)

                // 构建角色限制提示词
                val characterRestriction = if (characterList.isNotEmpty()) {
                    "仅允许使用以下角色名进行发言：${characterList.joinToString("、")}。严禁创造新角色名。"
                } else ""

                val refusalRule = com.example.danmaku.app.data.api.SiliconFlowApi.REFUSAL_RULE
                // Built only from style samples, the character restriction and fixed rules; the
                // stream call gets just this prompt.
                val fullPrompt = if (characterRolePrompt.isNotBlank() && characterRolePrompt != "[]") {
                    "角色风格样例（仅作参考）：\n${characterRolePrompt}\n\n${characterRestriction}\n回复内容必须使用中文，不要使用日文或其他语言。\n${refusalRule}\n请用弹幕风格回复当前屏幕内容（严格按【角色名｜性格标签】：内容）："
                } else {
                    "${characterRestriction}\n回复内容必须使用中文，不要使用日文或其他语言。\n${refusalRule}\n请用弹幕风格回复当前屏幕内容（严格按【角色名｜性格标签】：内容）："
                }
                
                // 流式模式处理备用文本对话，每生成一行弹幕就立即显示
                danmakuService.streamAiResponseForPromptWithLineParsing(
                    fullPrompt
                ) { danmakuText ->
                    val characterName = extractCharacterName(danmakuText)
                    
                    // 从角色配置中获取角色头像URL
                    val avatarUrl = RolePromptManager.getCharacterAvatarUrl(danmakuService, characterName)
                    
                    // Same per-line handling as the main stream, but without the per-item log
                    // line.
                    val danmaku = danmakuRepository.newTemporaryDanmaku(
                        danmakuText,
                        characterName,
                        avatarUrl
                    )
                    accMsg.add(danmaku)
                    
                    // 立即通过回调显示
                    onDanmakuItem?.invoke(danmaku)
                }
            } catch (textDialogueException: Exception) {
                // Errors are swallowed here; the caller gets whatever `accMsg` already holds,
                // which may be empty.
                Log.e(TAG, "备用文本对话也失败", textDialogueException)
                // 即使所有尝试都失败，也返回已生成的弹幕列表
            }
        }

        // Reached only through the exception path, since the success path returns inside the try.
        return accMsg
    }
    
    /**
     * 解析AI返回的多角色回复
     * 格式：【角色名｜性格标签】：回复内容
     * 每行一个角色的回复
     */
    internal fun parseCharacterReplies(aiResponse: String): List<String> {
        // Sorts each line into one of three tiers: strict tagged format, loose bracket format, or
        // plain text longer than five characters.
        val replies = mutableListOf<String>()
        
        try {
            // 正则表达式匹配 【角色名｜性格标签】：回复内容
            val pattern = Regex("【([^｜]+)｜([^】]+)】[：:]\\s*(.+)")
            
            // 按行分割响应
            val lines = aiResponse.split("\n")
            
            // 获取当前启用的角色列表用于验证
            val enabledCharacters = RolePromptManager.getEnabledCharactersList(danmakuService)
            
            // Lines are handled one at a time, and empty lines are skipped.
            for (line in lines) {
                val trimmedLine = line.trim()
                if (trimmedLine.isEmpty()) continue
                
                // 尝试匹配角色回复格式
                val match = pattern.find(trimmedLine)
                // Strict format: name without "｜", label without "】", then a full- or half-width
                // colon. For example "【A｜calm】: hi" is rebuilt as "【A｜calm】：hi", with the
                // full-width colon.
                if (match != null) {
                    val characterName = match.groupValues[1].trim()
                    val personalityLabel = match.groupValues[2].trim()
                    val content = match.groupValues[3].trim()
                    
                    // 验证角色是否已启用
                    if (enabledCharacters.isNotEmpty() && !enabledCharacters.contains(characterName)) {
                        // An empty enabled list turns this check off, and then every name is
                        // accepted.
                        continue  // 跳过未启用的角色
                    }
                    
                    // 格式化为标准弹幕格式
                    val formattedReply = "【$characterName｜$personalityLabel】：$content"
                    replies.add(formattedReply)
                    Log.d(TAG, "解析到角色回复: $formattedReply")
                } else if (trimmedLine.contains("【") && trimmedLine.contains("】")) {
                    // 尝试更宽松的匹配 - 以第一个】为界拆分标签和内容
                    val bracketEnd = trimmedLine.indexOf("】")
                    // Loose match for tagged lines outside the strict format, which are not
                    // checked against enabled characters. The first "】" must not be the first or
                    // last character; "【A】：hi" becomes "【A】hi". Only a full-width colon is
                    // removed.
                    if (bracketEnd > 0 && bracketEnd < trimmedLine.length - 1) {
                        val beforeBracket = trimmedLine.substring(0, bracketEnd + 1)
                        val afterBracket = trimmedLine.substring(bracketEnd + 1).removePrefix("：").trim()
                        if (afterBracket.isNotEmpty()) {
                            val reply = "$beforeBracket$afterBracket"
                            replies.add(reply)
                            Log.d(TAG, "简单解析到角色回复: $reply")
                        }
                    }
                } else if (trimmedLine.length > 5) {
                    // 如果行足够长，即使没有角色标记也作为弹幕内容
                    replies.add(trimmedLine)
                    // Untagged lines are kept as they are only when longer than five characters,
                    // so a short line such as "ok" is dropped.
                    Log.d(TAG, "添加普通回复: $trimmedLine")
                }
            }
            
            Log.i(TAG, "成功解析出 ${replies.size} 条角色回复")
            
        } catch (e: Exception) {
            // The whole text becomes the single reply only if nothing had been parsed yet;
            // otherwise the partial list is returned.
            Log.e(TAG, "解析角色回复失败", e)
            // 如果解析失败，返回整个文本作为一条弹幕
            if (replies.isEmpty() && aiResponse.isNotEmpty()) {
                replies.add(aiResponse)
            }
        }
        
        return replies
    }
    
    /**
     * 从回复文本中提取角色名
     * 支持多种格式识别
     */
    internal fun extractCharacterName(reply: String): String {
        // Tries two patterns in order and returns an empty string when neither gives a name.
        try {
            // 优先尝试匹配格式：【角色名｜标签】
            val bracketPattern = Regex("【([^｜]+)｜[^】]+】")
            // Finds the first tagged block anywhere in the reply and returns its name without
            // checking the enabled list.
            val bracketMatch = bracketPattern.find(reply)
            if (bracketMatch != null) {
                val characterName = bracketMatch.groupValues[1].trim()
                Log.d(TAG, "提取到角色名: $characterName 来自回复: $reply")
                return characterName
            }
            
            // 尝试匹配格式：角色名：内容（简单冒号分隔）
            val simplePattern = Regex("^([^：:\\s]{1,10})[：:]\\s*")
            // Matches 1 to 10 characters without colon or whitespace at the start, then a colon.
            // "Alice: hi" gives "Alice", but "Big Cat: hi" fails because of the space.
            val simpleMatch = simplePattern.find(reply.trim())
            if (simpleMatch != null) {
                val characterName = simpleMatch.groupValues[1].trim()
                // 验证这个名字在启用的角色列表中
                val enabledCharacters = RolePromptManager.getEnabledCharactersList(danmakuService)
                // The simple form is accepted only if that name is enabled, or if no character is
                // enabled at all.
                if (enabledCharacters.isEmpty() || enabledCharacters.contains(characterName)) {
                    Log.d(TAG, "提取到角色名(简化): $characterName 来自回复: $reply")
                    return characterName
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "提取角色名失败", e)
        }

        // An empty name still reaches the avatar lookup and the temporary danmaku in the stream
        // callbacks.
        return "" // 默认返回空字符串
    }

    fun saveBitmapToFile(context: Context, bitmap: Bitmap, suffix: String = ""): String? {
        // 使用应用专属的Pictures目录，无需动态权限
        val directory = try {
            // The cache-directory fallback below is used only if building this app-specific
            // external directory throws.
            File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Danmaku")
            .also { 
                if (!it.exists()) {
                    it.mkdirs()
                }
            }.also {
                Log.d("DanmakuDataManager", "截图保存位置: ${it.absolutePath}")
            }
        } catch (e: Exception) {
            Log.w("DanmakuDataManager", "外部存储不可用，使用内部缓存: ${e.message}")
            File(context.cacheDir, "screenshots").also {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }
        }
        // 文件名（可包含时间戳）
        val timeStamp = System.currentTimeMillis()
        // The file name holds the game name, the millisecond time and the suffix, so captures from
        // different paths can be told apart.
        val fileName = "screenshot_${currentGameName}_$timeStamp${suffix}.png"
        val file = File(directory, fileName)
        // 写入文件
        try {
            // PNG is lossless, so the quality value 100 has no effect.
            FileOutputStream(file).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
        } catch (e: Exception) {
            Log.e("DanmakuDataManager", "Failed to save screenshot", e)
            // A failed write returns null before any pruning happens.
            return null
        }
        // Pruning runs only in the directory chosen above.
        try {
// 保存后清理旧截屏，只保留最新的10个
            val files = directory.listFiles { candidate: File ->
                candidate.isFile && candidate.name.startsWith("screenshot_") && candidate.name.endsWith(".png")
            }
            // The filter matches every screenshot_*.png whatever its suffix, so all capture paths
            // share one budget of ten files.
            if (files != null && files.size > 10) {
                files.sortBy { it.lastModified() } // 按修改时间升序排列
                // With 13 files, sorting oldest first gives 3 to delete, indices 0 to 2, leaving
                // the ten newest.
                val filesToDelete = files.size - 10
                for (i in 0 until filesToDelete) {
                    if (!files[i].delete()) {
                        Log.e("DanmakuDataManager", "Failed to delete old screenshot: ${files[i].absolutePath}")
                    }
                }
            }
            // Returned even if some deletions failed, since those failures are only logged.
            return file.absolutePath
        } catch (e: Exception) {
            // A pruning error returns null even though the image was already written.
            Log.e("DanmakuDataManager", "Failed to save screenshot", e)
            return null
        }
    }

    suspend fun uploadUserDanmaku(text: String) {
        // Tags the upload with the current game name and anchor as they stand at call time.
        danmakuRepository.uploadDanmaku(text, currentGameName.toString(), currentGameAnchor)
    }

    fun newTemporaryDanmaku(
        text: String,
        username: String = "",
        avatarUrl: String = "user"
    ): DanmakuItem {
        // With no avatar given, the default is "user", not an empty string.
        return danmakuRepository.newTemporaryDanmaku(text, username, avatarUrl)
    }

    fun updateScreenOrientation(orientation: Int) {
        // Only stored here; no method in this class reads it.
        screenOrientation = orientation
    }

    /**
     * 为弹幕服务提供主动的BM25匹配
     * 当检测到游戏且需要持续生成弹幕时调用
     */
    fun enableBM25MatchingForGame(gameName: DanmakuService.GameName) {
        // Only sets `currentGameName`; `none` is ignored, so a detected game cannot be cleared
        // through this method.
        if (gameName != DanmakuService.GameName.none) {
            Log.d(TAG, "为游戏 $gameName 启用BM25匹配模式")
            currentGameName = gameName
        }
    }
    
    /**
     * Has no try block, so capture or OCR exceptions reach the caller; unlike the other paths, it
     * runs OCR on the raw, unenhanced image.
     */
    suspend fun isPlayingGameDetected(): Boolean {
        // 备用方案：执行内容检测逻辑
        // 每次触发强制OCR并匹配，若连续匹配成功>1次则判定为检测到游戏，且当前游戏名称逐渐确定，若多次匹配不成功，则继续判定为未检测到游戏
        val bitmap = screenShotRepository.performScreenShotOnce()
        
        // 保存截图
        saveBitmapToFile(danmakuService, bitmap)
        
        Log.d(TAG, "开始内容检测（备用方案）...")
        // 2. OCR识别
        val ocrText = ocrRepository.recognizeThisImage(bitmap)
        Log.d(TAG, "OCR识别结果: ${ocrText}")
        
        // Returns `none` when no game matches, and then the candidate and counter stay as they
        // were.
        val gameName = danmakuRepository.findMatchingGameName(ocrText)
        if (gameName != DanmakuService.GameName.none) {
            // The first match after a reset becomes the candidate; the equality branch then raises
            // the counter to 1.
            if (currentGameNameDetection == DanmakuService.GameName.none) {
                currentGameNameDetection = gameName
            }
            //保持之前识别到的游戏名称逐渐过渡为目前识别到的最新游戏名称
            if (currentGameNameDetection == gameName){
                // The counter rises when the match equals the candidate and falls on any other
                // game; once it is down to zero that game becomes the candidate with one hit.
                // Screens with no match leave it unchanged. Matches A, A give 1, 2 and report
                // true on the second. Matches A, B, B give 1, then B as candidate with 1, then 2,
                // and report true for B on the third.
                matchSuccessCount += 1
            }else{
                matchSuccessCount -= 1
                if (matchSuccessCount <= 0) {
                    currentGameNameDetection = gameName
                    matchSuccessCount = 1
                }
            }
            // A confirmed game becomes `currentGameName`, and the counter goes back to 0, so the
            // next confirmation again takes two matching screens.
            if(matchSuccessCount>1) {
                currentGameName = gameName
                Log.d(TAG, "内容检测匹配成功，当前游戏名称: $gameName")
                matchSuccessCount=0
                return true
            }
            Log.d(TAG, "内容检测匹配成功率低，不稳定")
            return false
        }
        Log.d(TAG, "内容检测未匹配到游戏名称")
        return false
    }
    
    /**
     * Shared counter used by `isPlayingGameDetected`, starting at 0; it is public, so outside code
     * can also reset it.
     */
    var matchSuccessCount =0

    suspend fun getHintDanmakuList(): List<DanmakuItem> {
        // Delegates straight to the repository, and this class adds no filtering.
        return danmakuRepository.getHintDanmaku()
    }

    /**
     * 仅执行截图，不进行OCR、匹配和弹幕分配
     * @return 截图保存路径，失败返回null
     */
    suspend fun performScreenshotOnly(): String? {
        // Failures in capture are caught and give null; a failed save gives null as well.
        return try {
            val bitmap = screenShotRepository.performScreenShotOnce()
            val savedPath = saveBitmapToFile(danmakuService, bitmap, "_suspend_only")
            Log.d(TAG, "仅截图模式：已保存截图到 $savedPath")
            savedPath
        } catch (e: Exception) {
            Log.e(TAG, "仅截图模式：截图失败", e)
            null
        }
    }

    /**
     * Has no try block; it runs OCR twice, once on the raw capture and once on the enhanced one.
     */
    suspend fun getOcrResult(autoDanmaku: Boolean, autoTranslate: Boolean): List<DanmakuItem> {
        val bitmap = screenShotRepository.performScreenShotOnce()
        
        // 图像增强
        val enhancedBitmap = screenShotRepository.enhanceScreenshot(bitmap, currentGameName.toString())
        
        saveBitmapToFile(danmakuService, enhancedBitmap)
        // 1. OCR
        val rawOcrText = ocrRepository.recognizeThisImage(bitmap)

        // The anchor is matched against OCR of the enhanced image. rawOcrText comes from the raw
        // image.
        val enhancedOcrText = ocrRepository.recognizeThisImage(enhancedBitmap)

        val danmakuList = mutableListOf<DanmakuItem>()
        val displayText = rawOcrText.let {
            if (it.length > 20) it.substring(0, 20) + "..." else it
        }

        Log.d(TAG, "OCR识别结果: ${enhancedOcrText}")

        // 2. 匹配 anchor
        val currentAnchor = danmakuRepository.findMatchingAnchor(currentGameName.toString(), enhancedOcrText)
        // The matched anchor is only logged here and is not used to pick danmaku.
        Log.d(TAG, "匹配到的anchor原文: ${currentAnchor.anchorText}")
        Log.d(TAG, "匹配度: ${currentAnchor.similarity}")

        // 连续模式：使用getDanmakuList()进行多角色AI处理，支持流式弹幕
        if (autoDanmaku) {
            // Delegates to `getDanmakuList`, which takes a fresh capture of its own and streams AI
            // danmaku.
            return getDanmakuList(autoDanmaku, autoTranslate)
        }

        // With `autoDanmaku` false, the result is always this empty list.
        return danmakuList
    }

    /**
     * 快速点击模式：每次快速点击时截图识别当前剧情，匹配锚点，并把该锚点的弹幕预缓存到队列中
     */
    suspend fun onQuickClickStory(): Boolean {
        // 检查是否是快速点击（间隔小于阈值）
        val currentTime = System.currentTimeMillis()
        // `quickClickLastTime` starts at 0, so the first click always counts as slow. With clicks
        // at 0, 1500 and 4000 ms, only the second is quick, and the third clears the cache.
        val timeSinceLastClick = currentTime - quickClickLastTime
        
        if (timeSinceLastClick < QUICK_CLICK_THRESHOLD) {
            isQuickClickMode = true
        } else {
            isQuickClickMode = false
            quickClickBuffer.clear()  // 重置缓存
            quickClickDanmakuQueue.clear()
        }
        
        // Updated before capture, so a click that later fails still counts toward the next
        // interval.
        quickClickLastTime = currentTime
        
        //进行截图和OCR识别，获取当前剧情的内容
        val bitmap = screenShotRepository.performScreenShotOnce()
        
        // 图像增强
        val enhancedBitmap = screenShotRepository.enhanceScreenshot(bitmap, currentGameName.toString())
        
        // OCR runs on the enhanced image here.
        val recognitionResult = ocrRepository.recognizeThisImage(enhancedBitmap)
        Log.d(TAG, "快速点击识别到的剧情内容: $recognitionResult")
        
        // Returns false while leaving the mode flag as set above.
        if (recognitionResult.isBlank()) {
            Log.w(TAG, "快速点击未识别到剧情内容")
            return false
        }

        //根据剧情内容和游戏名称，进行匹配，获取当前剧情的anchorId
        val matchedAnchor = danmakuRepository.findMatchingAnchor(currentGameName.toString(), recognitionResult)
        // The anchor id "-1" means no anchor matched.
        if (matchedAnchor.anchorId == "-1") {
            Log.w(TAG, "快速点击未匹配到有效锚点")
            return false
        }
        
        //如果buffer中已存在该anchorId，无需重复缓存
        if (quickClickBuffer.contains(matchedAnchor.anchorId)) {
            // An anchor already buffered returns true without fetching its danmaku again.
            return true
        }
        
        //将anchorID放进buffer里，
        quickClickBuffer.add(matchedAnchor.anchorId)
        Log.d(TAG, "快速点击添加锚点: ${matchedAnchor.anchorId}, 当前队列长度: ${quickClickBuffer.size}")
        
        //根据游戏名和anchorID和QUICK_CLICK_DANMAKU_LIMIT，调用repository.getDanmakuAt(String gameName, String anchor, Int value)，将弹幕缓存到容器quickClickDanmakuQueue中
        val danmakuList = danmakuRepository.getDanmakuAt(currentGameName.toString(), matchedAnchor.anchorId, QUICK_CLICK_DANMAKU_LIMIT)
        
        // 预加载弹幕到quickClickDanmakuQueue中
        quickClickDanmakuQueue.addAll(danmakuList)
        // New items go after those of earlier anchors, so consumption follows the order in which
        // anchors were matched.
        Log.d(TAG, "快速点击预加载弹幕: ${danmakuList.size}条")
        
        return true
    }
    
    /**
     * 获取当前缓存的弹幕队列
     */
    fun getQuickClickDanmakuQueue(): List<DanmakuItem> {
        // Gives a copy grouped by buffer order and does not remove anything; items whose anchor is
        // not buffered are left out.
        if (isQuickClickMode && quickClickDanmakuQueue.isNotEmpty()) {
            // 实现逻辑：从quickClickBuffer中，从quickClickDanmakuQueue中提取对应anchor的弹幕
            val sortedDanmakuList = mutableListOf<DanmakuItem>()
            
            // 遍历quickClickBuffer，从quickClickDanmakuQueue中提取对应的弹幕
            for (bufferAnchorId in quickClickBuffer) {
                val anchorDanmakuList = quickClickDanmakuQueue.filter { it.anchor == bufferAnchorId }
                sortedDanmakuList.addAll(anchorDanmakuList)
            }
            
            Log.d(TAG, "快速点击模式返回弹幕队列，共${sortedDanmakuList.size}条弹幕")
            return sortedDanmakuList
        }
        
        return emptyList()
    }
    
    /**
     * 检查是否处于快速点击模式
     */
    fun isInQuickClickMode(): Boolean {
        // 如果处于快速点击模式，但已经超过阈值时间，自动退出快速点击模式
        val currentTime = System.currentTimeMillis()
        // This check runs only when the method is called; after more than 4000 ms without a click,
        // the mode and both caches are cleared.
        if (isQuickClickMode && (currentTime - quickClickLastTime) > QUICK_CLICK_THRESHOLD * 2) {
            exitQuickClickMode()
        }
        return isQuickClickMode
    }
    
    /**
     * 退出快速点击模式
     */
    fun exitQuickClickMode() {
        // `quickClickLastTime` is kept, so a click within 2000 ms of the last one brings
        // quick-click mode back at once.
        isQuickClickMode = false
        quickClickBuffer.clear()
        quickClickDanmakuQueue.clear()
        Log.d(TAG, "退出快速点击模式")
    }
    
    /**
     * 消费一条预缓存弹幕
     */
    fun consumeQuickClickDanmaku(): DanmakuItem? {
        if (quickClickDanmakuQueue.isNotEmpty()) {
            // Takes the oldest item and does not check quick-click mode.
            val item = quickClickDanmakuQueue.removeAt(0)
            Log.d(TAG, "消费快速点击弹幕: ${item.message}")
            return item
        }
        return null
    }
    
    /**
     * 通用的非游戏应用OCR识别和大模型流式对话方法
     * 当不是游戏时，进行OCR识别并把结果交给大模型进行流式对话
     * @return 始终返回null，弹幕由DanmakuService在流式过程中展示
     */
    suspend fun processNonGameAppOcr(): DanmakuItem? {
        // Every path returns null, because the danmaku are shown by `DanmakuService` during
        // streaming.
        try {
            Log.d(TAG, "开始处理非游戏应用OCR识别和大模型对话")
            val bitmap = screenShotRepository.performScreenShotOnce()
            
            // 图像增强
            val enhancedBitmap = screenShotRepository.enhanceScreenshot(bitmap, currentGameName.toString())
            
            val savedPath = saveBitmapToFile(danmakuService, enhancedBitmap, "_non_game")
            Log.d(TAG, "已保存非游戏应用截图到: $savedPath")
            
            // OCR reads the enhanced image first.
            val ocr = ocrRepository.recognizeThisImage(enhancedBitmap)
            Log.d(TAG, "非游戏应用OCR识别结果: '${ocr}'")
            
            // 额外检查：如果裁剪后的OCR结果为空，尝试原始截图
            val finalOcr = if (ocr.isEmpty()) {
                Log.w(TAG, "裁剪后OCR结果为空，尝试使用原始截图")
                // The raw capture is tried only when the enhanced result is exactly empty, not
                // when it is just whitespace.
                val originalOcr = ocrRepository.recognizeThisImage(bitmap)
                Log.d(TAG, "原始OCR结果: '${originalOcr}'")
                originalOcr
            } else {
                ocr
            }
            
            // The text must be longer than three characters: "abc" is skipped, "abcd" goes to the
            // model.
            if (finalOcr.isNotEmpty() && finalOcr.length > 3) {
                Log.d(TAG, "OCR结果有效，发送给大模型进行对话")
                
                // 获取当前已启用的角色列表
                val characterRolePrompt = RolePromptManager.getStyleSamples(danmakuService)
                val enabledCharacters = RolePromptManager.getEnabledCharactersList(danmakuService)
                
                // 构建角色限制提示词
                val characterRestriction = if (enabledCharacters.isNotEmpty()) {
                    "仅允许使用以下角色名进行发言：${enabledCharacters.joinToString("、")}。严禁创造新角色名。"
                } else ""
                
                // 使用中央拒绝规则
                val refusalRule = com.example.danmaku.app.data.api.SiliconFlowApi.REFUSAL_RULE
                // Unlike `getDanmakuList`, this prompt carries the recognized text in full, with
                // no 50-character cut.
                val fullPrompt = if (characterRolePrompt.isNotBlank() && characterRolePrompt != "[]") {
                    "角色风格样例（仅作参考）：\n${characterRolePrompt}\n\n${characterRestriction}\n回复内容必须使用中文，不要使用日文或其他语言。\n${refusalRule}\n用户正在查看以下屏幕内容，请用弹幕风格回复（严格按【角色名｜性格标签】：内容）：\n\n${finalOcr}"
                } else {
                    "${characterRestriction}\n回复内容必须使用中文，不要使用日文或其他语言。\n${refusalRule}\n用户正在查看以下屏幕内容，请用弹幕风格回复（严格按【角色名｜性格标签】：内容）：\n\n${finalOcr}"
                }
                
                // When style samples exist, the separate character argument carries them together
                // with the restriction.
                val characters = if (characterRolePrompt.isNotBlank() && characterRolePrompt != "[]") {
                    "角色风格样例（仅作参考）：\n${characterRolePrompt}\n\n${characterRestriction}"
                } else {
                    characterRestriction.ifEmpty { "无特定角色限制" }
                }
                
                // 流式模式，由DanmakuService逐条展示弹幕
                danmakuService.processVoiceDanmakuResponseStreaming(
                    fullPrompt,
                    characters,
                    finalOcr,
                    "OCR结果",
                    5,
                    false
                )
                Log.d(TAG, "非游戏应用OCR流式弹幕完成")
                return null
            } else {
                Log.d(TAG, "OCR结果为空或过短，跳过大模型对话")
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理非游戏应用OCR识别失败", e)
        }
        return null
    }

}
