/*
 * Shows a character "square": a vertical list of characters above a row of tag filters, plus
 * buttons that open character creation, character management and search. Data is loaded into
 * allCharacters from the asset raw/character.json (default characters), from
 * RolePromptManager.getCustom (custom characters), and from one asset file per category.
 * filterCharacters then refills characterList, the list the adapter draws, for the selected tag.
 * Favorite and enabled flags are stored through RolePromptManager under each item's id, which is
 * always the character name. onResume rebuilds everything and reapplies selectedTag, so changes
 * made in other screens appear when the user returns.
 */
package com.example.danmaku.app.ui.square

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseFragment
import com.example.danmaku.app.ui.danmaku.AiCharacterManageActivity
import com.example.danmaku.app.ui.danmaku.CreateAiCharacterActivity
import com.example.danmaku.app.ui.search.SearchFragment
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.RolePromptManager

import org.json.JSONArray

/**
 * 角色广场页面 Fragment
 */
class CharacterSquareFragment : BaseFragment() {

    /**
     * Bound in initViews. It must be assigned before loadCharacters or any filter runs, because
     * those paths call the adapter.
     */
    private lateinit var rvCharacters: RecyclerView
    /**
     * The adapter is built over the characterList object itself. A list change only becomes
     * visible after one of the notify calls.
     */
    private lateinit var characterAdapter: CharacterSquareAdapter

    /**
     * This is the list the adapter displays. It is only changed in place (clear/add/addAll) so
     * that the adapter keeps the same reference; reassigning it would disconnect the adapter.
     */
    private val characterList = mutableListOf<CharacterSquareItem>()
    /**
     * Master pool for the "收藏", "发现" and null filters. It holds default entries (isDefault =
     * true), custom entries, and category entries that were skipped when a name was already
     * present.
     */
    private val allCharacters = mutableListOf<CharacterSquareItem>() // 保存所有角色数据

    // 选中的标签
    private var selectedTag: String? = null

    /**
     * Returns a new fragment with no arguments; the fragment keeps no state in a Bundle.
     */
    companion object {
        fun newInstance(): CharacterSquareFragment {
            return CharacterSquareFragment()
        }
    }

    /**
     * Holds the tag TextViews declared in the layout, followed by the four added in initTags.
     * resetAllTags and selectDefaultTag scan every child of this container.
     */
    private lateinit var tagContainer: LinearLayout

    /**
     * attachToRoot is false because the fragment manager attaches the returned view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_character_square, container, false)
    }

    /**
     * Order matters here. initViews assigns the adapter and tagContainer, loadCharacters fills
     * allCharacters, and selectDefaultTag can only filter once both exist.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews(view)
        loadCharacters()
        selectDefaultTag() // 默认选中"发现"标签
    }

    /**
     * Wires the action buttons, builds the adapter with its three callbacks, and then sets up the
     * tag row. Buttons missing from the layout are skipped by the safe calls.
     */
    private fun initViews(view: View) {
        // 创作角色按钮
        view.findViewById<View>(R.id.card_generate)?.setOnClickListener {
            val intent = Intent(requireContext(), CreateAiCharacterActivity::class.java)
            startActivity(intent)
        }

        // 管理角色按钮
        view.findViewById<View>(R.id.card_manage)?.setOnClickListener {
            val intent = Intent(requireContext(), AiCharacterManageActivity::class.java)
            startActivity(intent)
        }

        // 搜索按钮点击事件
        view.findViewById<ImageView>(R.id.iv_search)?.setOnClickListener {
            showSearchFragment()
        }

        // 角色列表
        rvCharacters = view.findViewById(R.id.rv_characters)
        // Callback order: favorite toggle, plus (enable), removal dialog. The favorite callback
        // writes the flag to the shown item, persists it by id, and mirrors it onto the first
        // allCharacters entry whose id or name matches. The mirror step matters when the shown
        // item is a different object than the pooled one.
        characterAdapter = CharacterSquareAdapter(characterList, { character, isFavorite ->
            // 收藏状态改变回调
            character.isFavorite = isFavorite
            // 保存收藏状态（使用角色ID作为key）
            RolePromptManager.setCharacterFavorite(
                requireContext(),
                character.id,
                isFavorite
            )
            // 同时更新allCharacters中的状态
            updateFavoriteInAllCharacters(character.id, isFavorite)
        }, { character ->
            // 加号点击回调：启用角色并提示
            RolePromptManager.setCharacterEnabled(requireContext(), character.id, true)
            // Enabling only persists the flag and shows the banner. isAdded is not touched and no
            // row is refreshed.
            showTopToastNotification(character.name)
        }, { character ->
            showRemoveCharacterDialog(character)
        })

        // A vertical LinearLayoutManager; without a layout manager the RecyclerView shows nothing.
        rvCharacters.layoutManager = LinearLayoutManager(requireContext())
        rvCharacters.adapter = characterAdapter

        // 初始化标签容器
        tagContainer = view.findViewById(R.id.tag_container)
        // Must run after tagContainer is assigned, because initTags reads and appends to it.
        initTags()
    }

    /**
     * 初始化标签
     */
    private fun initTags() {
        val tagList = listOf(
            "收藏" to null,
            "发现" to null,
            "🔥火影忍者" to "火影忍者",
            "🔪鬼灭之刃" to "鬼灭之刃"
        )

        // 为布局中已有的标签绑定点击事件
        for (i in 0 until tagContainer.childCount) {
            // Each layout-declared tag gets a click key taken from its text. Any non-TextView
            // child is ignored.
            val child = tagContainer.getChildAt(i)
            if (child is TextView) {
                val text = child.text.toString()
                // The category labels are matched with contains so that an emoji prefix is
                // tolerated, while "收藏" and "发现" must match exactly. Any other text gets a null
                // key, which filterCharacters treats as "show everything".
                val tagName = when {
                    text.contains("火影忍者") -> "火影忍者"
                    text.contains("鬼灭之刃") -> "鬼灭之刃"
                    text == "收藏" -> "收藏"
                    text == "发现" -> "发现"
                    else -> null
                }
                // Layout tags and generated tags share the same click handling through
                // setupTagView.
                setupTagView(child, tagName)
            }
        }

        // 动态添加其他标签

        // 添加蜡笔小新标签
        tagContainer.addView(createTagView("🖍️蜡笔小新", "蜡笔小新"))

        // 添加海贼王标签
        val onepieceTag = createTagView("🏴‍☠️海贼王", "海贼王")
        // Generated tags are appended after the layout ones, so in the row they appear after those
        // and in this order.
        tagContainer.addView(onepieceTag)

        // 添加孤独摇滚标签
        tagContainer.addView(createTagView("🎸孤独摇滚", "孤独摇滚"))

        // 添加葬送的芙莉莲标签
        tagContainer.addView(createTagView("⚔️葬送的芙莉莲", "葬送的芙莉莲"))
    }

    /**
     * 创建标签视图
     */
    private fun createTagView(text: String, tagKey: String): TextView {
        // Builds a tag whose look matches the unselected state used by resetAllTags: the same text
        // color, a fixed 21dp height and a 10dp end margin.
        val context = requireContext()

        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dpToPx(21)
            ).apply {
                marginEnd = dpToPx(10)
            }

            // this.text is needed because the parameter named text shadows the TextView property
            // inside apply.
            this.text = text

            // 默认样式
            setTextColor(Color.parseColor("#2E2E2E"))
            // textSize is given in sp by the property setter.
            textSize = 16f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            letterSpacing = -0.01f

            // Horizontal padding only; vertical centering comes from gravity, since the height is
            // fixed.
            setPadding(dpToPx(16), 0, dpToPx(16), 0)
            gravity = Gravity.CENTER_VERTICAL
            // Dropping font padding keeps the text vertically centered inside the fixed 21dp
            // height.
            includeFontPadding = false
            // Set explicitly so that generated tags react to clicks and focus like the
            // layout-declared ones.
            isClickable = true
            isFocusable = true

            // 设置点击事件
            setupTagView(this, tagKey)
        }
    }

    /**
     * 设置标签点击事件
     */
    private fun setupTagView(textView: TextView, tagKey: String?) {
        // Click order: clear every highlight, record the key in selectedTag so onResume can
        // reapply it, highlight this tag, then rebuild the list.
        textView.setOnClickListener {
            // 取消所有标签的选中状态
            resetAllTags()

            // 选中当前标签
            selectedTag = tagKey
            textView.setTextColor(Color.parseColor("#FF89AC"))

            // 筛选角色
            filterCharacters(tagKey)
        }
    }

    /**
     * 重置所有标签的选中状态
     */
    private fun resetAllTags() {
        // Only TextView children are recolored, back to the unselected color used by
        // createTagView.
        for (i in 0 until tagContainer.childCount) {
            val child = tagContainer.getChildAt(i)
            if (child is TextView) {
                child.setTextColor(Color.parseColor("#2E2E2E"))
            }
        }
    }

    /**
     * 根据选中的标签筛选角色
     */
    private fun filterCharacters(tag: String?) {
        // The list is cleared first, so every branch below starts from empty. A non-null tag that
        // no branch matches leaves the list empty.
        characterList.clear()

        // "收藏" and "发现" filter the in-memory pool. Each category tag re-reads its asset file
        // through loadCharactersFromJson and reuses pooled objects whenever the name is already
        // present.
        when (tag) {
            "收藏" -> {
                // 显示收藏的角色，从所有角色中筛选已收藏的
                // 先刷新所有角色的收藏状态（使用角色ID重新读取）
                refreshFavoriteStatusInAllCharacters()
                // Favorite flags are re-read by id first, so flags set outside this fragment are
                // picked up before the filter runs.
                characterList.addAll(allCharacters.filter { it.isFavorite })
            }

            "发现" -> {
                // 显示所有默认角色（character.json中的角色，isDefault=true）
                characterList.addAll(allCharacters.filter { it.isDefault })
            }

            "火影忍者" -> {
                // 显示火影忍者角色
                loadCharactersFromJson("火影忍者", "raw/huoyinrenzhe.json")
            }

            "鬼灭之刃" -> {
                // 显示鬼灭之刃角色
                loadCharactersFromJson("鬼灭之刃", "raw/guimie.json")
            }

            "海贼王" -> {
                // 显示海贼王角色
                loadCharactersFromJson("海贼王", "raw/onepiece.json")
            }

            "蜡笔小新" -> {
                // 显示蜡笔小新角色
                loadCharactersFromJson("蜡笔小新", "raw/crayon.json")
            }

            "孤独摇滚" -> {
                // 显示孤独摇滚角色
                loadCharactersFromJson("孤独摇滚", "raw/guduyaogun.json")
            }

            "葬送的芙莉莲" -> {
                // 显示葬送的芙莉莲角色
                loadCharactersFromJson("葬送的芙莉莲", "raw/fulilian.json")
            }

            // A null key shows the whole pool, including default, custom and category entries.
            null -> {
                // 全部：显示所有角色
                characterList.addAll(allCharacters)
            }
        }

        // A full refresh is used because the list contents may have changed completely.
        characterAdapter.notifyDataSetChanged()
    }

    /**
     * 从JSON文件加载指定分类的角色
     */
    private fun loadCharactersFromJson(tagName: String, jsonFilePath: String) {
        // Any failure (missing asset, malformed JSON) is logged and swallowed. Entries added
        // before the failure stay in characterList.
        try {
            val context = requireContext()
            val inputStream = context.assets.open(jsonFilePath)
            val jsonContent = inputStream.bufferedReader().use { it.readText() }
            val jsonArray = JSONArray(jsonContent)

            // Array entries that are not objects make optJSONObject return null and are skipped.
            for (i in 0 until jsonArray.length()) {
                val characterJson = jsonArray.optJSONObject(i)
                if (characterJson != null) {
                    // Entries without a name all fall back to "未知角色", which then serves as their
                    // id, so they match one another in the name check below.
                    val name = characterJson.optString("name", "未知角色")
                    val personality = characterJson.optString("personality", "")
                    val appearance = characterJson.optString("appearance", "")
                    val speechStyle = characterJson.optString("speechStyle", "")
                    val hobbies = characterJson.optString("hobbies", "")
                    val label = characterJson.optString("label", "")
                    val imageUrl = characterJson.optString("imageUrl", "")
                    val sex = characterJson.optString("sex", "")

                    // 构建描述文本（结合personality, appearance, speechStyle, hobbies）
                    val descriptionParts = mutableListOf<String>()
                    if (personality.isNotEmpty()) descriptionParts.add(personality)
                    if (appearance.isNotEmpty()) descriptionParts.add(appearance)
                    if (speechStyle.isNotEmpty()) descriptionParts.add(speechStyle)
                    if (hobbies.isNotEmpty()) descriptionParts.add(hobbies)
                    // Non-empty parts are joined with "，". Example: personality "P" and hobbies
                    // "H" with the other two empty gives "P，H". If all four are empty the result
                    // is tagName + "角色".
                    val description = descriptionParts.joinToString("，").ifEmpty { "${tagName}角色" }

                    // 构建标签（使用label字段，如果没有则使用tagName）
                    val displayTag = if (label.isNotEmpty()) "#$label" else "#$tagName"

                    // 检查该角色名称是否已存在（按名称去重）
                    val existingCharacter =
                        allCharacters.firstOrNull { it.id == name || it.name == name }
                    // After loadCharacters has run, the category entries are normally already
                    // pooled, so this branch is the usual one. Reusing the pooled object means
                    // favorite updates reach both lists; the favorite flag is re-read by name
                    // first.
                    if (existingCharacter != null) {
                        // 角色已存在，刷新当前角色的收藏状态
                        existingCharacter.isFavorite = RolePromptManager.isCharacterFavorite(
                            requireContext(),
                            name
                        )
                        characterList.add(existingCharacter)
                    } else {
                        // 新角色，创建并添加到allCharacters和characterList
                        val item = CharacterSquareItem(
                            id = name, // 使用名称作为ID
                            name = name,
                            description = description,
                            tag = displayTag,
                            imageUrl = if (imageUrl.isNotEmpty()) imageUrl else null,
                            sex = if (sex.isNotEmpty()) sex else null,
                            isFavorite = RolePromptManager.isCharacterFavorite(
                                requireContext(),
                                name
                            ),
                            isDefault = false // 不是默认角色
                        )
                        // Only reached for names not yet pooled. The new item goes into both the
                        // pool and the shown list.
                        allCharacters.add(item)
                        characterList.add(item)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("CharacterSquare", "加载${tagName}角色失败", e)
        }
    }

    /**
     * dp 转 px
     */
    private fun dpToPx(dp: Int): Int {
        // Rounds to the nearest pixel. Example: at density 2.75, 21dp gives 21 × 2.75 + 0.5 =
        // 58.25, which becomes 58px.
        val density = resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    /**
     * Rebuilds the pool from scratch in this order: defaults, then custom characters, then
     * categories. Because category loading skips names already pooled, a default or custom entry
     * keeps its fields over a same-named category entry. characterList is cleared without a
     * notify; every caller follows with filterCharacters.
     */
    private fun loadCharacters() {
        // 清空所有列表
        allCharacters.clear()
        characterList.clear()

        // 从raw/character.json读取默认角色
        try {
            val context = requireContext()
            // Read from the assets folder under the path "raw/…", not from res/raw.
            val inputStream = context.assets.open("raw/character.json")
            val jsonContent = inputStream.bufferedReader().use { it.readText() }
            val jsonArray = JSONArray(jsonContent)

            for (i in 0 until jsonArray.length()) {
                val characterJson = jsonArray.optJSONObject(i)
                if (characterJson != null) {
                    val name = characterJson.optString("name", "未知角色")
                    val personality = characterJson.optString("personality", "")
                    val sex = characterJson.optString("sex", "")

                    // Default entries get the fixed tag "#热门", no image, and isDefault = true,
                    // which is the only flag the "发现" filter checks.
                    val character = CharacterSquareItem(
                        id = name, // 使用名称作为ID
                        name = name,
                        description = personality,
                        tag = "#热门",
                        sex = if (sex.isNotEmpty()) sex else null,
                        isFavorite = RolePromptManager.isCharacterFavorite(context, name),
                        isDefault = true // 标记为默认角色，用于"发现"页面筛选
                    )

                    // 所有默认角色都添加到allCharacters，用于"全部"和"收藏"页面
                    allCharacters.add(character)
                }
            }
        } catch (e: Exception) {
            // A failure here is logged and loading continues with the custom characters, so the
            // pool may lack some or all defaults.
            Log.e("CharacterSquare", "加载默认角色失败", e)
        }

        // 从RolePromptManager加载自定义角色
        val customRolesJson = RolePromptManager.getCustom(requireContext())
        // Parsing is skipped when nothing is stored, or when the stored value is blank or the
        // literal "[]".
        if (!customRolesJson.isNullOrBlank() && customRolesJson != "[]") {
            try {
                val jsonArray = JSONArray(customRolesJson)
                for (i in 0 until jsonArray.length()) {
                    val characterJson = jsonArray.optJSONObject(i)
                    if (characterJson != null) {
                        val name = characterJson.optString("name", "未知角色")
                        val personality = characterJson.optString("personality", "")
                        val label = characterJson.optString("label", "")
                        val gameName = characterJson.optString("gameName", "")
                        val sex = characterJson.optString("sex", "")

                        // Precedence: label, then gameName, then "#自定义". Example: label "" and
                        // gameName "G" gives "#G".
                        val displayTag = when {
                            label.isNotEmpty() -> "#$label"
                            gameName.isNotEmpty() -> "#$gameName"
                            else -> "#自定义"
                        }

                        // Custom entries are added without a name check, so a custom character
                        // that shares a name with a default one produces two pooled items with the
                        // same id.
                        val character = CharacterSquareItem(
                            id = name, // 使用名称作为ID
                            name = name,
                            description = personality.ifEmpty { "自定义角色" },
                            tag = displayTag,
                            sex = if (sex.isNotEmpty()) sex else null,
                            isFavorite = RolePromptManager.isCharacterFavorite(
                                requireContext(),
                                name
                            ),
                            isDefault = false // 标记为非默认角色，用于"发现"页面筛选
                        )

                        // 所有自定义角色都添加到allCharacters，用于"全部"和"收藏"页面
                        allCharacters.add(character)
                    }
                }
            } catch (e: Exception) {
                // Entries parsed before the exception remain in the pool; the rest of the custom
                // array is dropped.
                Log.e("CharacterSquare", "解析自定义角色失败", e)
            }
        }

        // 同时加载各个分类的角色到allCharacters，这样"收藏"页面也能显示这些角色
        loadAllTagCharacters()
    }

    /**
     * 更新allCharacters中角色的收藏状态
     */
    private fun updateFavoriteInAllCharacters(characterId: String, isFavorite: Boolean) {
        // Only the first entry whose id or name matches is updated. With duplicate ids, later
        // entries keep their old flag.
        val character = allCharacters.firstOrNull { it.id == characterId || it.name == characterId }
        character?.isFavorite = isFavorite
    }

    /**
     * 更新allCharacters中角色的加群状态
     */
    private fun updateAddedInAllCharacters(characterId: String, isAdded: Boolean) {
        // Same matching rule as the favorite mirror. This changes only the in-memory isAdded flag
        // and does not persist anything.
        val character = allCharacters.firstOrNull { it.id == characterId || it.name == characterId }
        character?.isAdded = isAdded
    }

    /**
     * 刷新allCharacters中所有角色的收藏状态（使用角色ID重新读取）
     */
    private fun refreshFavoriteStatusInAllCharacters() {
        // Each pooled item is re-read under its own id. Items sharing an id therefore end up with
        // the same value.
        allCharacters.forEach { character ->
            character.isFavorite = RolePromptManager.isCharacterFavorite(
                requireContext(),
                character.id
            )
        }
    }

    /**
     * 加载所有分类标签的角色到allCharacters（用于收藏）
     */
    private fun loadAllTagCharacters() {
        // 加载各个分类的角色到allCharacters（不影响characterList）
        loadTagCharactersToAll("火影忍者", "raw/huoyinrenzhe.json")
        // Call order matters for the name check: a name already claimed by an earlier file, or by
        // a default or custom entry, is skipped in later files.
        loadTagCharactersToAll("蜡笔小新", "raw/crayon.json")
        loadTagCharactersToAll("海贼王", "raw/onepiece.json")
        loadTagCharactersToAll("鬼灭之刃", "raw/guimie.json")
        loadTagCharactersToAll("孤独摇滚", "raw/guduyaogun.json")
        loadTagCharactersToAll("葬送的芙莉莲", "raw/fulilian.json")
    }

    /**
     * 加载指定分类的角色到allCharacters（不影响characterList）
     */
    private fun loadTagCharactersToAll(tagName: String, jsonFilePath: String) {
        // Same parsing as loadCharactersFromJson, but only the pool is filled. Exceptions are
        // logged per file, so one bad file does not stop the others.
        try {
            val context = requireContext()
            val inputStream = context.assets.open(jsonFilePath)
            val jsonContent = inputStream.bufferedReader().use { it.readText() }
            val jsonArray = JSONArray(jsonContent)

            for (i in 0 until jsonArray.length()) {
                val characterJson = jsonArray.optJSONObject(i)
                if (characterJson != null) {
                    val name = characterJson.optString("name", "未知角色")

                    // 检查该角色名称是否已存在（按名称去重）
                    if (allCharacters.any { it.id == name || it.name == name }) {
                        // The duplicate check runs before the other fields are read, so a
                        // duplicate entry costs only the name lookup.
                        continue
                    }

                    val personality = characterJson.optString("personality", "")
                    val appearance = characterJson.optString("appearance", "")
                    val speechStyle = characterJson.optString("speechStyle", "")
                    val hobbies = characterJson.optString("hobbies", "")
                    val label = characterJson.optString("label", "")
                    val imageUrl = characterJson.optString("imageUrl", "")
                    val sex = characterJson.optString("sex", "")

                    // 构建描述文本（结合personality, appearance, speechStyle, hobbies）
                    val descriptionParts = mutableListOf<String>()
                    if (personality.isNotEmpty()) descriptionParts.add(personality)
                    if (appearance.isNotEmpty()) descriptionParts.add(appearance)
                    if (speechStyle.isNotEmpty()) descriptionParts.add(speechStyle)
                    if (hobbies.isNotEmpty()) descriptionParts.add(hobbies)
                    val description = descriptionParts.joinToString("，").ifEmpty { "${tagName}角色" }

                    // 构建标签（使用label字段，如果没有则使用tagName）
                    val displayTag = if (label.isNotEmpty()) "#$label" else "#$tagName"

                    // The favorite flag is read by name, which equals the id used when it was
                    // saved.
                    val item = CharacterSquareItem(
                        id = name, // 使用名称作为ID
                        name = name,
                        description = description,
                        tag = displayTag,
                        imageUrl = if (imageUrl.isNotEmpty()) imageUrl else null,
                        sex = if (sex.isNotEmpty()) sex else null,
                        isFavorite = RolePromptManager.isCharacterFavorite(
                            context,
                            name
                        ),
                        isDefault = false // 不是默认角色
                    )

                    // Only the pool is filled here; characterList stays untouched until
                    // filterCharacters runs.
                    allCharacters.add(item)
                }
            }
        } catch (e: Exception) {
            Log.e("CharacterSquare", "加载${tagName}角色失败", e)
        }
    }

    /**
     * 默认选中"发现"标签，显示默认角色
     */
    private fun selectDefaultTag() {
        // 遍历标签容器，找到"发现"标签并选中
        for (i in 0 until tagContainer.childCount) {
            // Matches the exact text "发现". If no tag has that text, nothing is selected and the
            // list stays empty until the user taps a tag.
            val child = tagContainer.getChildAt(i)
            if (child is TextView && child.text.toString() == "发现") {
                // 重置所有标签状态
                resetAllTags()
                // 设置"发现"标签为选中状态
                selectedTag = "发现"
                // Applies the same highlight a tap would, without going through the click
                // listener.
                child.setTextColor(Color.parseColor("#FF89AC"))
                // 筛选并显示默认角色
                filterCharacters("发现")
                // Stops at the first match so that only one tag ends up highlighted.
                break
            }
        }
    }

    /**
     * 显示搜索Fragment
     */
    private fun showSearchFragment() {
        // 创建SearchFragment实例
        val searchFragment = SearchFragment.newInstance()

        // 显示Fragment
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.fragment_container, searchFragment)
            ?.addToBackStack("search")
            ?.commit()
    }

    /**
     * 显示删除角色确认对话框
     */
    private fun showRemoveCharacterDialog(character: CharacterSquareItem) {
        // 加载自定义布局
        val dialogView =
            LayoutInflater.from(requireContext()).inflate(R.layout.dialog_delete_character, null)

        // 设置标题和消息
        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        // All four views must exist in dialog_delete_character; a missing id would throw when its
        // text or listener is set.
        val tvMessage = dialogView.findViewById<TextView>(R.id.tv_message)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)

        tvTitle.text = "删除角色"
        // The "\n" splits the message across two lines, with the character name on the first.
        tvMessage.text = "确定要将「${character.name}」\n从当前分组中移除吗？"

        // 创建对话框
        val dialog =
            android.app.Dialog(requireContext(), android.R.style.Theme_Translucent_NoTitleBar)
        // Uses a translucent theme without a title bar, so the custom layout provides the whole
        // visible dialog.
        dialog.setContentView(dialogView)
        // Back and outside taps dismiss the dialog without changing anything.
        dialog.setCancelable(true)

        // 设置点击事件
        tvCancel.setOnClickListener {
            // Cancel only closes the dialog; no state changes.
            dialog.dismiss()
        }

        // Confirm order: persist enabled = false by id, clear isAdded on the item, redraw its row
        // if it is shown, mirror the flag into the pool, show a short toast, then dismiss.
        tvConfirm.setOnClickListener {
            // 从分组中移除角色（只禁用，不删除）
            RolePromptManager.setCharacterEnabled(requireContext(), character.id, false)
            character.isAdded = false

            // 刷新列表
            val index = characterList.indexOfFirst { it.id == character.id }
            // indexOfFirst returns -1 when the item is not in the current list, and in that case
            // no row is redrawn.
            if (index >= 0) {
                characterAdapter.notifyItemChanged(index)
            }

            // 同时更新allCharacters中匹配的角色
            updateAddedInAllCharacters(character.id, false)

            FixedToast.showShort(
                requireContext(),
                "已从分组中移除"
            )

            dialog.dismiss()
        }

        // 设置对话框窗口样式
        val window = dialog.window
        // The window is made transparent and full-screen so that the inflated layout alone decides
        // where the dialog card sits.
        if (window != null) {
            window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            window.setLayout(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            window.setGravity(android.view.Gravity.CENTER)
        }

        // Shown last, after the content, the listeners and the window style are all set.
        dialog.show()
    }

    /**
     * 显示添加角色成功的顶部Toast通知
     */
    private fun showTopToastNotification(characterName: String) {
        // 确保Fragment的View存在
        val fragmentView = view ?: return
        
        // 直接在Fragment的布局中查找top_bar（复用布局文件中的top_bar）
        val topBar = fragmentView.findViewById<View>(R.id.top_bar) ?: return

        // 移除已存在的Toast容器
        fragmentView.findViewById<View>(R.id.top_toast_container)?.let { existingToast ->
            (existingToast.parent as? ViewGroup)?.removeView(existingToast)
        }

        // 加载Toast通知布局
        val toastView = LayoutInflater.from(requireContext()).inflate(R.layout.top_toast_notification, null)
        // The fixed id lets the next call find and remove this banner, so at most one banner is
        // attached at a time.
        toastView.id = R.id.top_toast_container

        val ivToastIcon = toastView.findViewById<ImageView>(R.id.iv_toast_icon)
        val tvToastMessage = toastView.findViewById<TextView>(R.id.tv_toast_message)

        // 确保图标为圆形（使用Outline确保圆角）
        ivToastIcon.outlineProvider = object : android.view.ViewOutlineProvider() {
            override fun getOutline(view: View, outline: android.graphics.Outline) {
                // The icon is clipped to a circle whose diameter is the shorter side, anchored at
                // the top-left corner.
                val size = view.width.coerceAtMost(view.height)
                if (size > 0) {
                    outline.setOval(0, 0, size, size)
                } else {
                    // 如果尺寸未测量，使用28dp
                    val sizePx = (28 * view.context.resources.displayMetrics.density).toInt()
                    outline.setOval(0, 0, sizePx, sizePx)
                }
            }
        }
        // Without clipToOutline the oval outline would not actually clip the image.
        ivToastIcon.clipToOutline = true

        // 构建消息文本（使用SpannableString分段着色）
        val messageText = "已添加$characterName" + "到默认角色组"
        // Example with name "N": "已添加N到默认角色组". The spans cover 0–3 for "已添加", 3–4 for the name,
        // 4–5 for "到" and 5–10 for "默认角色组".
        val spannableString = android.text.SpannableString(messageText)

        // 设置"已添加"为 #FA8CBD
        val addedIndex = messageText.indexOf("已添加")
        val addedColor = Color.parseColor("#FA8CBD")
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the color from spreading to text inserted at either end.
        spannableString.setSpan(
            ForegroundColorSpan(addedColor),
            addedIndex,
            addedIndex + 3,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // 设置角色名称为 #2E2E2E
        val nameIndex = messageText.indexOf(characterName)
        val nameColor = Color.parseColor("#2E2E2E")
        spannableString.setSpan(
            ForegroundColorSpan(nameColor),
            nameIndex,
            nameIndex + characterName.length,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // 设置"到"和"默认角色组"为 #FA8CBD
        val toIndex = messageText.indexOf("到")
        spannableString.setSpan(
            ForegroundColorSpan(addedColor),
            toIndex,
            toIndex + 1,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val defaultIndex = messageText.indexOf("默认角色组")
        spannableString.setSpan(
            ForegroundColorSpan(addedColor),
            defaultIndex,
            defaultIndex + 5,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // The spans only take effect because the SpannableString itself is assigned, not its plain
        // text.
        tvToastMessage.text = spannableString

        // 添加到Fragment的View层级中，仅支持ConstraintLayout
        if (fragmentView is androidx.constraintlayout.widget.ConstraintLayout) {
            // The banner is only attached when the fragment root is a ConstraintLayout; with any
            // other root nothing is shown.
            val params = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams(
                androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.WRAP_CONTENT,
                androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // 相对于父布局定位
                topToTop = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
                // With all four edges pinned to the parent, the banner is centered horizontally,
                // and the 0.04 vertical bias places it near the top.
                bottomToBottom = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
                startToStart = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
                // 使用verticalBias将通知放在靠近顶部的位置
                verticalBias = 0.04f
            }
            // Added as the last child, so it draws above the earlier children.
            fragmentView.addView(toastView, params)

            // 淡入动画
            toastView.alpha = 0f
            // Starts fully transparent and fades in over 300 ms.
            toastView.animate()
                .alpha(1f)
                .setDuration(300)
                .start()

            // 3秒后自动消失（淡出动画）
            toastView.postDelayed({
                // After 3000 ms it fades out over 300 ms and then removes itself. A banner already
                // replaced by a newer one has no parent by then, so the safe cast skips its
                // removal.
                toastView.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction {
                        (toastView.parent as? ViewGroup)?.removeView(toastView)
                    }
                    .start()
            }, 3000)
        }
    }

    /**
     * This also runs right after the first onViewCreated, so the first display loads the data
     * twice. On later returns it picks up characters and flags changed in the create, manage or
     * search screens.
     */
    override fun onResume() {
        super.onResume()
        // 刷新列表，确保收藏状态更新
        loadCharacters()
        // Reapplies the last selected key. The null key shows the whole pool.
        filterCharacters(selectedTag)
    }
}
