/*
 * Displays chat messages in a RecyclerView, giving user and assistant messages different row
 * layouts based on isUser. getItemViewType maps each position to one of two view-type codes,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder writes the text into
 * msg_content. The adapter keeps the given list reference, so edits to that list show only after
 * the adapter is notified.
 */
package com.example.danmaku.app.ui.localtest

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R

class MessageAdapter(private val messages: List<LocalTestMessage>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_USER = 1
        private const val VIEW_TYPE_ASSISTANT = 2
    }

    class UserMessageViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class AssistantMessageViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Any message without isUser set gets the assistant layout.
     */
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
        val msg = messages[position]
        // Both layouts need a TextView with id msg_content; the holders cache no views, so every
        // bind repeats this lookup.
        val tv = holder.itemView.findViewById<TextView>(R.id.msg_content)
        tv.text = msg.content
    }

    override fun getItemCount(): Int = messages.size
}
