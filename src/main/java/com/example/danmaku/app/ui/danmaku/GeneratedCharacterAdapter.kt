/*
 * Binds a list of character JSON objects to square cards showing a circular avatar, a gender icon,
 * the group tag, a merged description and a one-way add button. Each bind reads the added state
 * from RolePromptManager, and the button's tag records its current state. A click on a
 * not-yet-added button switches it to added and reports onCheckedChange(character, true,
 * groupName). The callback never reports false. updateCharacters refills the same list object
 * given to the constructor, so the caller's list changes too.
 */
package com.example.danmaku.app.ui.danmaku

import android.graphics.Color
import android.graphics.Outline
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.danmaku.R
import com.example.danmaku.app.utils.RolePromptManager

import org.json.JSONObject

/**
 * AI生成的角色适配器
 * 正方形卡片，带有“添加”/“已添加”按钮
 */
class GeneratedCharacterAdapter(
    private val characters: MutableList<JSONObject>,
    private val groupName: String,
    private val onCheckedChange: (JSONObject, Boolean, String) -> Unit
) : RecyclerView.Adapter<GeneratedCharacterAdapter.CharacterViewHolder>() {

    /**
     * Looks up the card's child views once per inflated item, so rebinding does not repeat
     * findViewById.
     */
    class CharacterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAvatar: ImageView = view.findViewById(R.id.iv_avatar)
        val tvName: TextView = view.findViewById(R.id.tv_name)
        val ivGender: ImageView = view.findViewById(R.id.iv_gender)
        val tvTag: TextView = view.findViewById(R.id.tv_tag)
        val tvDescription: TextView = view.findViewById(R.id.tv_description)
        val btnAdd: TextView = view.findViewById(R.id.btn_add)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CharacterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_generated_character_square, parent, false)
        return CharacterViewHolder(view)
    }

    override fun onBindViewHolder(holder: CharacterViewHolder, position: Int) {
        val character = characters[position]

        // 设置头像为圆形
        // 为ImageView设置圆形轮廓
        holder.ivAvatar.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // 使用较小的维度作为圆形直径
                val size = minOf(view.width, view.height)
                if (size > 0) {
                    outline.setOval(0, 0, size, size)
                } else {
                    // 如果视图尺寸无效，使用默认尺寸48dp
                    val defaultSize = (48 * view.context.resources.displayMetrics.density).toInt()
                    outline.setOval(0, 0, defaultSize, defaultSize)
                }
            }
        }
        holder.ivAvatar.clipToOutline = true

        // 获取角色信息
        val name = character.optString("name", "未知角色")
        val personality = character.optString("personality", "")
        val appearance = character.optString("appearance", "")
        val speechStyle = character.optString("speechStyle", "")
        val hobbies = character.optString("hobbies", "")
        val imageUrl = character.optString("imageUrl", "")
        val sex = character.optString("sex", "")
        
        // 加载图片
        if (imageUrl.isNotEmpty()) {
            Glide.with(holder.itemView.context)
                .load(imageUrl)
                .placeholder(R.drawable.characteravator)
                .error(R.drawable.characteravator)
                .into(holder.ivAvatar)
        } else {
            holder.ivAvatar.setImageResource(R.drawable.characteravator)
        }
        holder.tvName.text = name
        
        // 根据性别显示性别图标
        val isFemale = sex == "女"
        if (isFemale) {
            holder.ivGender.setImageResource(R.drawable.girl)
            holder.ivGender.visibility = View.VISIBLE
        } else {
            holder.ivGender.setImageResource(R.drawable.boy)
            holder.ivGender.visibility = View.VISIBLE
        }
        
        // 显示标签（分组名称）
        holder.tvTag.text = "#$groupName"
        holder.tvTag.visibility = View.VISIBLE
        
        // 显示描述（合并所有信息）
        val descriptionParts = mutableListOf<String>()
        if (personality.isNotEmpty()) descriptionParts += personality
        if (appearance.isNotEmpty()) descriptionParts += appearance
        if (speechStyle.isNotEmpty()) descriptionParts += speechStyle
        if (hobbies.isNotEmpty()) descriptionParts += hobbies
        // Non-empty fields are joined in a fixed order: personality "A" and hobbies "B" give
        // "A，B". If all four are empty, a placeholder text is shown.
        val fullDescription = if (descriptionParts.isEmpty()) {
            "角色描述"
        } else {
            descriptionParts.joinToString("，")
        }
        holder.tvDescription.text = fullDescription

        // The lookup uses an empty-string fallback, not the display fallback, so a character
        // without a name is looked up as "".
        val characterName = character.optString("name", "")
        // Any failure in the lookup is treated as not added, so the button shows "添加".
        val isChecked = try {
            val context = holder.itemView.context
            RolePromptManager.isCharacterEnabled(context, characterName)
        } catch (e: Exception) {
            false
        }
        updateAddButton(holder.btnAdd, isChecked)

        // 点击按钮：变为已添加而不是取消添加
        holder.btnAdd.setOnClickListener {
            // setOnClickListener makes the view clickable again even after updateAddButton
            // disabled it. This tag check is what keeps an added button from firing the callback
            // again.
            val isAdded = holder.btnAdd.tag as? Boolean ?: false
            if (!isAdded) {
                // 点击后变为已添加状态
                updateAddButton(holder.btnAdd, true)
                // Only the button and the callback change here. On the next bind, the state is
                // read from RolePromptManager again.
                onCheckedChange(character, true, groupName)
            }
            // 如果已经是已添加状态，点击无效果
        }
        holder.btnAdd.tag = isChecked
    }

    override fun getItemCount(): Int = characters.size

    /**
     * Clears and refills the list shared with the constructor argument, then rebinds every visible
     * item.
     */
    fun updateCharacters(newCharacters: List<JSONObject>) {
        characters.clear()
        characters.addAll(newCharacters)
        notifyDataSetChanged()
    }

    /**
     * Sets the label, colours, background and clickability for the state, and stores the state in
     * the tag for the click handler.
     */
    private fun updateAddButton(button: TextView, isAdded: Boolean) {
        if (isAdded) {
            button.text = "已添加"
            button.setTextColor(Color.parseColor("#666666"))
            button.setBackgroundResource(R.drawable.button_added_background)
            button.isClickable = false // 不可取消
        } else {
            button.text = "添加"
            button.setTextColor(Color.parseColor("#FFFFFF"))
            button.setBackgroundResource(R.drawable.button_add_background)
            button.isClickable = true
        }
        button.tag = isAdded
    }
}
