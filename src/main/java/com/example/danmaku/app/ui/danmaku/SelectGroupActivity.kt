/*
 * Lets the user pick one group name and hands it back to the calling screen. onCreate reads the
 * current selection from the intent. loadGroups then builds the list: the preset default group
 * first, then the custom groups from RolePromptManager, each shown under its renamed name if one
 * exists, with duplicates dropped. createGroupView inflates one row per name. Tapping a row's
 * header or its check icon returns that display name with RESULT_OK and finishes; the back icon
 * finishes with no result set.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.RolePromptManager

class SelectGroupActivity : BaseActivity() {
    
    companion object {
        const val EXTRA_SELECTED_GROUP = "selected_group"
        const val RESULT_SELECTED_GROUP = 100
    }
    
    private lateinit var svGroups: ScrollView
    private lateinit var llGroupsContainer: LinearLayout
    
    /**
     * Display names in on-screen order; the contains check in loadGroups keeps them unique.
     */
    private val allGroups = mutableListOf<String>()
    /**
     * Keyed by display name, so each name maps to exactly one row.
     */
    private val groupViews = mutableMapOf<String, View>()
    /**
     * Compared with each row's display name to choose the check icon; falls back to the default
     * group when the intent has no extra.
     */
    private var selectedGroupName: String = "默认分组"
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(com.example.danmaku.R.layout.activity_select_group)
        initViews()
        loadGroups()
    }
    
    private fun initViews() {
        val ivBack = findViewById<ImageView>(com.example.danmaku.R.id.iv_back)
        ivBack.setOnClickListener { finish() }
        
        // 初始化滚动视图和容器
        svGroups = findViewById(com.example.danmaku.R.id.sv_groups)
        
        llGroupsContainer = findViewById(com.example.danmaku.R.id.ll_groups_container)
        
        // 获取传递的当前选中分组
        selectedGroupName = intent.getStringExtra(EXTRA_SELECTED_GROUP) ?: "默认分组"
    }
    
    /**
     * Everything is cleared first, so calling this again rebuilds the list instead of appending
     * duplicate rows.
     */
    private fun loadGroups() {
        allGroups.clear()
        groupViews.clear()
        llGroupsContainer.removeAllViews()
        
        // 获取分组名称映射
        val nameMapping = RolePromptManager.getGroupNameMapping(this)
        
        // 预置分组 - 始终包含（名称可能已修改）
        val defaultName = nameMapping["默认分组"] ?: "默认分组"
        // The default group is always the first row, shown under its mapped name if it was
        // renamed.
        allGroups.add(defaultName)
        
        // 自定义分组
        val customGroups = RolePromptManager.getCustomGroups(this)
        customGroups.forEach { group ->
            // 如果分组已重命名，使用新名称
            val displayName = nameMapping[group] ?: group
            // 避免重复添加（如果重命名后与现有分组同名）
            if (!allGroups.contains(displayName)) {
                // For example, if custom group "B" maps to a name that is already listed, it is
                // skipped and that name gets only one row.
                allGroups.add(displayName)
            }
        }
        
        // 创建分组视图
        allGroups.forEach { group ->
            createGroupView(group)
        }
    }
    
    private fun createGroupView(groupName: String) {
        // The row is inflated without attaching so that its layout parameters come from the
        // container; it is added explicitly at the end.
        val itemView = LayoutInflater.from(this).inflate(
            com.example.danmaku.R.layout.item_group_expandable,
            llGroupsContainer,
            false
        )
        
        // The shared expandable layout is reused. Its arrow, edit button and character container
        // are hidden, so the row behaves as a flat, selectable item.
        val cardGroupHeader = itemView.findViewById<View>(com.example.danmaku.R.id.card_group_header)
        val ivExpandArrow = itemView.findViewById<ImageView>(com.example.danmaku.R.id.iv_expand_arrow)
        val tvGroupName = itemView.findViewById<TextView>(com.example.danmaku.R.id.tv_group_name)
        val ivEditGroup = itemView.findViewById<ImageView>(com.example.danmaku.R.id.iv_edit_group)
        val ivGroupCheck = itemView.findViewById<ImageView>(com.example.danmaku.R.id.iv_group_check)
        val llCharactersContainer = itemView.findViewById<LinearLayout>(com.example.danmaku.R.id.ll_characters_container)
        
        // 隐藏展开箭头
        ivExpandArrow.visibility = View.GONE
        
        // 隐藏编辑按钮
        ivEditGroup.visibility = View.GONE
        
        tvGroupName.text = groupName
        
        // 隐藏角色容器
        llCharactersContainer.visibility = View.GONE
        
        // 设置选中状态
        val isSelected = groupName == selectedGroupName
        // Matching is by display name: only a row whose shown name equals the passed-in name gets
        // the selected icon.
        updateGroupCheckIcon(ivGroupCheck, isSelected)
        
        // 保存分组名称
        itemView.tag = groupName
        
        // 选择按钮点击事件
        val selectClickListener = View.OnClickListener {
            // Each listener captures its own row's name, so the result is always the tapped
            // group's display name.
            selectedGroupName = groupName
            // 返回结果
            val resultIntent = Intent()
            resultIntent.putExtra(EXTRA_SELECTED_GROUP, selectedGroupName)
            // The name goes back under the same extra key the caller used to pass the current
            // selection in.
            setResult(RESULT_OK, resultIntent)
            finish()
        }
        
        ivGroupCheck.setOnClickListener(selectClickListener)
        // The header and the check icon share one listener, so tapping either selects the group.
        cardGroupHeader.setOnClickListener(selectClickListener)
        
        groupViews[groupName] = itemView
        llGroupsContainer.addView(itemView)
    }
    
    private fun updateGroupCheckIcon(imageView: ImageView, isChecked: Boolean) {
        if (isChecked) {
            imageView.setImageResource(com.example.danmaku.R.drawable.ticknewselected)
        } else {
            imageView.setImageResource(com.example.danmaku.R.drawable.ticknew)
        }
        // The icon is made visible whether or not it is checked; only the drawable differs.
        imageView.visibility = View.VISIBLE
    }
}
