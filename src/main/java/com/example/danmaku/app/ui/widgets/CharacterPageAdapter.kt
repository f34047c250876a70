/*
 * Groups the character names into pages of three cards for a horizontally paged RecyclerView, and
 * binds each card's name, image and click handler. getItemCount rounds the page count up.
 * onBindViewHolder maps a page position and a slot from 0 to 2 to a flat index into
 * characterNames, and hides any slot past the end of the list. The selection callback receives
 * that flat index, not the page position. PageViewHolder keeps three parallel lists of cards,
 * images and labels, and the bind loop indexes them up to itemsPerPage, so their sizes must match
 * it.
 */
package com.example.danmaku.app.ui.widgets

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.danmaku.R
import com.example.danmaku.app.utils.ImageCache
import com.example.danmaku.app.utils.ImageLoader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlin.math.ceil

/**
 * 角色选择器的适配器
 * 每个页面显示3个角色
 *
 * @param characterNames 角色名称列表
 * @param onCharacterSelected 角色选择回调
 */
class CharacterPageAdapter(
    private val characterNames: List<String>,
    private val onCharacterSelected: (Int) -> Unit
) : RecyclerView.Adapter<CharacterPageAdapter.PageViewHolder>() {

    // 每页显示的角色数量
    private val itemsPerPage = 3

    override fun getItemCount(): Int {
        // Rounds up so a partial last page still gets its own page: 4 names give 4 / 3.0 = 1.33,
        // which rounds up to 2 pages. An empty list gives 0 pages, so nothing is bound.
        return ceil(characterNames.size / itemsPerPage.toDouble()).toInt()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        // Inflated with attachToRoot false because RecyclerView attaches the item view itself.
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_character_page, parent, false
        )
        return PageViewHolder(view)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        // First flat index on this page: page 1 starts at 1 * 3 = 3.
        val startIndex = position * itemsPerPage
        
        // 对每个页面的3个角色项进行绑定
        for (i in 0 until itemsPerPage) {
            val characterIndex = startIndex + i
            val card = holder.cards[i]
            val image = holder.imageViews[i]
            val name = holder.nameViews[i]
            
            // With 4 names, slot 0 of page 1 is index 3 and is shown, while slots 1 and 2 would be
            // indices 4 and 5, so they take the else branch. Visibility is set in both branches
            // because a recycled holder may carry a card hidden on another page.
            if (characterIndex < characterNames.size) {
                // 显示角色
                card.visibility = View.VISIBLE
                name.text = characterNames[characterIndex]
                
                val characterName = characterNames[characterIndex]
                
                // 根据角色名称设置不同的图片URL，未匹配时使用默认图片
                val baseUrl = "https://assets.example/trans/fanfan-starter/frames/"
                // Chooses the image path by exact name match, and any other name falls back to the
                // first entry's image.
                val imageUrl = when (characterName) {
                    "璃音" -> "${baseUrl}liyin/001/oragin.png"
                    "泽鸽" -> "${baseUrl}zege/001/oragin.png"
                    "熊猫" -> "${baseUrl}xiongmao/001/oragin.png"
                    "斯塔格" -> "${baseUrl}man/001/oragin.png"
                    else -> "${baseUrl}liyin/001/oragin.png"
                }
                
                // 记录图片URL
                Log.d("CharacterSelectionDialog", "角色索引: $characterIndex, 角色名称: $characterName, 图片URL: $imageUrl")
                
                // 检查图片是否已缓存
                CoroutineScope(Dispatchers.IO).launch {
                    // Only logs the cache state and does not affect the load below. A new
                    // IO-dispatcher scope is created on every bind.
                    val isCached = ImageCache.hasImage(imageUrl)
                    Log.d("CharacterSelectionDialog", "角色 $characterIndex 图片缓存状态: $isCached")
                }
                
                // Cleared before loading so a recycled card does not keep showing a previous
                // character's picture.
                image.setImageDrawable(null)
                ImageLoader.loadImage(card.context, imageUrl, image, null)
                
                // 设置点击事件
                card.setOnClickListener {
                    // Captures this bind's characterIndex. Rebinding replaces the listener, so a
                    // recycled card always reports the character it currently shows.
                    onCharacterSelected(characterIndex)
                }
            } else {
                // 隐藏多余的卡片
                card.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * ViewHolder类，用于显示单页的3个角色项
     */
    class PageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // 卡片容器列表
        val cards: List<CardView> = listOf(
            view.findViewById(R.id.character_card_1),
            view.findViewById(R.id.character_card_2),
            view.findViewById(R.id.character_card_3)
        )
        
        // 图片视图列表
        val imageViews: List<ImageView> = listOf(
            view.findViewById(R.id.character_image_1),
            view.findViewById(R.id.character_image_2),
            view.findViewById(R.id.character_image_3)
        )
        
        // 文本视图列表
        val nameViews: List<TextView> = listOf(
            view.findViewById(R.id.character_name_1),
            view.findViewById(R.id.character_name_2),
            view.findViewById(R.id.character_name_3)
        )
    }
}
