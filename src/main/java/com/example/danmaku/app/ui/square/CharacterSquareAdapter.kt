/*
 * Shows character square entries as item_character rows and turns taps into calls to the three
 * constructor callbacks. Each bind fills the row from the item at that position and resets every
 * click listener, so a recycled row never acts on an earlier item. Favorite and add taps change
 * the shared item objects in place before calling back.
 */
package com.example.danmaku.app.ui.square

import android.graphics.Color
import android.graphics.Outline
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.utils.ImageLoader
import com.example.danmaku.app.utils.RolePromptManager

/**
 * 角色广场Adapter
 */
class CharacterSquareAdapter(
    private val characters: MutableList<CharacterSquareItem>,
    private val onFavoriteClick: (CharacterSquareItem, Boolean) -> Unit,
    private val onAddClick: (CharacterSquareItem) -> Unit,
    private val onRemoveClick: (CharacterSquareItem) -> Unit
) : RecyclerView.Adapter<CharacterSquareAdapter.CharacterViewHolder>() {

    /**
     * Finds each child view once per inflated row so that later binds reuse the references.
     */
    class CharacterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAvatar: ImageView = view.findViewById(R.id.iv_avatar)
        val tvName: TextView = view.findViewById(R.id.tv_name)
        val ivGender: ImageView = view.findViewById(R.id.iv_gender)
        val tvTag: TextView = view.findViewById(R.id.tv_tag)
        val tvDescription: TextView = view.findViewById(R.id.tv_description)
        val ivFavorite: ImageView = view.findViewById(R.id.iv_favorite)
        val btnAdd: TextView = view.findViewById(R.id.btn_add)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CharacterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_character, parent, false)
        return CharacterViewHolder(view)
    }

    override fun onBindViewHolder(holder: CharacterViewHolder, position: Int) {
        val item = characters[position]

        // 设置圆形裁剪
        holder.ivAvatar.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The diameter is the shorter side, measured from the top-left, so a 100x80 view
                // gets an 80px circle.
                val size = view.width.coerceAtMost(view.height)
                if (size > 0) {
                    outline.setOval(0, 0, size, size)
                } else {
                    // 如果尺寸还未确定，使用默认尺寸（48dp转换为像素）
                    val defaultSize = (48 * view.context.resources.displayMetrics.density).toInt()
                    outline.setOval(0, 0, defaultSize, defaultSize)
                }
            }
        }
        // Needed so the avatar is drawn inside that circle, not just its shadow.
        holder.ivAvatar.clipToOutline = true

        // 加载图片
        if (!item.imageUrl.isNullOrBlank()) {
            // 先清除之前的内容，避免显示错误的图片
            holder.ivAvatar.setImageDrawable(null)
            ImageLoader.loadImage(holder.itemView.context, item.imageUrl, holder.ivAvatar, null)
        } else {
            // 如果没有图片URL，显示默认占位图
            holder.ivAvatar.setImageResource(R.drawable.characteravator)
        }

        // 名称
        holder.tvName.text = item.name

        // 性别图标（优先使用性别字段，如果没有则根据ID生成）
        val isFemale = if (item.sex != null) {
            // Any other non-null value gets the boy icon.
            item.sex == "女"
        } else {
            // 如果没有性别字段，根据ID的hashCode生成一致的随机值
            item.id.hashCode() % 2 == 0
        }
        // With a null sex, this parity test and the tag test below always agree, so such rows show
        // the tag only beside the girl icon; a hashCode of -3 gives -1 here and 3 below, so that
        // row gets the boy icon and no tag.
        if (isFemale) {
            holder.ivGender.setImageResource(R.drawable.girl)
        } else {
            holder.ivGender.setImageResource(R.drawable.boy)
        }

        // 标签（ID的hashCode为偶数时显示，否则不显示）
        if (Math.abs(item.id.hashCode()) % 2 == 0) {
            holder.tvTag.text = "#热门"
            holder.tvTag.visibility = View.VISIBLE
        } else {
            // Set in both branches because a recycled row may keep the previous item's visibility.
            holder.tvTag.visibility = View.GONE
        }

        // 描述
        holder.tvDescription.text = item.description

        // 收藏状态
        updateFavoriteIcon(holder.ivFavorite, item.isFavorite)
        // Flips the bound item in place, redraws the icon, then reports the new value.
        holder.ivFavorite.setOnClickListener {
            item.isFavorite = !item.isFavorite
            updateFavoriteIcon(holder.ivFavorite, item.isFavorite)
            onFavoriteClick(item, item.isFavorite)
        }

        // 添加/移除按钮状态
        val isCharacterEnabled = try {
            // The stored state overrides item.isAdded on every bind, so a local change survives a
            // rebind only if RolePromptManager reports it; an exception shows the row as not
            // added.
            RolePromptManager.isCharacterEnabled(holder.itemView.context, item.id)
        } catch (e: Exception) {
            false
        }
        item.isAdded = isCharacterEnabled
        updateAddButton(holder.btnAdd, item.isAdded)
        holder.btnAdd.setOnClickListener {
            // Removal leaves the item and button as they are; the row changes only when a later
            // bind reads the stored state.
            if (item.isAdded) {
                // 已添加状态，点击移除
                onRemoveClick(item)
            } else {
                // 未添加状态，点击添加
                item.isAdded = true
                // Redrawn before onAddClick so the button flips even if the callback stores
                // nothing yet.
                updateAddButton(holder.btnAdd, item.isAdded)
                onAddClick(item)
            }
        }
    }

    private fun updateFavoriteIcon(imageView: ImageView, isFavorite: Boolean) {
        if (isFavorite) {
            imageView.setImageResource(R.drawable.likinglighting)
        } else {
            imageView.setImageResource(R.drawable.liking)
        }
    }

    private fun updateAddButton(button: TextView, isAdded: Boolean) {
        if (isAdded) {
            // 已添加状态：显示灰色"已添加"
            button.text = "已添加"
            button.setTextColor(Color.parseColor("#666666"))
            button.setBackgroundResource(R.drawable.button_added_background)
            button.isClickable = true  // 允许点击移除
        } else {
            // 未添加状态：显示白色"添加"
            button.text = "添加"
            button.setTextColor(Color.parseColor("#FFFFFF"))
            button.setBackgroundResource(R.drawable.button_add_background)
            button.isClickable = true  // 允许点击添加
        }
    }

    override fun getItemCount(): Int = characters.size

    /**
     * Clears, then refills the list the adapter reads and rebinds every row; passing that same
     * list in would leave it empty, since clear runs first.
     */
    fun updateCharacters(newCharacters: List<CharacterSquareItem>) {
        characters.clear()
        characters.addAll(newCharacters)
        notifyDataSetChanged()
    }
}
