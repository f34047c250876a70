/*
 * Renders an LLM chat transcript in a RecyclerView, with separate layouts for user and assistant
 * messages. getItemViewType picks the row type from isUser, and onCreateViewHolder inflates the
 * matching layout. onBindViewHolder fills in the text, caps the text width to leave room for the
 * avatar, and sets the avatar image. The user avatar URL is mutable state shared by all user rows.
 * The message list is read directly, so callers must notify the adapter themselves after changing
 * it.
 */
package com.example.danmaku.app.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.danmaku.R
import com.example.danmaku.app.utils.ImageLoader

class LLMChatMessageAdapter(
    private val messages: List<LLMChatMessage>,
    private val userAvatarUrl: String? = null,
    private val appLogoResId: Int = R.drawable.tuanzi
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    //用于更新用户头像
    private var _userAvatarUrl: String? = userAvatarUrl

    /**
     * Skips the rebind when the URL is unchanged. Otherwise notifyDataSetChanged redraws every
     * row, including assistant rows that do not use the URL.
     */
    fun setUserAvatarUrl(url: String?){
        if (_userAvatarUrl != url){
            _userAvatarUrl = url
            notifyDataSetChanged()
        }
    }

    companion object {
        private const val VIEW_TYPE_USER = 1
        private const val VIEW_TYPE_ASSISTANT = 2
    }

    override fun getItemViewType(position: Int): Int {
        return if (messages[position].isUser) VIEW_TYPE_USER else VIEW_TYPE_ASSISTANT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_USER) {
            val view = inflater.inflate(R.layout.item_llm_message_user, parent, false)
            UserMessageViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_llm_message_assistant, parent, false)
            AssistantMessageViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = messages[position]
        val contentTextView = holder.itemView.findViewById<TextView>(R.id.msg_content)
        contentTextView?.text = message.content

        // 设置最大宽度为父容器宽度减去头像和边距
        contentTextView?.let { tv ->
            val displayMetrics = tv.resources.displayMetrics
            // At density 2.0 the avatar takes 88 px and the margin takes 32 px.
            val density = displayMetrics.density

            // 计算头像占用的空间（头像宽度 + margin）
            val avatarWidth = (44 * density).toInt() // 头像宽度
            val avatarMargin = (16 * density).toInt() // margin_end 或 margin_start

            // 计算 RecyclerView 的可用宽度
            // 宽度尚未确定时使用 post 在布局完成后再获取
            val updateMaxWidth = {
                val parent = holder.itemView.parent as? android.view.View
                if (parent != null) {
                    // Both the laid-out item and the parent fallback subtract the avatar width
                    // and the margin, e.g. 1080 - 132 - 48 = 900 px.
                    var availableWidth = if (holder.itemView.width > 0) {
                        // 如果 itemView 已经布局，使用它的宽度
                        holder.itemView.width - avatarWidth - avatarMargin
                    } else {
                        // 否则尝试从父容器获取
                        parent.width - avatarWidth - avatarMargin
                    }

                    // When neither width is known yet, the result is negative. The TextView then
                    // keeps the max width it already had, which on a recycled holder is the value
                    // from an earlier bind.
                    if (availableWidth > 0) {
                        tv.setMaxWidth(availableWidth)
                    }
                }
            }

            // Measures now if either the row or its parent has a width. Otherwise it defers to
            // post, which runs the same lambda after the next layout pass, when the parent may be
            // attached.
            if (holder.itemView.width > 0 || ((holder.itemView.parent as? android.view.View)?.width ?: 0) > 0) {
                updateMaxWidth()
            } else {
                holder.itemView.post(updateMaxWidth)
            }
        }

        // 设置头像：用户消息显示用户头像，AI消息显示应用logo
        val avatarImageView = holder.itemView.findViewById<ImageView>(R.id.msg_avatar)
        avatarImageView?.let { imageView ->
            // 设置圆角
            imageView.outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
            imageView.clipToOutline = true

            if (message.isUser) {
                // 用户消息：显示用户头像
                val avatarUrl = _userAvatarUrl
                // Null or blank URLs skip ImageLoader and show the placeholder at once. This also
                // replaces any image left over from a recycled row.
                if (!avatarUrl.isNullOrBlank()) {
                    ImageLoader.loadImage(
                        holder.itemView.context,
                        avatarUrl,
                        imageView,
                        R.drawable.avater
                    )
                } else {
                    // 使用默认占位图
                    imageView.setImageResource(R.drawable.avater)
                }
            } else {
                // AI消息：显示应用logo
                imageView.setImageResource(appLogoResId)
            }
        }
    }

    override fun getItemCount(): Int = messages.size

    class UserMessageViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class AssistantMessageViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
