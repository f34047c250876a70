/*
 * Implements a character search screen: every edit of the text box filters an in-memory list of
 * characters, merged from bundled asset files and stored custom roles, and shows the matches in a
 * list. Its initial state shows clickable group suggestions and a persisted history of past
 * queries. On view creation the views are bound, then the characters, suggestion labels and stored
 * history are loaded, then the suggestion and history chips are laid out, in that order because
 * each later step reads what an earlier one filled. Text edits, suggestion chips and history chips
 * all end in performSearch. It sends a query that touches a series name to a whole-series listing
 * and any other query to a name and tag match, records the query, and switches between the
 * initial, result and no-result panels. History is kept newest first in memory, mirrored to shared
 * preferences as a JSON array, and redrawn after each save.
 */
package com.example.danmaku.app.ui.search

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.ui.square.CharacterSquareAdapter
import com.example.danmaku.app.ui.square.CharacterSquareItem
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.RolePromptManager
import org.json.JSONArray

/**
 * Holds all state for one search screen in fields. The views are lateinit and bound in initViews,
 * so nothing may touch them before onViewCreated has called it.
 */
class SearchFragment : Fragment() {
    private lateinit var etSearch: EditText
    private lateinit var ivClear: ImageView
    private lateinit var tvCancel: TextView
    private lateinit var svInitialState: NestedScrollView
    private lateinit var llSuggestions: LinearLayout
    private lateinit var llHistory: LinearLayout
    private lateinit var rvSearchResults: RecyclerView
    private lateinit var llNoResults: LinearLayout
    private lateinit var searchResultsAdapter: CharacterSquareAdapter
    /**
     * Backing list of the result adapter. performSearch clears and refills this same instance, so
     * assigning a new list here would leave the adapter showing the old one.
     */
    private val searchResults = mutableListOf<CharacterSquareItem>()
    /**
     * Every searchable character from all sources, in load order. Ids are set to names, so
     * same-named entries from two sources share one id.
     */
    private val allCharacters = mutableListOf<CharacterSquareItem>()
    /**
     * Suggestion labels with an emoji prefix. extractGroupNameFromText strips the prefix wherever
     * the bare series name is needed.
     */
    private val groupNames = mutableListOf<String>()
    /**
     * Past queries, newest first and without duplicates, holding at most MAX_HISTORY_SIZE entries
     * after any save.
     */
    private val searchHistory = mutableListOf<String>()
    // 正在输入的文字上一次记下的搜索历史
    private var typedHistory: String? = null
    
    companion object {
        /**
         * Shared preferences file and key under which the history is stored as one JSON array
         * string.
         */
        private const val PREFS_NAME = "search_prefs"
        private const val KEY_SEARCH_HISTORY = "search_history"
        /**
         * saveSearchHistory drops the oldest entry as soon as an insert pushes the size past this
         * cap.
         */
        private const val MAX_HISTORY_SIZE = 10
        
        fun newInstance() = SearchFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initViews must run first because the later steps write into the views it binds.
        // loadGroupNames and loadSearchHistory fill the lists that setupSuggestions and
        // setupHistory then lay out.
        initViews(view)
        loadAllCharacters()
        loadGroupNames()
        loadSearchHistory()
        setupSuggestions()
        setupHistory()
        
        // 自动聚焦搜索框
        etSearch.post {
            // Posting defers this until the view is attached, so focus and the keyboard request
            // apply to a view already in the window. SHOW_IMPLICIT asks for the keyboard without
            // forcing it.
            etSearch.requestFocus()
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun initViews(view: View) {
        etSearch = view.findViewById(R.id.et_search)
        ivClear = view.findViewById(R.id.iv_clear)
        tvCancel = view.findViewById(R.id.tv_cancel)
        svInitialState = view.findViewById(R.id.sv_initial_state)
        llSuggestions = view.findViewById(R.id.ll_suggestions)
        llHistory = view.findViewById(R.id.ll_history)
        rvSearchResults = view.findViewById(R.id.rv_search_results)
        llNoResults = view.findViewById(R.id.ll_no_results)

        // 搜索框文本变化监听
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // This runs on every edit, including programmatic setText, so each change of text runs
            // a search. While typing, longer text replaces the history entry of the text before it,
            // and shorter text records none.
            override fun afterTextChanged(s: Editable?) {
                // A null Editable counts as empty text. The clear icon is shown only while there
                // is text.
                val query = s?.toString() ?: ""
                ivClear.visibility = if (query.isNotEmpty()) View.VISIBLE else View.GONE
                
                if (query.isNotEmpty()) {
                    // Example: typing "a" records "a" and remembers it. Typing "ab" extends that,
                    // so "a" is removed and "ab" recorded. Deleting back to "a" leaves a prefix of
                    // "ab", so it searches without recording and "ab" stays remembered. Typing
                    // "ac" next neither extends nor shortens "ab", so "ac" is added in front and
                    // "ab" remains.
                    val typed = typedHistory
                    val shortened = typed != null && typed.startsWith(query)
                    if (typed != null && !shortened && query.startsWith(typed)) searchHistory.remove(typed)
                    performSearch(query, recordHistory = !shortened)
                    // The remembered entry is read from the front of the history rather than from
                    // query, because performSearch may have stored the emoji-stripped form, e.g.
                    // "🔥火影" is stored as "火影".
                    if (!shortened) typedHistory = searchHistory.firstOrNull()
                } else {
                    // Emptying the box forgets the remembered entry, so the next typed text starts
                    // a fresh history item.
                    typedHistory = null
                    showInitialState()
                }
            }
        })

        // 清除按钮
        ivClear.setOnClickListener {
            // setText fires the watcher, which already resets typedHistory and shows the initial
            // state for empty text; the next line repeats that panel switch.
            etSearch.setText("")
            showInitialState()
        }

        // 取消按钮
        tvCancel.setOnClickListener {
            // The keyboard is hidden through the search box's window token before the pop, so it
            // does not stay open over the screen beneath.
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(etSearch.windowToken, 0)
            parentFragmentManager.popBackStack()
        }

        // 设置搜索结果适配器
        searchResultsAdapter = CharacterSquareAdapter(
            characters = searchResults,
            onFavoriteClick = { character, isFavorite ->
                character.isFavorite = isFavorite
            },
            onAddClick = { character ->
                RolePromptManager.setCharacterEnabled(requireContext(), character.id, true)
            },
            onRemoveClick = { character ->
                showRemoveCharacterDialog(character)
            }
        )
        // The adapter reads searchResults directly, and its callbacks act on items in place. A
        // favorite tap only changes the item's flag in memory. An add tap enables the character
        // through RolePromptManager by id. A remove tap asks for confirmation first.
        rvSearchResults.layoutManager = LinearLayoutManager(requireContext())
        rvSearchResults.adapter = searchResultsAdapter
    }

    /**
     * Builds a confirm dialog from the delete layout. Only the confirm button changes state; the
     * cancel button or a back press closes the dialog and leaves everything as it was.
     */
    private fun showRemoveCharacterDialog(character: CharacterSquareItem) {
        val inflater = LayoutInflater.from(requireContext())
        val dialogView = inflater.inflate(R.layout.dialog_delete_character, null)
        
        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tv_message)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)

        tvTitle.text = "删除角色"
        tvMessage.text = "确定要将「${character.name}」\n从当前分组中移除吗？"

        // This theme, together with the transparent window background and the MATCH_PARENT layout
        // set below, makes the dialog window span the whole screen, with the inflated layout drawn
        // over the current content.
        val dialog = Dialog(requireContext(), android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)

        tvCancel.setOnClickListener {
            dialog.dismiss()
        }

        tvConfirm.setOnClickListener {
            // Disables the character by id through RolePromptManager, then clears isAdded on the
            // tapped item so its row can redraw as not added.
            RolePromptManager.setCharacterEnabled(requireContext(), character.id, false)
            character.isAdded = false
            
            // Only the first result with that id is refreshed, and ids are names, so this is the
            // row of the first same-named item. If no result has that id, no row is notified.
            val index = searchResults.indexOfFirst { it.id == character.id }
            if (index >= 0) {
                searchResultsAdapter.notifyItemChanged(index)
            }
            // The first entry with that id in the full list is marked too, so a later search in
            // this screen that lists it again shows it as not added.
            val allChar = allCharacters.find { it.id == character.id }
            allChar?.isAdded = false
            
            FixedToast.showShort(requireContext(), "已从分组中移除")
            dialog.dismiss()
        }

        // The window is sized and given a transparent background after setContentView and before
        // show, so both are in place when it first appears.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.CENTER)
        }

        dialog.show()
    }

    private fun loadAllCharacters() {
        // Rebuilds the full list from scratch. Clearing first keeps a second view creation from
        // duplicating entries. Sources are appended in a fixed order, which is also result order:
        // bundled defaults, custom roles, then the three series files. Each source has its own try
        // block, so a missing or malformed source only logs, keeps any items it added before
        // failing, and lets the next source load.
        allCharacters.clear()
        
        // 从 character.json 加载默认角色
        try {
            // The reader passed to use is closed after readText, even when reading throws.
            val inputStream = requireContext().assets.open("raw/character.json")
            val json = inputStream.bufferedReader().use { it.readText() }
            val rolesArray = JSONArray(json)

            for (i in 0 until rolesArray.length()) {
                // Array entries that are not JSON objects are skipped. A missing name falls back
                // to one placeholder, which every such entry would then share as its id.
                val roleObj = rolesArray.optJSONObject(i) ?: continue
                val name = roleObj.optString("name", "未知角色")
                val personality = roleObj.optString("personality", "")
                
                // 读取性别配置
                val sex = roleObj.optString("sex", "").let { if (it.isNotEmpty()) it else null }
                
                // 默认角色标签设为 "#热门"
                val tag = "#热门"

                // Defaults carry no image, all get the same tag, and only this source sets
                // isDefault to true.
                allCharacters.add(
                    CharacterSquareItem(
                        id = name,
                        name = name,
                        description = personality,
                        tag = tag,
                        sex = sex,
                        isFavorite = false,
                        isDefault = true
                    )
                )
            }
        } catch (e: Exception) {
            Log.e("SearchFragment", "加载默认角色失败", e)
        }

        // 加载自定义角色（非默认）
        val roleJson = RolePromptManager.getCustom(requireContext())
        // Custom roles are skipped outright when storage returns null, blank or an empty array, so
        // JSONArray is not asked to parse those.
        if (!roleJson.isNullOrBlank() && roleJson != "[]") {
            try {
                val rolesArray = JSONArray(roleJson)
                for (i in 0 until rolesArray.length()) {
                    val roleObj = rolesArray.optJSONObject(i) ?: continue
                    val name = roleObj.optString("name", "未知角色")
                    val personality = roleObj.optString("personality", "")
                    val description = roleObj.optString("description", personality)
                    val gameName = roleObj.optString("gameName", "")
                    val sex = roleObj.optString("sex", "")
                    val imageUrl = roleObj.optString("imageUrl", "")

                    // 设置标签：如果有游戏名称则显示为"#游戏名"，否则显示为"#自定义"
                    val tag = if (gameName.isNotEmpty()) "#$gameName" else "#自定义"
                    // The description falls back to personality both when the key is missing (the
                    // optString default) and when it is present but empty (this ifEmpty). For
                    // example, {"personality":"calm","description":""} gives "calm".
                    val finalDescription = description.ifEmpty { personality }
                    // Empty image and sex strings become null, so the item holds null instead of
                    // an empty value.
                    val finalImageUrl = if (imageUrl.isNotEmpty()) imageUrl else null
                    val finalSex = if (sex.isNotEmpty()) sex else null

                    allCharacters.add(
                        CharacterSquareItem(
                            id = name,
                            name = name,
                            description = finalDescription,
                            tag = tag,
                            imageUrl = finalImageUrl,
                            sex = finalSex,
                            isFavorite = false,
                            isDefault = false
                        )
                    )
                }
            } catch (e: Exception) {
                Log.e("SearchFragment", "加载自定义角色失败", e)
            }
        }
        
        // 加载鬼灭之刃角色
        loadGuimieCharacters()
        // 加载蜡笔小新角色
        loadCrayonCharacters()
        // 加载海贼王角色
        loadOnePieceCharacters()
    }
    
    /**
     * Turns each object of this series file into one non-default item. The other two series
     * loaders follow the same steps, differing only in asset file, fallback description and series
     * tag.
     */
    private fun loadGuimieCharacters() {
        try {
            val inputStream = requireContext().assets.open("raw/guimie.json")
            val json = inputStream.bufferedReader().use { it.readText() }
            val rolesArray = JSONArray(json)

            for (i in 0 until rolesArray.length()) {
                val roleObj = rolesArray.optJSONObject(i) ?: continue
                val name = roleObj.optString("name", "未知角色")
                val personality = roleObj.optString("personality", "")
                val appearance = roleObj.optString("appearance", "")
                val speechStyle = roleObj.optString("speechStyle", "")
                val hobbies = roleObj.optString("hobbies", "")
                val label = roleObj.optString("label", "")
                val imageUrl = roleObj.optString("imageUrl", "")
                val sex = roleObj.optString("sex", "")
                
                // 拼接简介：personality + appearance + speechStyle + hobbies
                val descriptionBuilder = StringBuilder()
                // Joins the non-empty fields among the four with a full-width comma, adding a
                // separator only once something has been written. Personality "A" and hobbies "B",
                // with the middle two empty, give "A，B".
                if (personality.isNotEmpty()) descriptionBuilder.append(personality)
                if (appearance.isNotEmpty()) {
                    if (descriptionBuilder.isNotEmpty()) descriptionBuilder.append("，")
                    descriptionBuilder.append(appearance)
                }
                if (speechStyle.isNotEmpty()) {
                    if (descriptionBuilder.isNotEmpty()) descriptionBuilder.append("，")
                    descriptionBuilder.append(speechStyle)
                }
                if (hobbies.isNotEmpty()) {
                    if (descriptionBuilder.isNotEmpty()) descriptionBuilder.append("，")
                    descriptionBuilder.append(hobbies)
                }
                // When all four fields are empty, the description falls back to the series text,
                // which also contains the series name.
                val description = descriptionBuilder.toString().ifEmpty { "鬼灭之刃角色" }

                // 读取label字段作为子标签，格式：#标签信息#鬼灭之刃
                // The label "X" gives "#X#鬼灭之刃". Either way the tag contains the series name,
                // which the series branch of performSearch matches on.
                val tag = if (label.isNotEmpty()) {
                    "#$label#鬼灭之刃"
                } else {
                    "#鬼灭之刃"
                }

                allCharacters.add(
                    CharacterSquareItem(
                        id = name,
                        name = name,
                        description = description,
                        tag = tag,
                        imageUrl = if (imageUrl.isNotEmpty()) imageUrl else null,
                        sex = if (sex.isNotEmpty()) sex else null,
                        isFavorite = false,
                        isDefault = false
                    )
                )
            }
        } catch (e: Exception) {
            Log.e("SearchFragment", "加载鬼灭之刃角色失败", e)
        }
    }
    
    /**
     * Same steps as the loader above for another series. The tag always contains this series name,
     * so whole-series search finds every item this loader adds.
     */
    private fun loadCrayonCharacters() {
        try {
            val inputStream = requireContext().assets.open("raw/crayon.json")
            val json = inputStream.bufferedReader().use { it.readText() }
            val rolesArray = JSONArray(json)

            for (i in 0 until rolesArray.length()) {
                val roleObj = rolesArray.optJSONObject(i) ?: continue
                val name = roleObj.optString("name", "未知角色")
                val personality = roleObj.optString("personality", "")
                val appearance = roleObj.optString("appearance", "")
                val speechStyle = roleObj.optString("speechStyle", "")
                val hobbies = roleObj.optString("hobbies", "")
                val label = roleObj.optString("label", "")
                val imageUrl = roleObj.optString("imageUrl", "")
                val sex = roleObj.optString("sex", "")
                
                // 拼接简介：personality + appearance + speechStyle + hobbies
                val descriptionBuilder = StringBuilder()
                if (personality.isNotEmpty()) descriptionBuilder.append(personality)
                if (appearance.isNotEmpty()) {
                    if (descriptionBuilder.isNotEmpty()) descriptionBuilder.append("，")
                    descriptionBuilder.append(appearance)
                }
                if (speechStyle.isNotEmpty()) {
                    if (descriptionBuilder.isNotEmpty()) descriptionBuilder.append("，")
                    descriptionBuilder.append(speechStyle)
                }
                if (hobbies.isNotEmpty()) {
                    if (descriptionBuilder.isNotEmpty()) descriptionBuilder.append("，")
                    descriptionBuilder.append(hobbies)
                }
                val description = descriptionBuilder.toString().ifEmpty { "蜡笔小新角色" }

                // 读取label字段作为子标签，格式：#标签信息#蜡笔小新
                val tag = if (label.isNotEmpty()) {
                    "#$label#蜡笔小新"
                } else {
                    "#蜡笔小新"
                }

                allCharacters.add(
                    CharacterSquareItem(
                        id = name,
                        name = name,
                        description = description,
                        tag = tag,
                        imageUrl = if (imageUrl.isNotEmpty()) imageUrl else null,
                        sex = if (sex.isNotEmpty()) sex else null,
                        isFavorite = false,
                        isDefault = false
                    )
                )
            }
        } catch (e: Exception) {
            Log.e("SearchFragment", "加载蜡笔小新角色失败", e)
        }
    }
    
    /**
     * Same steps again for the third series. A parse error partway through the array keeps the
     * items already appended and logs the failure.
     */
    private fun loadOnePieceCharacters() {
        try {
            val inputStream = requireContext().assets.open("raw/onepiece.json")
            val json = inputStream.bufferedReader().use { it.readText() }
            val rolesArray = JSONArray(json)

            for (i in 0 until rolesArray.length()) {
                val roleObj = rolesArray.optJSONObject(i) ?: continue
                val name = roleObj.optString("name", "未知角色")
                val personality = roleObj.optString("personality", "")
                val appearance = roleObj.optString("appearance", "")
                val speechStyle = roleObj.optString("speechStyle", "")
                val hobbies = roleObj.optString("hobbies", "")
                val label = roleObj.optString("label", "")
                val imageUrl = roleObj.optString("imageUrl", "")
                val sex = roleObj.optString("sex", "")
                
                // 拼接简介：personality + appearance + speechStyle + hobbies
                val descriptionBuilder = StringBuilder()
                if (personality.isNotEmpty()) descriptionBuilder.append(personality)
                if (appearance.isNotEmpty()) {
                    if (descriptionBuilder.isNotEmpty()) descriptionBuilder.append("，")
                    descriptionBuilder.append(appearance)
                }
                if (speechStyle.isNotEmpty()) {
                    if (descriptionBuilder.isNotEmpty()) descriptionBuilder.append("，")
                    descriptionBuilder.append(speechStyle)
                }
                if (hobbies.isNotEmpty()) {
                    if (descriptionBuilder.isNotEmpty()) descriptionBuilder.append("，")
                    descriptionBuilder.append(hobbies)
                }
                val description = descriptionBuilder.toString().ifEmpty { "海贼王角色" }

                // 读取label字段作为子标签，格式：#标签信息#海贼王
                val tag = if (label.isNotEmpty()) {
                    "#$label#海贼王"
                } else {
                    "#海贼王"
                }

                allCharacters.add(
                    CharacterSquareItem(
                        id = name,
                        name = name,
                        description = description,
                        tag = tag,
                        imageUrl = if (imageUrl.isNotEmpty()) imageUrl else null,
                        sex = if (sex.isNotEmpty()) sex else null,
                        isFavorite = false,
                        isDefault = false
                    )
                )
            }
        } catch (e: Exception) {
            Log.e("SearchFragment", "加载海贼王角色失败", e)
        }
    }

    /**
     * Fixed suggestion labels. The text left after the emoji prefix must equal one of the names
     * handled by the when in performSearch, otherwise a matched suggestion yields no results.
     */
    private fun loadGroupNames() {
        // 搜索建议中的组名：火影忍者、鬼灭之刃、蜡笔小新、海贼王
        groupNames.addAll(listOf("🔥火影忍者", "🔪鬼灭之刃", "🖍️蜡笔小新", "🏴‍☠️海贼王"))
    }

    /**
     * Strips the suggestion emoji and the surrounding whitespace, so "🔪鬼灭之刃" becomes "鬼灭之刃". Text
     * with no symbols only loses its outer whitespace.
     */
    private fun extractGroupNameFromText(text: String): String {
        // 从文本中提取组名
        // 首先去除emoji，然后去除首尾空白
        var cleaned = text
        // 去除常见emoji和符号
        cleaned = cleaned.replace("🔥", "")
        // The four suggestion emoji are removed as whole strings first, because some contain
        // joiner or variation characters that the So class used below does not match.
        cleaned = cleaned.replace("🔪", "")
        cleaned = cleaned.replace("🖍️", "")
        cleaned = cleaned.replace("🏴‍☠️", "")
        // 去除其余符号类字符
        val emojiPattern = Regex("\\p{So}+")
        // Any remaining run of Unicode other-symbol characters is removed next. Input made only of
        // such symbols becomes empty, and performSearch then saves the raw query instead.
        cleaned = emojiPattern.replace(cleaned, "")
        cleaned = cleaned.trim()
        return cleaned
    }

    /**
     * Reads the stored array into searchHistory, skipping empty strings. A missing key parses as
     * an empty array. Unparsable data leaves the history empty rather than partly filled.
     */
    private fun loadSearchHistory() {
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val historyJson = prefs.getString(KEY_SEARCH_HISTORY, "[]")
        
        try {
            val historyArray = JSONArray(historyJson)
            searchHistory.clear()
            for (i in 0 until historyArray.length()) {
                val query = historyArray.optString(i, "")
                if (query.isNotEmpty()) {
                    searchHistory.add(query)
                }
            }
        } catch (e: Exception) {
            Log.e("SearchFragment", "加载搜索历史失败", e)
            searchHistory.clear()
        }
    }

    /**
     * Moves query to the front. Removing before inserting keeps entries unique, so saving an
     * existing entry only reorders it. Blank queries are ignored. The chips are redrawn after each
     * save.
     */
    private fun saveSearchHistory(query: String) {
        if (query.isBlank()) return
        
        // 移除重复项
        searchHistory.remove(query)
        
        // 添加到开头
        searchHistory.add(0, query)
        
        // 限制历史记录数量
        if (searchHistory.size > MAX_HISTORY_SIZE) {
            // Each call adds at most one entry, so removing a single last item restores the cap.
            // With ten stored and a new query, the oldest is the one dropped.
            searchHistory.removeAt(searchHistory.size - 1)
        }
        
        // 保存到 SharedPreferences
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The whole list is rewritten as one JSON array. apply writes in the background, and the
        // screen keeps reading the in-memory list.
        try {
            val historyArray = JSONArray()
            searchHistory.forEach { historyArray.put(it) }
            prefs.edit().putString(KEY_SEARCH_HISTORY, historyArray.toString()).apply()
        } catch (e: Exception) {
            Log.e("SearchFragment", "保存搜索历史失败", e)
        }
        
        // 刷新显示
        setupHistory()
    }

    /**
     * Lays out suggestion chips in wrapped rows of horizontal LinearLayouts, starting a new row
     * whenever the next chip would pass the available width.
     */
    private fun setupSuggestions() {
        llSuggestions.removeAllViews()
        if (groupNames.isEmpty()) return

        // 计算每行可用宽度
        val containerWidth = resources.displayMetrics.widthPixels - 32
        // The available width is the screen width in pixels minus 32. currentRow stays null until
        // the first chip, which forces the first row to be created.
        var currentRow: LinearLayout? = null
        var currentRowWidth = 0

        groupNames.forEach { groupName ->
            val tagView = createTagView(groupName, true)
            val measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            tagView.measure(measureSpec, measureSpec)
            // Each chip is measured unconstrained to get its natural width, and 16 is added for
            // its end margin. On a 1080-pixel screen the limit is 1048. Chips 300 wide count as
            // 316, so a row holds three (948), and the fourth (1264) starts a new row.
            val tagWidth = tagView.measuredWidth + 16

            // A chip wider than the limit still goes alone on a fresh row, and the chip after it
            // starts yet another row.
            if (currentRow == null || currentRowWidth + tagWidth > containerWidth) {
                // 创建新行
                currentRow = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        bottomMargin = 12
                    }
                }
                llSuggestions.addView(currentRow)
                currentRowWidth = 0
            }

            currentRow?.addView(tagView)
            currentRowWidth += tagWidth
        }
    }

    /**
     * Uses the same wrapping as setupSuggestions, over the history in newest-first order. It runs
     * again after every save, so it clears the old chips first and draws nothing for an empty
     * history.
     */
    private fun setupHistory() {
        llHistory.removeAllViews()
        if (searchHistory.isEmpty()) return

        // 计算每行可用宽度
        val containerWidth = resources.displayMetrics.widthPixels - 32
        var currentRow: LinearLayout? = null
        var currentRowWidth = 0

        searchHistory.forEach { history ->
            val tagView = createTagView(history, false)
            val measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            tagView.measure(measureSpec, measureSpec)
            val tagWidth = tagView.measuredWidth + 16

            if (currentRow == null || currentRowWidth + tagWidth > containerWidth) {
                // 创建新行
                currentRow = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        bottomMargin = 12
                    }
                }
                llHistory.addView(currentRow)
                currentRowWidth = 0
            }

            currentRow?.addView(tagView)
            currentRowWidth += tagWidth
        }
    }

    /**
     * Builds one chip. isSuggestion selects its style and size, and whether a click searches for
     * the stripped name or the text as shown.
     */
    private fun createTagView(text: String, isSuggestion: Boolean): TextView {
        return TextView(requireContext()).apply {
            this.text = text
            textSize = 14f
            
            if (isSuggestion) {
                // 热门建议标签 - 无背景
                setTextColor(0xFF2E2E2E.toInt())
                // Padding is given in dp and scaled by display density. At density 3, 12 and 8
                // become 36 and 24 pixels.
                val paddingH = (12 * resources.displayMetrics.density).toInt()
                val paddingV = (8 * resources.displayMetrics.density).toInt()
                setPadding(paddingH, paddingV, paddingH, paddingV)
                background = null // 无背景
            } else {
                // 搜索历史标签 - 带背景
                setTextColor(0xFFFA8CBD.toInt())
                val paddingH = (12 * resources.displayMetrics.density).toInt()
                val paddingV = (2 * resources.displayMetrics.density).toInt()
                setPadding(paddingH, paddingV, paddingH, paddingV)
                // History chips get a drawable background and smaller vertical padding, to fit the
                // fixed 22dp height set below.
                background = resources.getDrawable(R.drawable.history_tag_background, null)
            }
            
            isClickable = true
            isFocusable = true
            gravity = Gravity.CENTER

            setOnClickListener {
                // 如果是从搜索提示点击，只提取组名部分进行搜索
                val searchText = if (isSuggestion) {
                    // A suggestion click searches for the bare series name, so both the box and
                    // the history get the name without the emoji.
                    extractGroupNameFromText(text)
                } else {
                    text
                }
                // setText fires the text watcher, which already runs a search. The explicit call
                // then repeats it with recording on, and saving the same entry again only keeps it
                // at the front.
                etSearch.setText(searchText)
                performSearch(searchText)
            }

            // Both chip kinds use a 16-pixel end margin, matching the 16 added to each measured
            // width when rows are filled. History chips get a fixed height of 22dp, which is 66
            // pixels at density 3.
            val params = if (isSuggestion) {
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = 16 }
            } else {
                // 搜索历史标签：固定高度22dp
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    (22 * resources.displayMetrics.density).toInt()
                ).apply { marginEnd = 16 }
            }
            layoutParams = params
        }
    }

    /**
     * Refills searchResults for query and shows the matching panel. recordHistory is false only
     * when the text watcher sees shortened text; every other call records.
     */
    private fun performSearch(query: String, recordHistory: Boolean = true) {
        if (query.isEmpty()) {
            showInitialState()
            return
        }

        searchResults.clear()
        // Results are rebuilt from nothing on each call. Suggestion matching and plain search
        // lowercase both sides; the series branch compares series names as written.
        val lowerQuery = query.lowercase()

        // 检查是否在建议中
        val matchedSuggestion = groupNames.firstOrNull { groupName ->
            val groupNameWithoutEmoji = extractGroupNameFromText(groupName)
            // A label matches when its bare name equals or contains the query, when the query
            // contains the bare name, or when the full label with emoji contains the query. A
            // single character such as "王" selects the series containing it, "看海贼王" routes there
            // as well, and the first label in list order wins.
            groupNameWithoutEmoji.lowercase() == lowerQuery ||
                groupNameWithoutEmoji.lowercase().contains(lowerQuery) ||
                lowerQuery.contains(groupNameWithoutEmoji.lowercase()) ||
                groupName.lowercase().contains(lowerQuery)
        }

        // A matched suggestion always takes the series branch, and the plain name search below is
        // skipped even if some names also contain the query.
        if (matchedSuggestion != null) {
            // 如果匹配到建议，汇总该组或该系列下的所有成员
            val groupNameWithoutEmoji = extractGroupNameFromText(matchedSuggestion)
            when (groupNameWithoutEmoji) {
                "火影忍者" -> {
                    // In this group an item matches if its tag contains the full series name or
                    // its name contains the shorter form. Among the loaders here, only a custom
                    // role gets such a tag, because custom tags are "#" plus gameName.
                    allCharacters.forEach { character ->
                        if (character.tag.contains("火影忍者") || character.name.contains("火影")) {
                            searchResults.add(character)
                        }
                    }
                }
                "鬼灭之刃", "蜡笔小新", "海贼王" -> {
                    // In the other three series, the tag or the description must contain the bare
                    // name. Every item from the matching series loader qualifies, because its tag
                    // always includes the series name.
                    allCharacters.forEach { character ->
                        // 检查标签或描述中是否包含该组名
                        if (character.tag.contains(groupNameWithoutEmoji) || 
                            character.description.contains(groupNameWithoutEmoji)) {
                            searchResults.add(character)
                        }
                    }
                }
            }
        } else {
            // 直接搜索名字或标签
            // 按名字排序：名字包含搜索词的在前，标签包含但名字不包含的在后
            val nameMatches = mutableListOf<CharacterSquareItem>()
            // Two lists keep the order: items whose name matches come first, then items matched
            // only by tag, each group in load order.
            val tagMatches = mutableListOf<CharacterSquareItem>()
            
            allCharacters.forEach { character ->
                val nameContains = character.name.lowercase().contains(lowerQuery)
                val tagContains = character.tag.lowercase().contains(lowerQuery)
                
                // An item is taken only if no earlier item with the same id was taken, and ids are
                // names, so a later same-named item is dropped. Querying "热门" matches every
                // bundled default through its tag.
                if (nameContains || tagContains) {
                    // 避免重复添加（如果已经在searchResults中）
                    if (!searchResults.any { it.id == character.id } &&
                        !nameMatches.any { it.id == character.id } &&
                        !tagMatches.any { it.id == character.id }) {
                        if (nameContains) {
                            nameMatches.add(character)
                        } else if (tagContains) {
                            tagMatches.add(character)
                        }
                    }
                }
            }
            
            // 先添加名字匹配的，再添加标签匹配的
            searchResults.addAll(nameMatches)
            searchResults.addAll(tagMatches)
        }

        // 保存搜索历史（优先保存组名，如果是从建议点击的）
        val historyToSave = extractGroupNameFromText(query)
        // Records the emoji-stripped form when stripping changes the query and leaves something;
        // otherwise the query is recorded as typed. "🔥火影忍者" saves "火影忍者", while "🔥" alone strips
        // to empty and is saved as "🔥".
        if (!recordHistory) {
            // Text shortened while typing leaves the history untouched.
        } else if (historyToSave.isNotEmpty() && historyToSave != query) {
            saveSearchHistory(historyToSave)
        } else {
            saveSearchHistory(query)
        }

        // 显示搜索结果
        if (searchResults.isEmpty()) {
            // An empty result shows the no-result panel. The adapter is notified only when results
            // are shown.
            showNoResults()
        } else {
            showSearchResults()
        }
    }

    /**
     * Each of the three panel methods sets all three panels, so exactly one is visible whatever
     * the previous state.
     */
    private fun showInitialState() {
        svInitialState.visibility = View.VISIBLE
        rvSearchResults.visibility = View.GONE
        llNoResults.visibility = View.GONE
    }

    private fun showSearchResults() {
        svInitialState.visibility = View.GONE
        rvSearchResults.visibility = View.VISIBLE
        llNoResults.visibility = View.GONE
        // The whole list is refreshed because performSearch replaced its contents wholesale.
        searchResultsAdapter.notifyDataSetChanged()
    }

    private fun showNoResults() {
        svInitialState.visibility = View.GONE
        rvSearchResults.visibility = View.GONE
        llNoResults.visibility = View.VISIBLE
    }
}
