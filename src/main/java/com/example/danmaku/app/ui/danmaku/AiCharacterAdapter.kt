/*
 * Shows each AiCharacterInfo as a card whose background image and text colours reflect its
 * isEnabled flag. A tap flips isEnabled on the list element itself, repaints that holder directly
 * and reports the new value through onCharacterToggle, without notifying the adapter. The list
 * passed in is mutated in place by both toggling and removeCharacter, and getCharacters returns a
 * copy of it.
 */
package com.example.danmaku.app.ui.danmaku

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.data.model.AiCharacterInfo

class AiCharacterAdapter(
    private val characters: MutableList<AiCharacterInfo>,
    private val onCharacterToggle: (AiCharacterInfo, Boolean) -> Unit,
    private val onCharacterDelete: (AiCharacterInfo) -> Unit
) : RecyclerView.Adapter<AiCharacterAdapter.CharacterViewHolder>() {

    class CharacterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCharacterName: TextView = view.findViewById(R.id.tv_character_name)
        val tvCharacterPersonality: TextView = view.findViewById(R.id.tv_character_personality)
        val ivCharacterAvatar: ImageView = view.findViewById(R.id.iv_character_avatar)
        val ivBackground: ImageView = view.findViewById(R.id.iv_background)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CharacterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ai_character, parent, false)
        return CharacterViewHolder(view)
    }

    /**
     * The click listener is replaced on every bind, so it always captures the character currently
     * shown by this holder.
     */
    override fun onBindViewHolder(holder: CharacterViewHolder, position: Int) {
        val character = characters[position]
        
        // 设置角色信息
        holder.tvCharacterName.text = character.name
        holder.tvCharacterPersonality.text = character.personality
        
        // 使用fitXY缩放模式，使背景图片填满整个区域
        holder.ivBackground.scaleType = ImageView.ScaleType.FIT_XY
        
        // 设置背景和文字颜色（根据选择状态）
        if (character.isEnabled) {
            // 选择状态：使用 bacselected 背景，文字白色
                holder.ivBackground.setImageResource(R.drawable.bacselected)
            holder.tvCharacterName.setTextColor(Color.parseColor("#FFFFFF"))
            // #CCFFFFFF is white at alpha 0xCC (204 of 255), so the personality text is slightly
            // dimmer than the name.
            holder.tvCharacterPersonality.setTextColor(Color.parseColor("#CCFFFFFF"))
            } else {
            // 未选择状态：使用 bacunselected 背景，文字红色 #730B0C / #750A08
                holder.ivBackground.setImageResource(R.drawable.bacunselected)
            // Color.parseColor treats six-digit codes as fully opaque, so these values match the
            // ones in the click branch below.
            holder.tvCharacterName.setTextColor(Color.parseColor("#ff730b0c"))
            holder.tvCharacterPersonality.setTextColor(Color.parseColor("#ff750a08"))
        }
        
        // 单击切换选中状态
        holder.itemView.setOnClickListener {
            // 切换选中状态
            character.isEnabled = !character.isEnabled
            
            // 重新设置背景和文字颜色
            holder.ivBackground.scaleType = ImageView.ScaleType.FIT_XY
            if (character.isEnabled) {
                // 选择状态：使用 bacselected 背景，文字白色
                holder.ivBackground.setImageResource(R.drawable.bacselected)
                holder.tvCharacterName.setTextColor(Color.parseColor("#FFFFFF"))
                holder.tvCharacterPersonality.setTextColor(Color.parseColor("#CCFFFFFF"))
                } else {
                // 未选择状态：使用 bacunselected 背景，文字红色
                holder.ivBackground.setImageResource(R.drawable.bacunselected)
                holder.tvCharacterName.setTextColor(Color.parseColor("#730B0C"))
                holder.tvCharacterPersonality.setTextColor(Color.parseColor("#750A08"))
            }
            
            // 通知外部选中状态变化
            onCharacterToggle(character, character.isEnabled)
        }
    }

    override fun getItemCount(): Int = characters.size

    fun removeCharacter(character: AiCharacterInfo) {
        // indexOf matches by equals and takes the first match; if the character is absent, nothing
        // happens and no notification is sent.
        val position = characters.indexOf(character)
        if (position != -1) {
            characters.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * The copy protects the adapter's list from structural changes by callers, but its elements
     * are the same objects that toggling mutates.
     */
    fun getCharacters(): List<AiCharacterInfo> = characters.toList()
}
