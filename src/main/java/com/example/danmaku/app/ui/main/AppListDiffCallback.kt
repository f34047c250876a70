package com.example.danmaku.app.ui.main

import androidx.recyclerview.widget.DiffUtil
import com.example.danmaku.app.data.model.AppList

/**
 * 同一应用以包名区分；名称或图标变化才算内容变化
 */
class AppListDiffCallback : DiffUtil.ItemCallback<AppList>() {
    override fun areItemsTheSame(oldItem: AppList, newItem: AppList): Boolean {
        return oldItem.packageName == newItem.packageName
    }

    override fun areContentsTheSame(oldItem: AppList, newItem: AppList): Boolean {
        return oldItem == newItem
    }
}
