/*
 * Shows AI characters in collapsible groups, where each character can be enabled, renamed, given a
 * picked avatar or removed, and groups can be created and renamed. loadCharacters rebuilds
 * everything from the stored custom-character JSON and the bundled asset JSON files, matching
 * entries by name so that each character appears once. The groups map, the groupViews map and the
 * set of expanded groups are all keyed by display name, and allCharacters holds the same
 * AiCharacterInfo instances as the group lists. Each group view's tag holds its current display
 * name, so click listeners still find the group after a rename. Toggles write through
 * RolePromptManager and then repaint icons, while character edits write the custom JSON and
 * trigger a full reload.
 */
package com.example.danmaku.app.ui.danmaku

import android.app.Dialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentManager
import com.example.danmaku.R
import com.example.danmaku.app.data.model.AiCharacterInfo
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.search.SearchFragment
import com.example.danmaku.app.ui.widgets.CharacterEditDialog
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.ImageCache
import com.example.danmaku.app.utils.ImageLoader
import com.example.danmaku.app.utils.RolePromptManager
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * AI角色管理Activity
 * 实现角色列表、搜索、分组等功能
 */
class AiCharacterManageActivity : BaseActivity() {

    /**
     * The four header controls and the container below are lateinit and are bound in initViews, so
     * any method that touches them before initViews runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var btnNewGroup: TextView
    private lateinit var llSelectAll: View
    private lateinit var ivSelectAllTick: ImageView
    private lateinit var btnEnable: TextView
    /**
     * Holds one inflated item_group_expandable view per group, in creation order; loadCharacters
     * empties it before refilling.
     */
    private lateinit var llGroupsContainer: LinearLayout

    // 当前编辑对话框（用于在回调中更新头像）
    private var currentEditDialog: CharacterEditDialog? = null
    /**
     * Together with currentEditDialog and currentCharacterId, this is set by onEditAvatarListener
     * just before pickImage and read by handleSelectedImage when the picker returns. Nothing
     * clears the three fields; the next edit-avatar click overwrites them.
     */
    private var currentAvatarImageView: ImageView? = null
    /**
     * Becomes the avatar file name in handleSelectedImage; when it is null the name "unknown" is
     * used instead.
     */
    private var currentCharacterId: String? = null

    // 图片选择器启动器
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Only a RESULT_OK result carrying a non-null data Uri is handled; a cancelled pick or
            // an empty result does nothing and shows no toast.
            result.data?.data?.let { uri ->
                handleSelectedImage(uri)
            }
        }
    }

    // 当前分组数据，key为显示分组名称
    // value为该分组的角色列表
    private val groups = mutableMapOf<String, MutableList<AiCharacterInfo>>()
    /**
     * Uses the same display-name keys as groups; saveGroupName moves both keys together, so the
     * two maps stay in step after a rename.
     */
    private val groupViews = mutableMapOf<String, View>()
    /**
     * Flat list of every loaded character across all groups, holding the same instances as the
     * group lists, so setting isEnabled through either one is seen by both.
     */
    private val allCharacters = mutableListOf<AiCharacterInfo>()
    // 展开状态跟踪（存储显示分组名称）
    private val expandedGroups = mutableSetOf<String>()
    // 正在编辑状态的分组（存储显示分组名称）
    private val editingGroups = mutableSetOf<String>()
    // 新建但未添加角色的分组（存储显示分组名称，空分组）
    private val newGroups = mutableSetOf<String>()

    /**
     * The order is needed: the layout must be set before initViews can find views, and initViews
     * must bind llGroupsContainer and ivSelectAllTick before loadCharacters uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_ai_character_manage)
        initViews()
        loadCharacters()
        
        // 监听返回栈变化
        supportFragmentManager.addOnBackStackChangedListener(backStackChangedListener)
    }

    /**
     * Binds the header buttons and the group container, and wires each click to its handler; it
     * must run once before any load or refresh.
     */
    private fun initViews() {
        // 返回按钮
        val ivBack = findViewById<ImageView>(R.id.iv_back)
        ivBack.setOnClickListener {
            finish()
        }

        // 新建分组按钮
        btnNewGroup = findViewById(R.id.btn_new_group)
        btnNewGroup.setOnClickListener {
            createNewGroup()
        }

        // 全选按钮
        llSelectAll = findViewById(R.id.ll_select_all)
        // The tick image is looked up inside llSelectAll rather than from the whole layout.
        ivSelectAllTick = llSelectAll.findViewById(R.id.iv_select_all_tick)
        llSelectAll.setOnClickListener {
            toggleSelectAll()
        }

        // 启用按钮
        btnEnable = findViewById(R.id.btn_enable)
        btnEnable.setOnClickListener {
            enableSelectedCharacters()
        }

        // 分组容器
        llGroupsContainer = findViewById(R.id.ll_groups_container)
    }

    /**
     * 选择图片
     */
    private fun pickImage() {
        // ACTION_PICK over external images opens the system picker, and the chosen Uri comes back
        // through pickImageLauncher.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickImageLauncher.launch(intent)
    }

    /**
     * 处理选择的图片
     */
    private fun handleSelectedImage(uri: Uri) {
        // Any exception while copying or saving ends up in the outer catch, which shows the
        // message in a toast; the UI update steps after the failing call are then skipped.
        try {
            // 从Uri获取InputStream
            val inputStream = contentResolver.openInputStream(uri) ?: return
            
            // 创建头像保存目录
            val avatarDir = File(filesDir, "avatars")
            if (!avatarDir.exists()) {
                // The result of mkdirs is not checked; if the folder is still absent,
                // FileOutputStream throws and the outer catch reports it.
                avatarDir.mkdirs()
            }
            
            // 以角色ID作为文件名
            val characterId = currentCharacterId ?: "unknown"
            // For example, id "Alice" becomes filesDir/avatars/Alice.jpg. The extension is always
            // .jpg whatever the picked format, and picking again for the same id overwrites the
            // earlier file.
            val fileName = "$characterId.jpg"
            val avatarFile = File(avatarDir, fileName)
            
            // 复制图片
            inputStream.use { input ->
                FileOutputStream(avatarFile).use { outputStream ->
                    input.copyTo(outputStream)
                }
            }
            
            // 保存自定义头像路径
            val avatarPath = avatarFile.absolutePath
            // The avatar is stored against the character id; loadCharacters and
            // loadCharactersInGroup read it back with getCustomAvatar using the same key.
            RolePromptManager.saveCustomAvatar(this, characterId, avatarPath)
            
            // 清除图片缓存，确保新头像能立即加载
            ImageCache.clearCache()
            // The cache is cleared before the broadcast goes out, so anything that reloads on the
            // broadcast does not receive a stale cached image.
            Log.d("AiCharacterManage", "已清除图片缓存")
            
            // 发送广播通知弹幕服务刷新头像
            val refreshIntent = Intent("ACTION_REFRESH_DANMAKU_AVATARS")
            refreshIntent.setPackage(packageName) // 确保广播只发送给自己的应用
            refreshIntent.putExtra("character_id", characterId)
            // The character id travels in the "character_id" extra, so a receiver can refresh just
            // that one avatar.
            sendBroadcast(refreshIntent)
            Log.d("AiCharacterManage", "已发送刷新弹幕广播: $characterId")
            
            // 更新UI中的头像（立即显示）
            currentAvatarImageView?.let { imageView ->
                runOnUiThread {
                    try {
                        // Decodes the whole file. A null bitmap, meaning the file could not be
                        // decoded, falls back to setImageURI, and the catch below falls back the
                        // same way.
                        val bitmap = BitmapFactory.decodeFile(avatarPath)
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap)
                            imageView.invalidate() // 强制刷新视图
                        } else {
                            imageView.setImageURI(Uri.fromFile(avatarFile))
                        }
                    } catch (e: Exception) {
                        Log.e("AiCharacterManage", "加载头像失败", e)
                        imageView.setImageURI(Uri.fromFile(avatarFile))
                    }
                }
            }
            
            // 更新编辑对话框中的头像
            currentEditDialog?.updateAvatarPath(avatarPath)
            
            // The toast is shown even when no avatar view or dialog was recorded, because both
            // updates above are null-safe.
            FixedToast.showShort(this, "头像已更新")
        } catch (e: Exception) {
            Log.e("AiCharacterManage", "保存头像失败", e)
            FixedToast.showShort(this, "保存头像失败: ${e.message}")
        }
    }

    /**
     * 加载所有角色数据并分组显示
     * 1. 读取分组名称映射（原始分组名 -> 显示分组名）
     * 2. 读取自定义角色（包含 gameName 字段）
     * 3. 从 character.json 读取默认角色（默认归类为"默认分组"）
     * 4. 其他JSON文件的角色也归类到"默认分组"
     */
    private fun loadCharacters() {
        // Performs a full rebuild. The in-memory lists and maps are emptied, the expanded set is
        // reloaded from storage, and the editing and new-group sets start empty, so nothing from
        // before the reload survives except what RolePromptManager has stored.
        allCharacters.clear()
        groups.clear()
        groupViews.clear()
        // 加载保存的展开状态
        expandedGroups.clear()
        expandedGroups.addAll(RolePromptManager.getExpandedGroups(this))
        editingGroups.clear()
        newGroups.clear()
        // The views are removed first; without this, each reload, including the one in onResume,
        // would append a second copy of every group.
        llGroupsContainer.removeAllViews()

        // 1. 获取 gameName -> groupName 映射
        val gameToGroupMap = RolePromptManager.getGroupNameMapping(this)
        
        // 2. 准备分组数据容器（key为原始分组名）
        val groupedCharacters = mutableMapOf<String, MutableList<AiCharacterInfo>>()
        // 记录所有已添加的角色原始名称（用于去重）
        val addedCharacterNames = mutableSetOf<String>()

        // 3. 加载自定义角色（包含 gameName 字段）
        val customContent = RolePromptManager.getCustom(this)
        // A stored literal "[]" is treated the same as no custom data, so no JSON parse is
        // attempted for it.
        if (!customContent.isNullOrBlank() && customContent != "[]") {
            try {
                // A parse error anywhere in the array stops the rest of the custom list.
                // Characters added before the error stay loaded, and the default-group steps below
                // still run.
                val array = JSONArray(customContent)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val name = obj.optString("name", "未知角色")
                    // 从JSON中获取 gameName，缺失时从角色名提取
                    val gameName = obj.optString("gameName", extractGameNameFromCharacter(name))
                    val personality = obj.optString("personality", "自定义角色")
                    val sex = obj.optString("sex", "")
                    val imageUrl = obj.optString("imageUrl", "")
                    // The enabled flag is stored per name, so it follows the current name.
                    val isEnabled = RolePromptManager.isCharacterEnabled(this, name)
                    val description = obj.optString("description", "")
                    val originalName = obj.optString("originalName", "")
                    
                    // 检查是否有自定义头像路径
                    val customAvatarPath = RolePromptManager.getCustomAvatar(this, name)
                    // A stored custom avatar path takes priority over the JSON imageUrl, and an
                    // empty JSON imageUrl becomes null.
                    val finalImageUrl = if (customAvatarPath != null && customAvatarPath.isNotBlank()) {
                        customAvatarPath
                    } else {
                        imageUrl.takeIf { it.isNotEmpty() }
                    }

                    // id and name are both the current name, so renaming a character also changes
                    // the key used for its enabled flag and its avatar.
                    val character = AiCharacterInfo(
                        id = name,
                        name = name,
                        description = if (description.isNotEmpty()) description else personality,
                        personality = personality,
                        isEnabled = isEnabled,
                        isDefault = false,
                        sex = sex.takeIf { it.isNotEmpty() },
                        imageUrl = finalImageUrl
                    )

                    // 根据 gameName 分配到相应分组
                    if (!groupedCharacters.containsKey(gameName)) {
                        groupedCharacters[gameName] = mutableListOf()
                    }
                    groupedCharacters[gameName]?.add(character)
                    allCharacters.add(character)
                    
                    // 记录已添加的角色名称，用于去重
                    if (originalName.isNotEmpty()) {
                        addedCharacterNames.add(originalName)
                    }
                    // Both the current name and any recorded originalName are added. This keeps a
                    // renamed bundled character from loading a second time under its old name from
                    // character.json or the other asset files.
                    addedCharacterNames.add(name)
                }
            } catch (e: Exception) {
                Log.e("AiCharacterManage", "加载自定义角色失败", e)
            }
        }

        // 4. 从 character.json 加载默认角色，归类到"默认分组"（沿用已有的默认分组列表）
        val defaultCharacters = groupedCharacters["默认分组"] ?: mutableListOf()
        // defaultCharacters is the same list object as any custom "默认分组" entry, so bundled
        // characters are appended after the custom characters filed under that group.
        try {
            val raw = assets.open("raw/character.json").bufferedReader().use { it.readText() }
            val array = org.json.JSONArray(raw)
            for (i in 0 until array.length()) {
                // Entries that are not JSON objects are skipped, and the rest of the file is still
                // read.
                val item = array.optJSONObject(i) ?: continue
                val name = item.optString("name", "未知角色")
                // A name already taken by a custom character or by its originalName is skipped, so
                // the edited custom copy replaces the bundled one.
                if (!addedCharacterNames.contains(name)) {
                    val personality = item.optString("personality", "")
                    val sex = item.optString("sex", "")
                    val imageUrl = item.optString("imageUrl", "")
                    val isEnabled = RolePromptManager.isCharacterEnabled(this, name)
                    
                    // 检查是否有自定义头像路径
                    val customAvatarPath = RolePromptManager.getCustomAvatar(this, name)
                    val finalImageUrl = if (customAvatarPath != null && customAvatarPath.isNotBlank()) {
                        customAvatarPath
                    } else {
                        imageUrl.takeIf { it.isNotEmpty() }
                    }

                    val character = AiCharacterInfo(
                        id = name,
                        name = name,
                        description = personality,
                        personality = personality,
                        isEnabled = isEnabled,
                        isDefault = true,
                        sex = sex.takeIf { it.isNotEmpty() },
                        imageUrl = finalImageUrl
                    )
                    // These characters get isDefault true, which later hides nothing by itself but
                    // drives the "#官方" tag and the delete behaviour.
                    defaultCharacters.add(character)
                    allCharacters.add(character)
                }
            }
        } catch (e: Exception) {
            // An unreadable or invalid character.json is logged, and the other asset files are
            // still loaded.
            Log.e("AiCharacterManage", "加载默认角色失败", e)
        }

        // 5. 加载其他JSON文件中的角色，归类到"默认分组"
        //    传入自定义角色中已有的角色名称集合，避免重复
        loadOtherJsonCharacters(defaultCharacters, addedCharacterNames)

        // 6. 将默认角色添加到"默认分组"
        if (defaultCharacters.isNotEmpty()) {
            // groupedCharacters is a LinkedHashMap. When "默认分组" came from the custom data it keeps
            // its position and this write stores the same list again; otherwise it is added last.
            // An empty default list creates no group here.
            groupedCharacters["默认分组"] = defaultCharacters
        }

        // 7. 按分组映射创建实际的角色分组
        for ((originalGroupName, characters) in groupedCharacters) {
            // 获取显示用的分组名称（优先使用映射名称）
            val displayGroupName = gameToGroupMap[originalGroupName] ?: originalGroupName
            // 以显示名称为key保存分组
            groups[displayGroupName] = characters
            // 创建分组视图，传入原始分组名用于保存数据
            createGroupView(displayGroupName, characters, originalGroupName == "默认分组", originalGroupName)
        }

        // 8. 加载尚未创建视图的自定义分组（空分组）
        val customGroups = RolePromptManager.getCustomGroups(this)
        // Stored custom groups that did not get a view in the loop above are added as empty
        // groups, after all the filled ones; this is how a newly created group with no characters
        // survives a reload.
        for (originalCustomGroupName in customGroups) {
            val displayGroupName = gameToGroupMap[originalCustomGroupName] ?: originalCustomGroupName
            // The check is done by display name, so a stored group whose mapped name matches a
            // group already shown does not get a second view.
            if (!groups.containsKey(displayGroupName)) {
                val emptyList = mutableListOf<AiCharacterInfo>()
                groups[displayGroupName] = emptyList
                // 创建分组视图，传入原始分组名用于保存数据
                createGroupView(displayGroupName, emptyList, false, originalCustomGroupName)
            }
        }

        // 更新全选状态
        val allEnabled = allCharacters.isNotEmpty() && allCharacters.all { it.isEnabled }
        // An empty allCharacters gives false here, so the select-all tick shows as unselected when
        // nothing is loaded.
        updateSelectAllIcon(allEnabled)
    }

    /**
     * 创建分组视图
     * @param displayGroupName 显示用的分组名称
     * @param characters 该分组的角色列表
     * @param isDefault 是否是默认分组
     * @param originalGroupName 原始分组名（用于保存配置）
     */
    private fun createGroupView(displayGroupName: String, characters: MutableList<AiCharacterInfo>, isDefault: Boolean, originalGroupName: String = displayGroupName) {
        // The view is inflated with the container as its parent for layout params but is not
        // attached; addView at the end attaches it.
        val groupView = LayoutInflater.from(this).inflate(
            R.layout.item_group_expandable,
            llGroupsContainer,
            false
        )

        val cardGroupHeader = groupView.findViewById<View>(R.id.card_group_header)
        val ivExpandArrow = groupView.findViewById<ImageView>(R.id.iv_expand_arrow)
        val tvGroupName = groupView.findViewById<TextView>(R.id.tv_group_name)
        val etGroupName = groupView.findViewById<EditText>(R.id.et_group_name)
        val ivEditGroup = groupView.findViewById<ImageView>(R.id.iv_edit_group)
        val ivGroupCheck = groupView.findViewById<ImageView>(R.id.iv_group_check)
        val llCharactersContainer = groupView.findViewById<LinearLayout>(R.id.ll_characters_container)

        // The name goes into both the label and the inline edit field, and the label is what
        // saveGroupName later rewrites.
        tvGroupName.text = displayGroupName
        etGroupName.setText(displayGroupName)
        
        // 恢复展开状态
        if (expandedGroups.contains(displayGroupName)) {
            // Rotation 0 with a visible list means expanded, and 180 with the list gone means
            // collapsed. toggleGroupExpand uses the same convention.
            ivExpandArrow.rotation = 0f
            llCharactersContainer.visibility = View.VISIBLE
        } else {
            ivExpandArrow.rotation = 180f
            llCharactersContainer.visibility = View.GONE
        }

        // 默认分组不允许编辑名称
        if (isDefault) {
            // isDefault is true only for the group whose original key is "默认分组", so that group
            // shows no rename control.
            ivEditGroup.visibility = View.GONE
        } else {
            ivEditGroup.setOnClickListener {
                // The tag is read at click time because saveGroupName rewrites it on rename; the
                // captured displayGroupName would still hold the first name.
                val currentGroupName = groupView.tag as? String ?: displayGroupName
                showRenameGroupDialog(currentGroupName, originalGroupName, groupView, ivEditGroup)
            }
        }

        // 将显示分组名存储在 View 的 tag 中
        groupView.tag = displayGroupName

        // 展开/收起逻辑
        ivExpandArrow.setOnClickListener {
            val groupName = groupView.tag as? String ?: displayGroupName
            // Clicks are ignored while the group's current name is in editingGroups.
            if (!editingGroups.contains(groupName)) {
                toggleGroupExpand(groupName)
            }
        }

        // 也可以点击整个头部展开/收起
        cardGroupHeader.setOnClickListener {
            val groupName = groupView.tag as? String ?: displayGroupName
            if (!editingGroups.contains(groupName)) {
                toggleGroupExpand(groupName)
            }
        }

        // 组选择按钮
        val allEnabled = characters.all { it.isEnabled }
        // For an empty group, all() returns true, so a new empty group starts with the checked
        // icon. updateAllGroupCheckStates shows the same group unchecked.
        updateGroupCheckIcon(ivGroupCheck, allEnabled)
        // ImageView 点击事件
        ivGroupCheck.setOnClickListener {
            val groupName = groupView.tag as? String ?: displayGroupName
            if (!editingGroups.contains(groupName)) {
                // characters is the same list object that groups holds under this group's name, so
                // the new state reflects any toggles made since the view was built. Example: when
                // every member is enabled, newState is false and the whole group is switched off.
                val newState = !characters.all { it.isEnabled }
                toggleGroupCharacters(groupName, newState)
                updateGroupCheckIcon(ivGroupCheck, newState)
            }
        }

        // 加载分组下的角色
        loadCharactersInGroup(llCharactersContainer, characters)

        // 使用显示名称作为 key 存储视图
        groupViews[displayGroupName] = groupView
        // Groups appear in the container in the order createGroupView is called.
        llGroupsContainer.addView(groupView)
    }

    /**
     * 加载分组下的角色列表
     */
    private fun loadCharactersInGroup(container: LinearLayout, characters: MutableList<AiCharacterInfo>) {
        // Clearing first lets the delete handler call this again on the same container to redraw
        // the shortened list.
        container.removeAllViews()
        characters.forEach { character ->
            // 使用完整的 item_character_in_group.xml 布局，包含性别图标
            val characterView = LayoutInflater.from(this).inflate(
                R.layout.item_character_in_group,
                container,
                false
            )

            val ivCharacterAvatar = characterView.findViewById<ImageView>(R.id.iv_character_avatar)
            val ivCharacterGender = characterView.findViewById<ImageView>(R.id.iv_character_gender)
            val tvCharacterName = characterView.findViewById<TextView>(R.id.tv_character_name)
            val tvCharacterTag = characterView.findViewById<TextView>(R.id.tv_character_tag)
            val tvCharacterDescription = characterView.findViewById<TextView>(R.id.tv_character_description)
            val ivCharacterDelete = characterView.findViewById<ImageView>(R.id.iv_character_delete)
            val ivCharacterEnable = characterView.findViewById<ImageView>(R.id.iv_character_enable)
            
            // 应用圆形裁剪
            ivCharacterAvatar.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    // The oval is taken from the view's current size each time the outline is
                    // queried, so it follows layout changes.
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            // Without clipToOutline the oval outline would only affect shadows, not the drawn
            // avatar.
            ivCharacterAvatar.clipToOutline = true

            // 设置角色信息
            tvCharacterName.text = character.name
            // The list line shows personality, not description, even for custom characters that
            // have a separate description.
            tvCharacterDescription.text = character.personality

            // 设置标签：默认角色显示"#官方"，自定义角色显示"#热门"
            if (character.isDefault) {
                // The tag depends only on isDefault. Characters loaded from the extra asset files
                // have isDefault false, so they show "#热门" even though they sit in the default
                // group.
                tvCharacterTag.text = "#官方"
            } else {
                tvCharacterTag.text = "#热门"
            }

            // 设置性别图标（根据sex字段判断）
            when {
                // Only the exact strings "女" and "男" pick an icon; anything else, such as the "其他"
                // written by saveCharacterInfo, falls to the hash rule.
                character.sex == "女" -> {
                    ivCharacterGender.setImageResource(R.drawable.girl)
                }
                character.sex == "男" -> {
                    ivCharacterGender.setImageResource(R.drawable.boy)
                }
                else -> {
                    // 如果没有sex字段，根据ID的哈希值判断
                    val isGirl = character.id.hashCode() % 2 == 0
                    // Kotlin's % keeps the sign, so an odd negative hash gives -1 and counts as
                    // male; String.hashCode depends only on the text, so the same id always gets
                    // the same icon.
                    if (isGirl) {
                        ivCharacterGender.setImageResource(R.drawable.girl)
                    } else {
                        ivCharacterGender.setImageResource(R.drawable.boy)
                    }
                }
            }

            // 加载头像（优先加载自定义头像）
            val customAvatarPath = RolePromptManager.getCustomAvatar(this, character.id)
            // When the stored path points at a file that no longer exists,
            // loadCharacterAvatarInList is tried next. Because imageUrl holds that same path, it
            // too finds no file and shows the default avatar.
            if (customAvatarPath != null && customAvatarPath.isNotBlank()) {
                // 加载自定义头像
                val customFile = File(customAvatarPath)
                if (customFile.exists()) {
                    ivCharacterAvatar.setImageURI(Uri.fromFile(customFile))
                } else {
                    loadCharacterAvatarInList(character, ivCharacterAvatar)
                }
            } else {
                loadCharacterAvatarInList(character, ivCharacterAvatar)
            }

            // 更新启用图标
            updateCharacterEnableIcon(ivCharacterEnable, character.isEnabled)

            // 启用按钮点击
            ivCharacterEnable.setOnClickListener {
                it.isClickable = true
                // This mutates the shared instance, so groups, allCharacters and the later icon
                // refresh all see the new value without a reload.
                character.isEnabled = !character.isEnabled
                RolePromptManager.setCharacterEnabled(this, character.id, character.isEnabled)
                updateCharacterEnableIcon(ivCharacterEnable, character.isEnabled)
                // 更新分组复选框状态
                updateGroupCheckState(character)
            }

            // 删除按钮点击
            ivCharacterDelete.setOnClickListener {
                it.isClickable = true
                // The group's list and container are passed along so that the delete handler can
                // remove the character and redraw only this group.
                showDeleteCharacterDialog(character, characters, container)
            }

            // 点击角色内容区域（编辑角色信息）
            val contentLayout = characterView.findViewById<LinearLayout>(R.id.ll_character_content)
            // When the row layout has no ll_character_content, the row opens no edit dialog.
            if (contentLayout != null) {
                contentLayout.setOnClickListener {
                    Log.d("AiCharacterManage", "点击角色项: ${character.name}")
                    showCharacterEditDialog(character)
                }
            }
            
            // Rows are added in list order, which is the order in which loadCharacters found the
            // characters.
            container.addView(characterView)
        }
    }

    /**
     * 显示修改组名对话框
     * @param currentDisplayGroupName 当前显示的组名
     * @param originalGroupName 原始组名（用于保存映射）
     * @param groupView 分组视图
     * @param ivEditGroup 编辑按钮图标
     */
    private fun showRenameGroupDialog(currentDisplayGroupName: String, originalGroupName: String, groupView: View, ivEditGroup: ImageView) {
        // 编辑状态下，将图片改为editselected
        ivEditGroup.setImageResource(R.drawable.editselected)

        // The layout is inflated with no parent; the dialog's setContentView supplies the layout
        // params.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_rename_group, null)
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val etGroupNameInput = dialogView.findViewById<EditText>(R.id.et_group_name_input)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)

        tvDialogTitle.text = "修改组名"
        etGroupNameInput.setText(currentDisplayGroupName)
        etGroupNameInput.selectAll()

        // The translucent no-title theme, combined with a full-screen transparent window below,
        // lets the layout draw its own overlay and card.
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        // 配置对话框窗口
        dialog.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The window is sized to the whole screen so the layout's first child can act as a
            // tap-to-close overlay.
            it.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.MATCH_PARENT)
            it.setGravity(Gravity.CENTER)
            // 添加输入法调整模式，确保输入法安全显示
            it.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // 取消背景变暗
            it.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        // 对话框关闭时恢复图片
        val restoreImage = {
            ivEditGroup.setImageResource(R.drawable.edit)
        }

        // 点击外部关闭
        val rootLayout = dialogView as? FrameLayout
        // The overlay is only wired when the layout root is a FrameLayout, and its first child is
        // taken as the overlay.
        rootLayout?.let { layout ->
            val overlay = layout.getChildAt(0)
            overlay?.setOnClickListener {
                // The icon is reset before dismiss; the dismiss listener resets it again, which
                // leaves the same image.
                restoreImage()
                dialog.dismiss()
            }
        }

        // 取消按钮
        tvCancel.setOnClickListener {
            restoreImage()
            dialog.dismiss()
        }

        // 确定按钮
        tvConfirm.setOnClickListener {
            // The text is trimmed, so input of only spaces counts as empty and keeps the dialog
            // open with a toast.
            val newDisplayGroupName = etGroupNameInput.text.toString().trim()
            if (newDisplayGroupName.isNotEmpty()) {
                // saveGroupName may refuse a duplicate name with its own toast, yet the dialog is
                // still closed afterwards.
                saveGroupName(currentDisplayGroupName, originalGroupName, newDisplayGroupName, groupView)
                restoreImage()
                dialog.dismiss()
            } else {
                FixedToast.showShort(this, "分组名称不能为空")
            }
        }

        // 输入框回车确认
        etGroupNameInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // This repeats the confirm button logic for the keyboard's Done action.
                val newDisplayGroupName = etGroupNameInput.text.toString().trim()
                if (newDisplayGroupName.isNotEmpty()) {
                    saveGroupName(currentDisplayGroupName, originalGroupName, newDisplayGroupName, groupView)
                    restoreImage()
                    dialog.dismiss()
                } else {
                    FixedToast.showShort(this, "分组名称不能为空")
                }
                // Returning true consumes Done so the keyboard takes no further default action.
                true
            } else {
                false
            }
        }

        // 对话框关闭时恢复图片
        dialog.setOnDismissListener {
            // This also covers closing by the back key or by a touch outside, which do not go
            // through the click handlers above.
            restoreImage()
        }

        dialog.show()

        // 对话框显示后聚焦输入框并自动弹出输入法
        etGroupNameInput.post {
            // Posting defers focus and the keyboard request until after the dialog's view has been
            // attached and laid out.
            etGroupNameInput.requestFocus()
            val imm = getSystemService(InputMethodManager::class.java)
            imm.showSoftInput(etGroupNameInput, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * 创建新分组
     */
    private fun createNewGroup() {
        // New groups are created only through the dialog; nothing is added until the user confirms
        // a name.
        showCreateGroupDialog()
    }

    /**
     * 显示新建分组对话框
     */
    private fun showCreateGroupDialog() {
        // Reuses the rename layout, with a different title and an empty field with a hint.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_rename_group, null)
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val etGroupNameInput = dialogView.findViewById<EditText>(R.id.et_group_name_input)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)

        tvDialogTitle.text = "新建分组"
        etGroupNameInput.setText("")
        etGroupNameInput.hint = "请输入新组名…"

        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        // 配置对话框窗口
        dialog.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.MATCH_PARENT)
            it.setGravity(Gravity.CENTER)
            // 添加输入法调整模式，确保输入法安全显示
            it.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // 取消背景变暗
            it.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        // 点击外部关闭
        val rootLayout = dialogView as? FrameLayout
        rootLayout?.let { layout ->
            val overlay = layout.getChildAt(0)
            overlay?.setOnClickListener {
                dialog.dismiss()
            }
        }

        // 取消按钮
        tvCancel.setOnClickListener {
            dialog.dismiss()
        }

        // 确定按钮
        tvConfirm.setOnClickListener {
            val newGroupName = etGroupNameInput.text.toString().trim()
            if (newGroupName.isNotEmpty()) {
                // 检查分组名是否已存在
                if (groups.containsKey(newGroupName)) {
                    // Duplicates are checked only against current display names in groups; stored
                    // mappings are not consulted.
                    FixedToast.showShort(this, "分组名称已存在")
                    return@setOnClickListener
                }
                
                // 创建新分组
                val emptyList = mutableListOf<AiCharacterInfo>()
                // The new group gets an empty list and a view appended at the end, with its
                // original and display name the same.
                groups[newGroupName] = emptyList
                // Passing the same name as the original means a later rename stores a mapping from
                // this name to the new one.
                createGroupView(newGroupName, emptyList, false, newGroupName)
                // 保存自定义分组
                RolePromptManager.saveCustomGroup(this, newGroupName)
                
                dialog.dismiss()
                FixedToast.showShort(this, "新建分组成功")
            } else {
                FixedToast.showShort(this, "分组名称不能为空")
            }
        }

        // 输入框回车确认
        etGroupNameInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val newGroupName = etGroupNameInput.text.toString().trim()
                if (newGroupName.isNotEmpty()) {
                    if (groups.containsKey(newGroupName)) {
                        FixedToast.showShort(this, "分组名称已存在")
                        // Returning true keeps the keyboard action consumed while the dialog stays
                        // open for another name.
                        return@setOnEditorActionListener true
                    }
                    
                    val emptyList = mutableListOf<AiCharacterInfo>()
                    groups[newGroupName] = emptyList
                    createGroupView(newGroupName, emptyList, false, newGroupName)
                    // 保存自定义分组
                    RolePromptManager.saveCustomGroup(this, newGroupName)
                    
                    dialog.dismiss()
                    // The same save steps as the confirm button: register in groups, build the
                    // view, persist, close.
                    FixedToast.showShort(this, "新建分组成功")
                } else {
                    FixedToast.showShort(this, "分组名称不能为空")
                }
                true
            } else {
                false
            }
        }

        dialog.show()

        // 对话框显示后聚焦输入框并自动弹出输入法
        etGroupNameInput.post {
            etGroupNameInput.requestFocus()
            val imm = getSystemService(InputMethodManager::class.java)
            imm.showSoftInput(etGroupNameInput, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * 保存组名
     * @param oldDisplayGroupName 旧的显示分组名
     * @param originalGroupName 原始分组名（用于保存映射）
     * @param newDisplayGroupName 新的显示分组名
     * @param groupView 分组视图
     */
    private fun saveGroupName(oldDisplayGroupName: String, originalGroupName: String, newDisplayGroupName: String, groupView: View) {
        // Renames only the display name, and the mapping stays keyed by the original. Example:
        // original "GameA" renamed to "Fav" and then to "Fav2" leaves the stored mapping "GameA"
        // to "Fav2". The blank and duplicate checks each return with a toast and change nothing.
        if (newDisplayGroupName.isBlank()) {
            FixedToast.showShort(this, "分组名称不能为空")
            return
        }

        // An unchanged name returns quietly, without a toast and without writing the mapping.
        if (newDisplayGroupName == oldDisplayGroupName) {
            // 没有修改，直接返回
            return
        }

        // 检查新名称是否与其他分组重名
        if (groups.containsKey(newDisplayGroupName) && newDisplayGroupName != oldDisplayGroupName) {
            // The trailing inequality test is always true here because the equal case already
            // returned above.
            FixedToast.showShort(this, "分组名称已存在")
            return
        }

        // 获取原分组下的角色列表
        val characters = groups[oldDisplayGroupName] ?: return

        // 更新内存中的数据（使用显示名称）
        groups.remove(oldDisplayGroupName)
        // The same list object moves to the new key, so listeners and rows that captured it keep
        // working.
        groups[newDisplayGroupName] = characters

        // 同步更新 groupViews 的 key（key是显示名称）
        groupViews.remove(oldDisplayGroupName)
        // The view itself is reused, so only its key, label and tag change; nothing is
        // re-inflated.
        groupViews[newDisplayGroupName] = groupView

        // 更新展开状态中的分组名（使用显示名称）
        if (expandedGroups.contains(oldDisplayGroupName)) {
            expandedGroups.remove(oldDisplayGroupName)
            expandedGroups.add(newDisplayGroupName)
            // The expanded set is persisted only when the group was expanded; a collapsed group
            // needs no stored change.
            RolePromptManager.saveExpandedGroups(this, expandedGroups)
        }

        // 移除编辑状态
        if (editingGroups.contains(oldDisplayGroupName)) {
            editingGroups.remove(oldDisplayGroupName)
        }
        
        // 如果是新建的空分组，移除新分组标记
        if (newGroups.contains(oldDisplayGroupName)) {
            newGroups.remove(oldDisplayGroupName)
        }

        // 更新 UI
        val tvGroupName = groupView.findViewById<TextView>(R.id.tv_group_name)
        tvGroupName.text = newDisplayGroupName
        // Updating the tag is what lets the expand, check and rename listeners find the group
        // under its new name.
        groupView.tag = newDisplayGroupName

        // 保存 originalGroupName -> newDisplayGroupName 的映射
        RolePromptManager.saveGroupNameMapping(this, originalGroupName, newDisplayGroupName)
        
        // The mapping is written last, after memory and UI already reflect the new name.
        FixedToast.showShort(this, "分组名称已更新")
    }

    /**
     * 展开/收起分组
     */
    private fun toggleGroupExpand(groupName: String) {
        // 直接从 groupViews 中获取视图
        var groupView = groupViews[groupName]
        
        // The fallback searches the view tags as well as the keys, in case a key and a tag differ.
        if (groupView == null) {
            // 如果找不到，尝试通过 tag 或 key 查找（备用方案）
            groupView = groupViews.entries.find { (key, view) ->
                (view.tag as? String) == groupName || key == groupName
            }?.value
        }
        if (groupView == null) {
            Log.e("AiCharacterManage", "找不到分组视图: $groupName")
            return
        }
        
        // The tag is preferred because it holds the name after any rename.
        val actualGroupName = groupView.tag as? String ?: groupName
        val ivExpandArrow = groupView.findViewById<ImageView>(R.id.iv_expand_arrow)
        val llCharactersContainer = groupView.findViewById<LinearLayout>(R.id.ll_characters_container)

        // The direction is chosen from the current visibility, not from expandedGroups, so the
        // view state decides.
        if (llCharactersContainer.visibility == View.VISIBLE) {
            // 收起
            expandedGroups.remove(actualGroupName)
            // Both the tag name and the passed name are removed in case the set holds either form.
            expandedGroups.remove(groupName) // 同时移除可能存在的旧格式
            llCharactersContainer.visibility = View.GONE
            ivExpandArrow.rotation = 180f
        } else {
            // 展开
            expandedGroups.add(actualGroupName)
            if (groupName != actualGroupName) {
                expandedGroups.remove(groupName) // 移除可能存在的旧格式
            }
            llCharactersContainer.visibility = View.VISIBLE
            ivExpandArrow.rotation = 0f
        }
        
        // The whole set is persisted after every toggle, and loadCharacters restores it on the
        // next rebuild.
        RolePromptManager.saveExpandedGroups(this, expandedGroups)
    }

    /**
     * 更新角色启用图标
     */
    private fun updateCharacterEnableIcon(ivEnable: ImageView, isEnabled: Boolean) {
        // seton means enabled and unseton means disabled.
        if (isEnabled) {
            ivEnable.setImageResource(R.drawable.seton)
        } else {
            ivEnable.setImageResource(R.drawable.unseton)
        }
    }

    /**
     * 切换组内所有角色的启用状态
     * @param groupName 显示用的分组名称
     */
    private fun toggleGroupCharacters(groupName: String, isEnabled: Boolean) {
        // An unknown group name returns before any state is changed.
        val characters = groups[groupName] ?: return
        characters.forEach { character ->
            character.isEnabled = isEnabled
            RolePromptManager.setCharacterEnabled(this, character.id, isEnabled)
        }
        val groupView = groupViews[groupName] ?: return
        val llCharactersContainer = groupView.findViewById<LinearLayout>(R.id.ll_characters_container)
        // Every row's icon is set to the same state by position, which matches because all of the
        // group's characters were just set to it.
        for (i in 0 until llCharactersContainer.childCount) {
            val characterView = llCharactersContainer.getChildAt(i)
            val ivCharacterEnable = characterView.findViewById<ImageView>(R.id.iv_character_enable)
            updateCharacterEnableIcon(ivCharacterEnable, isEnabled)
        }
        // Recomputed over all characters, because a group change can complete or break the
        // select-all state.
        updateSelectAllIcon(allCharacters.isNotEmpty() && allCharacters.all { it.isEnabled })
    }

    /**
     * 更新组复选框图标
     */
    private fun updateGroupCheckIcon(imageView: ImageView, isChecked: Boolean) {
        // ticknewselected means every character in the group is enabled.
        if (isChecked) {
            imageView.setImageResource(R.drawable.ticknewselected)
        } else {
            imageView.setImageResource(R.drawable.ticknew)
        }
    }

    /**
     * 更新组复选框状态（当单个角色状态改变时）
     */
    private fun updateGroupCheckState(character: AiCharacterInfo) {
        // 找到该角色所属的分组
        groups.forEach { (groupName, characters) ->
            if (characters.contains(character)) {
                // Only groups whose list contains this character are repainted, and the select-all
                // tick is recomputed afterwards.
                val allEnabled = characters.all { it.isEnabled }
                val groupView = groupViews[groupName]
                groupView?.let { view ->
                    val ivGroupCheck = view.findViewById<ImageView>(R.id.iv_group_check)
                    updateGroupCheckIcon(ivGroupCheck, allEnabled)
                }
            }
        }

        // 更新全选状态
        updateSelectAllIcon(allCharacters.isNotEmpty() && allCharacters.all { it.isEnabled })
    }

    /**
     * 切换全选状态
     */
    private fun toggleSelectAll() {
        // 判断当前是否全选
        val isAllSelected = allCharacters.all { it.isEnabled }
        // 如果全选状态，则取消全选（新状态为false）；否则全选（新状态为true）
        val newState = !isAllSelected
        
        // 更新所有角色的启用状态
        allCharacters.forEach { character ->
            character.isEnabled = newState
            // With an empty allCharacters, all() is true, so newState is false; nothing is written
            // and the tick shows unselected.
            RolePromptManager.setCharacterEnabled(this, character.id, newState)
        }

        // refreshAllViews sets the tick again from the actual data right after this.
        updateSelectAllIcon(newState)
        refreshAllViews()
    }

    /**
     * 更新全选图标
     */
    private fun updateSelectAllIcon(isSelected: Boolean) {
        // tickselected shows that every loaded character is enabled.
        if (isSelected) {
            ivSelectAllTick.setImageResource(R.drawable.tickselected)
        } else {
            ivSelectAllTick.setImageResource(R.drawable.tick)
        }
    }

    /**
     * 启用选中的角色
     */
    private fun enableSelectedCharacters() {
        // 找到所有未启用的角色
        val disabledCharacters = allCharacters.filter { !it.isEnabled }
        
        // When none is disabled, the count equals the total, so the toast reports how many
        // characters are loaded.
        if (disabledCharacters.isEmpty()) {
            // 所有角色都已启用，显示提示
            val enabledCount = allCharacters.count { it.isEnabled }
            FixedToast.showShort(this, "已启用 $enabledCount 个角色")
            return
        }
        
        // 将所有未启用的角色设为启用
        disabledCharacters.forEach { character ->
            character.isEnabled = true
            // Only characters that were disabled are written; characters already enabled are left
            // alone in storage.
            RolePromptManager.setCharacterEnabled(this, character.id, true)
        }
        
        // 刷新所有视图
        refreshAllViews()
        // 显示启用数量
        val enabledCount = allCharacters.count { it.isEnabled }
        // After this, the count equals allCharacters.size, since every character is now enabled.
        FixedToast.showShort(this, "已启用 $enabledCount 个角色")
    }

    /**
     * 在角色列表项中加载角色头像
     */
    private fun loadCharacterAvatarInList(character: AiCharacterInfo, imageView: ImageView) {
        // A path starting with "/" is treated as an absolute local file, with the default avatar
        // shown when that file is gone. Any other non-blank string goes to ImageLoader with the
        // default avatar as its placeholder.
        val imageUrl = character.imageUrl
        if (!imageUrl.isNullOrBlank()) {
            if (imageUrl.startsWith("/")) {
                // 本地文件路径
                val localFile = File(imageUrl)
                if (localFile.exists()) {
                    imageView.setImageURI(Uri.fromFile(localFile))
                } else {
                    imageView.setImageResource(R.drawable.characteravator)
                }
            } else {
                // 网络URL
                ImageLoader.loadImage(this, imageUrl, imageView, R.drawable.characteravator)
            }
        } else {
            // 显示默认头像
            imageView.setImageResource(R.drawable.characteravator)
        }
    }

    /**
     * 刷新所有视图（更新按钮状态等）
     */
    private fun refreshAllViews() {
        // 更新全选按钮
        val allEnabled = allCharacters.isNotEmpty() && allCharacters.all { it.isEnabled }
        // An empty character list again yields an unselected tick.
        updateSelectAllIcon(allEnabled)
        
        // 更新所有分组视图
        groups.forEach { (groupName, characters) ->
            val groupView = groupViews[groupName]
            // Groups without a stored view are skipped.
            groupView?.let { view ->
                val ivGroupCheck = view.findViewById<ImageView>(R.id.iv_group_check)
                val llCharactersContainer = view.findViewById<LinearLayout>(R.id.ll_characters_container)
                
                // 更新组选择按钮
                val isAllSelected = characters.all { it.isEnabled }
                updateGroupCheckIcon(ivGroupCheck, isAllSelected)
                
                // 更新角色列表中的启用按钮
                for (i in 0 until llCharactersContainer.childCount) {
                    val characterView = llCharactersContainer.getChildAt(i)
                    val ivCharacterEnable = characterView.findViewById<ImageView>(R.id.iv_character_enable)
                    val tvCharacterName = characterView.findViewById<TextView>(R.id.tv_character_name)
                    // Rows are matched by the displayed name text; when two characters share a
                    // name, the first match in the list is used.
                    val characterName = tvCharacterName.text.toString()
                    val character = characters.find { it.name == characterName }
                    character?.let {
                        updateCharacterEnableIcon(ivCharacterEnable, it.isEnabled)
                    }
                }
            }
        }
    }

    /**
     * 加载其他JSON文件中的已启用角色，添加到默认分组中
     * @param defaultCharacters 要添加到的默认角色列表
     * @param editedCharacterNames 已在自定义角色中的角色名称集合，避免重复加载
     */
    private fun loadOtherJsonCharacters(defaultCharacters: MutableList<AiCharacterInfo>, editedCharacterNames: Set<String> = emptySet()) {
        // 需要加载的角色JSON文件列表
        val characterJsonFiles = listOf(
            "raw/huoyinrenzhe.json",
            "raw/guimie.json",
            "raw/crayon.json",
            "raw/onepiece.json",
            "raw/guduyaogun.json",
            "raw/fulilian.json"
        )
        
        // Each file is read on its own; a missing or invalid file is logged and the next one is
        // still loaded.
        characterJsonFiles.forEach { jsonFileName ->
            try {
                val raw = assets.open(jsonFileName).bufferedReader().use { it.readText() }
                val array = org.json.JSONArray(raw)
                for (i in 0 until array.length()) {
                    // Non-object entries are skipped.
                    val item = array.optJSONObject(i) ?: continue
                    val name = item.optString("name", "未知角色")
                    
                    // 检查角色是否被启用
                    if (!RolePromptManager.isCharacterEnabled(this, name)) {
                        // Only enabled characters from these files are listed, so switching one
                        // off makes it disappear at the next loadCharacters, for example on
                        // returning to the activity.
                        continue
                    }
                    
                    // 检查是否已存在（避免重复），包括已编辑过的角色
                    val isDuplicate = defaultCharacters.any { it.id == name || it.name == name }
                    val isEdited = editedCharacterNames.contains(name)
                    if (isDuplicate || isEdited) {
                        continue
                    }
                    
                    // 从角色描述中提取信息作为personality
                    val personality = item.optString("personality", "")
                    val appearance = item.optString("appearance", "")
                    val speechStyle = item.optString("speechStyle", "")
                    val hobbies = item.optString("hobbies", "")
                    
                    // 合并描述信息
                    val description = buildString {
                        // Non-empty parts are joined with a full-width comma. Example: personality
                        // "calm", no appearance, speechStyle "short" gives "calm，short". When
                        // every part is empty, the ifEmpty fallback yields personality, which is
                        // also empty.
                        if (personality.isNotEmpty()) append(personality)
                        if (appearance.isNotEmpty()) {
                            if (isNotEmpty()) append("，")
                            append(appearance)
                        }
                        if (speechStyle.isNotEmpty()) {
                            if (isNotEmpty()) append("，")
                            append(speechStyle)
                        }
                        if (hobbies.isNotEmpty()) {
                            if (isNotEmpty()) append("，")
                            append(hobbies)
                        }
                    }.ifEmpty { personality }
                    
                    val sex = item.optString("sex", "") // 支持sex字段，用于显示性别图标
                    val imageUrl = item.optString("imageUrl", "") // 支持imageUrl字段，用于显示自定义头像
                    // isEnabled is fixed to true because disabled entries were filtered out above.
                    // A custom avatar is not looked up here, though loadCharactersInGroup still
                    // checks for one when drawing the row.
                    val character = AiCharacterInfo(
                        id = name,
                        name = name,
                        description = description,
                        personality = description,
                        isEnabled = true,
                        isDefault = false, // 不是官方默认，归类到默认分组
                        sex = sex.takeIf { it.isNotEmpty() }, // 如果提供了sex字段则使用
                        imageUrl = imageUrl.takeIf { it.isNotEmpty() } // 如果提供了imageUrl字段则使用
                    )
                    
                    defaultCharacters.add(character)
                    allCharacters.add(character)
                }
            } catch (e: Exception) {
                // The file name is included in the log to show which asset failed.
                Log.e("AiCharacterManage", "加载${jsonFileName}失败", e)
            }
        }
    }

    /**
     * 从角色名称中提取游戏/作品名称
     * 例如："火影忍者-漩涡鸣人" -> "火影忍者"
     *      "斗破苍穹" -> "斗破苍穹" (如果无法分割，使用整个名称或前4个字符)
     */
    private fun extractGameNameFromCharacter(characterName: String): String {
        // 尝试常见的分隔符
        val separators = listOf("-", ":", "|", " ")
        
        // Separators are tried in this order and the first one present wins. Example: "A B-C"
        // splits on "-" and gives "A B", while "-X" gives an empty string because the part before
        // the dash is empty.
        for (separator in separators) {
            if (characterName.contains(separator)) {
                val parts = characterName.split(separator)
                if (parts.size >= 2) {
                    return parts[0].trim()
                }
            }
        }
        
        // 如果找不到分隔符，尝试提取前4个字符作为游戏名
        return if (characterName.length > 4) {
            // Without any separator, only the first four UTF-16 characters are kept: "Example"
            // gives "Exam", and "Abcd" is returned whole.
            characterName.substring(0, 4)
        } else {
            characterName
        }
    }


    /**
     * 显示角色编辑对话框
     */
    private fun showCharacterEditDialog(character: AiCharacterInfo) {
        // Builds a fresh CharacterEditDialog for each click; any failure while creating or showing
        // it is logged and reported in a toast.
        try {
            Log.d("AiCharacterManage", "显示角色编辑对话框: ${character.name}")
            val editDialog = CharacterEditDialog(this)
            editDialog.setCharacterData(character)
            // A null id from the dialog falls back to the character's current id, which is its
            // name.
            editDialog.onSaveListener = { characterId, name, gender, basicIntro, followSystemColor, characterSetting, imageUrl ->
                // 保存角色信息
                saveCharacterInfo(character, characterId ?: character.id, name, gender, basicIntro, followSystemColor, characterSetting, imageUrl)
            }
            // The dialog and its avatar view are recorded before pickImage, because the picker
            // result arrives later in handleSelectedImage.
            editDialog.onEditAvatarListener = { imageView ->
                // 编辑头像 - 记录当前编辑的对象
                currentEditDialog = editDialog
                currentAvatarImageView = imageView
                currentCharacterId = character.id
                // 启动系统图片选择器
                pickImage()
            }
            // Closing the dialog does not reload by itself; a reload happens only through
            // saveCharacterInfo or onResume.
            editDialog.show()
            Log.d("AiCharacterManage", "对话框已显示")
        } catch (e: Exception) {
            Log.e("AiCharacterManage", "显示角色编辑对话框失败", e)
            FixedToast.showShort(this, "打开编辑对话框失败: ${e.message}")
        }
    }
    
    /**
     * 保存角色信息到自定义角色数据
     * @param originalCharacter 原始角色对象
     * @param characterId 角色ID（原始名称）
     * @param name 新名称
     * @param gender 性别（0=女，1=男）
     * @param basicIntro 基础简介
     * @param followSystemColor 是否跟随系统取色（暂未使用）
     * @param characterSetting 角色设定（对应personality）
     * @param imageUrl 头像路径（如果有修改）
     */
    private fun saveCharacterInfo(originalCharacter: AiCharacterInfo, characterId: String, name: String, gender: Int, basicIntro: String, followSystemColor: Boolean, characterSetting: String, imageUrl: String?) {
        // Writes the edit into the custom JSON, creating an entry for a bundled character the
        // first time it is edited, moves the enabled flag on rename, then snapshots the expanded
        // groups and reloads everything. Any exception is logged and reported in a toast, and the
        // reload is skipped.
        try {
            // 转换性别
            val sex = when (gender) {
                // 0 maps to female, 1 to male, and any other value to "其他", which the list then
                // shows by the hash rule.
                0 -> "女"
                1 -> "男"
                else -> "其他"
            }
            
            // 获取当前分组名称（显示名称）
            val groupNameMapping = RolePromptManager.getGroupNameMapping(this)
            // gameNameMapping: originalGroupName -> displayGroupName
            // 通过遍历 groups 来找到当前角色所属的显示分组名称，然后通过 groupNameMapping 反查原始分组名
            var originalGroupName: String? = null
            
            // 遍历所有分组，找到包含当前角色的分组
            for ((displayGroupName, characters) in groups) {
                // The loop does not stop at the first match, so the last matching group wins. Its
                // original name is the first mapping key whose value equals the display name, or
                // the display name itself.
                if (characters.isNotEmpty()) {
                    val characterInGroup = characters.find { char ->
                        char.id == characterId || char.name == characterId || char.name == originalCharacter.name
                    }
                    if (characterInGroup != null) {
                        // 从 groupNameMapping 中反查原始分组名
                        originalGroupName = groupNameMapping.entries.firstOrNull { it.value == displayGroupName }?.key ?: displayGroupName
                    }
                }
            }
            
            // 如果没找到，默认角色归入默认分组
            if (originalGroupName == null && originalCharacter.isDefault) {
                // Only default characters fall back to "默认分组". A non-default character not found
                // in any group keeps null, which later leads to a gameName extracted from its
                // name.
                originalGroupName = "默认分组"
            }
            
            // 读取自定义角色数据
            val customContent = RolePromptManager.getCustom(this)
            // Starts from an empty array when nothing is stored yet, so the first edit creates the
            // custom list.
            val array = if (customContent.isNullOrBlank() || customContent == "[]") {
                org.json.JSONArray()
            } else {
                org.json.JSONArray(customContent)
            }
            
            // 查找并更新角色，或创建新角色
            var found = false
            for (i in 0 until array.length()) {
                val obj: JSONObject? = array.optJSONObject(i)
                // Matches on the old id or the old name, and only the first matching entry is
                // changed because of the break below.
                if (obj?.optString("name", "") == characterId || obj?.optString("name", "") == originalCharacter.name) {
                    obj?.put("name", name)
                    obj?.put("personality", characterSetting) // 更新角色设定
                    obj?.put("sex", sex) // 更新性别
                    // 如果提供了头像，保存头像路径
                    imageUrl?.let {
                        obj?.put("imageUrl", it) // 更新头像路径
                    }
                    // 如果imageUrl为空但原有imageUrl存在且不是本地文件路径，保留原有值
                    if (imageUrl == null) {
                        val existingImageUrl = obj?.optString("imageUrl", "")
                        if (!existingImageUrl.isNullOrEmpty() && !existingImageUrl.startsWith("/")) {
                            obj?.put("imageUrl", existingImageUrl) // 保留原有网络URL
                        }
                    }
                    // 保存基础简介和gameName（如果存在）
                    if (basicIntro.isNotEmpty()) {
                        // An empty intro leaves any existing description as it was.
                        obj?.put("description", basicIntro)
                    }
                    // 确保gameName字段存在（如果之前没有，根据分组名称设置）
                    if (obj?.optString("gameName", "")?.isEmpty() == true) {
                        // gameName is written only when missing, so an edited character whose
                        // entry already has a gameName stays in its group.
                        if (originalGroupName != "默认分组") {
                            obj.put("gameName", extractGameNameFromCharacter(originalCharacter.name))
                        } else {
                            obj.put("gameName", "默认分组")
                        }
                    }
                    // 如果名字改变了，保存原始名称（用于去重）
                    if (name != originalCharacter.name) {
                        // originalName holds the name from before this edit; a later rename
                        // replaces it with the name before that edit.
                        obj?.put("originalName", originalCharacter.name)
                    }
                    found = true
                    break
                }
            }
            
            // 如果是新角色，添加到数组
            if (!found) {
                // A new entry is created for a character not yet in the custom JSON, usually a
                // bundled one. After the reload its name or originalName hides the bundled copy.
                val newObj = JSONObject().apply {
                    put("name", name)
                    put("personality", characterSetting)
                    put("sex", sex) // 添加性别
                    // 如果提供了头像，保存头像路径
                    imageUrl?.let {
                        put("imageUrl", it)
                    }
                    // 如果imageUrl为空但原有imageUrl存在，保留原有值
                    if (imageUrl == null && !originalCharacter.imageUrl.isNullOrBlank()) {
                        // This can carry over a stored custom avatar path, because loadCharacters
                        // put that path into imageUrl.
                        put("imageUrl", originalCharacter.imageUrl)
                    }
                    // 保存基础简介和gameName
                    if (basicIntro.isNotEmpty()) {
                        put("description", basicIntro)
                    }
                    // 根据分组名称设置gameName（如果是默认分组，使用"默认分组"作为gameName）
                    if (originalGroupName == "默认分组") {
                        put("gameName", "默认分组")
                    } else {
                        put("gameName", extractGameNameFromCharacter(originalCharacter.name))
                    }
                    // 保存原始名称（用于去重）
                    if (name != originalCharacter.name) {
                        put("originalName", originalCharacter.name)
                    }
                }
                // The new entry is appended at the end, so it loads after the existing custom
                // characters.
                array.put(newObj)
            }
            
            // 保存自定义角色数据
            RolePromptManager.saveCustom(this, array.toString())
            
            // 如果名字改变了且原角色已启用，将启用状态转移到新名字
            if (name != characterId && name != originalCharacter.name && RolePromptManager.isCharacterEnabled(this, characterId)) {
                // The flag moves only when the name really changed and the old id was enabled; a
                // disabled character stays disabled under its new name.
                RolePromptManager.setCharacterEnabled(this, characterId, false)
                RolePromptManager.setCharacterEnabled(this, name, true)
            }
            
            FixedToast.showShort(this, "角色信息已保存")
            
            // 重新加载角色列表，确保新角色能正确归类到分组中
            // 先保存展开状态
            val savedExpandedGroups = mutableSetOf<String>()
            // The open groups are read from view visibility, using the tag so that renamed groups
            // are saved under their current names.
            groupViews.forEach { (groupName, view) ->
                val llCharactersContainer = view.findViewById<LinearLayout>(R.id.ll_characters_container)
                if (llCharactersContainer?.visibility == View.VISIBLE) {
                    val actualGroupName = view.tag as? String ?: groupName
                    savedExpandedGroups.add(actualGroupName)
                }
            }
            expandedGroups.clear()
            expandedGroups.addAll(savedExpandedGroups)
            // Persisted first because loadCharacters reloads the expanded set from storage, not
            // from memory.
            RolePromptManager.saveExpandedGroups(this, expandedGroups)
            
            // 重新加载
            loadCharacters()
        } catch (e: Exception) {
            // Reached for JSON errors and storage failures; the list is not reloaded in that case.
            Log.e("AiCharacterManage", "保存角色信息失败", e)
            FixedToast.showShort(this, "保存失败: ${e.message}")
        }
    }

    /**
     * 显示搜索Fragment
     */
    private fun showSearchFragment() {
        // Replaces the contents of the search container, pushes the transaction under "search",
        // then hides the main list.
        val searchFragment = SearchFragment.newInstance()
        val searchContainer = findViewById<View>(R.id.fragment_container_search)
        val mainLayout = findViewById<View>(R.id.ll_main_layout)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_search, searchFragment)
            .addToBackStack("search")
            .commit()
        // Visibility is switched right away; the back-stack listener switches it back once the
        // stack is empty.
        searchContainer.visibility = View.VISIBLE
        mainLayout.visibility = View.GONE
    }

    // 监听返回栈变化，返回栈为空时隐藏搜索Fragment
    private val backStackChangedListener = FragmentManager.OnBackStackChangedListener {
        // A property initializer runs during construction, before onCreate, so the listener
        // already exists when onCreate registers it.
        val searchContainer = findViewById<View>(R.id.fragment_container_search)
        val mainLayout = findViewById<View>(R.id.ll_main_layout)
        // Only an empty stack restores the main list; pushing a fragment or popping to a non-empty
        // stack leaves visibility alone.
        if (supportFragmentManager.backStackEntryCount == 0) {
            // 返回栈为空，隐藏搜索Fragment
            searchContainer.visibility = View.GONE
            mainLayout.visibility = View.VISIBLE
        }
    }
    
    override fun onResume() {
        // Runs right after onCreate, so the first display is built twice. Activity results are
        // delivered before onResume, so after an avatar pick this reload already sees the new
        // path.
        super.onResume()
        // 返回时刷新数据
        loadCharacters()
    }
    
    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val searchContainer = findViewById<View>(R.id.fragment_container_search)
        val mainLayout = findViewById<View>(R.id.ll_main_layout)
        // While search is shown, back pops its entry, or hides the container directly when the
        // stack is empty.
        if (searchContainer.visibility == View.VISIBLE) {
            // 如果搜索Fragment正在显示，返回栈弹出
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
            } else {
                // 直接隐藏搜索Fragment并显示主布局
                searchContainer.visibility = View.GONE
                mainLayout.visibility = View.VISIBLE
            }
        } else {
            // Outside search mode, back uses the default behaviour, which finishes the activity.
            super.onBackPressed()
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Removed here to pair with the registration in onCreate.
        supportFragmentManager.removeOnBackStackChangedListener(backStackChangedListener)
    }

    /**
     * 显示删除角色确认对话框
     */
    private fun showDeleteCharacterDialog(
        character: AiCharacterInfo,
        characters: MutableList<AiCharacterInfo>,
        container: LinearLayout
    ) {
        // Reuses the translucent full-screen dialog style, with a delete-specific layout.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_character, null)
        
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tv_message)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)
        
        tvDialogTitle.text = "删除角色"
        // The name is shown in the message so the user can confirm which character is removed.
        tvMessage.text = "确定要将「${character.name}」\n从当前分组中移除吗？"
        
        // Touch-outside cancelling is not enabled here; the click listener on dialogView handles
        // taps on the backdrop instead.
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        
        tvCancel.setOnClickListener {
            dialog.dismiss()
        }
        
        // Removal is from memory, from the custom JSON for non-default characters, and from the
        // enabled flag. A character.json entry still loads at the next reload and shows as
        // disabled, while one from the other asset files stays hidden because disabled entries are
        // filtered there.
        tvConfirm.setOnClickListener {
            // 从分组中移除角色
            characters.remove(character)
            
            // 从总列表中移除
            allCharacters.remove(character)
            
            // 如果是自定义角色，从自定义角色数据中删除
            if (!character.isDefault) {
                // Default characters have no custom entry, so only non-default ones are removed
                // from storage.
                RolePromptManager.removeCustomCharacter(this, character.id)
                Log.d("AiCharacterManage", "已从自定义角色JSON中删除: ${character.name}")
            }
            
            // 禁用角色
            RolePromptManager.setCharacterEnabled(this, character.id, false)
            
            // 重新加载该分组的角色列表
            loadCharactersInGroup(container, characters)
            
            // 更新分组复选框状态和全选状态
            updateAllGroupCheckStates()
            
            // The toast comes after the redraw and the check updates, just before the dialog
            // closes.
            FixedToast.showShort(this, "已从分组中移除")
            dialog.dismiss()
        }
        
        // 点击外部关闭
        dialogView.setOnClickListener {
            // Taps on the dialog root close it without removing anything.
            dialog.dismiss()
        }
        
        // When the layout has no view with android.R.id.content, the lookup returns null and no
        // listener is set.
        dialogView.findViewById<LinearLayout>(android.R.id.content)?.setOnClickListener {
            // 阻止内容区域的点击事件传递到外部
        }
        
        // The dialog is only shown; the confirm handler does all the work.
        dialog.show()
    }
    
    /**
     * 更新所有分组复选框状态和全选状态
     */
    private fun updateAllGroupCheckStates() {
        // Unlike createGroupView, an empty group shows as unchecked here because nonEmpty is
        // required.
        groupViews.forEach { (groupName, groupView) ->
            val ivGroupCheck = groupView.findViewById<ImageView>(R.id.iv_group_check)
            val characters = groups[groupName]
            if (characters != null) {
                val isAllSelected = characters.isNotEmpty() && characters.all { it.isEnabled }
                updateGroupCheckIcon(ivGroupCheck, isAllSelected)
            }
        }
        // The select-all tick is recomputed over the reduced allCharacters after the deletion.
        updateSelectAllIcon(allCharacters.isNotEmpty() && allCharacters.all { it.isEnabled })
    }

}
