/*
 * Renders AppList items as icon-and-name cells using a ListAdapter, which keeps the current list
 * and computes changes with AppListDiffCallback. Each ViewHolder sets its click listener once, at
 * creation, and looks up the item only when clicked.
 */
package com.example.danmaku.app.ui.main

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.app.data.model.AppList
import com.example.danmaku.databinding.ItemAppListBinding

class AppListAdapter(
    private val onItemClick: (AppList) -> Unit
) : ListAdapter<AppList, AppListAdapter.ViewHolder>(AppListDiffCallback()) {

    inner class ViewHolder(private val binding: ItemAppListBinding) :
        RecyclerView.ViewHolder(binding.root) {

        init {
            binding.root.setOnClickListener {
                // The position is read at click time rather than captured in bind, so it stays
                // correct after items move. Clicks that arrive while the position is NO_POSITION,
                // such as during removal, are ignored.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(getItem(position))
                }
            }
        }

        fun bind(app: AppList) {
            binding.ivAppIcon.setImageResource(app.iconResId)
            binding.tvAppName.text = app.name
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding =
            ItemAppListBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }
}
