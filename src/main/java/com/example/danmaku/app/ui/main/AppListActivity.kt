/*
 * Shows a fixed catalogue of eight apps in a two-column grid. The list is built in code and handed
 * to AppListAdapter through submitList, which diffs it with AppListDiffCallback. The back arrow
 * finishes the activity.
 */
package com.example.danmaku.app.ui.main

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import com.example.danmaku.R
import com.example.danmaku.app.data.model.AppList
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.databinding.ActivityAppListBinding

class AppListActivity : BaseActivity() {

    private lateinit var binding: ActivityAppListBinding
    private lateinit var adapter: AppListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        // With view binding, binding.root must be passed to setContentView before the bound views
        // are used.
        binding = ActivityAppListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupRecyclerView()
        setupBackButton()
    }


    private fun setupRecyclerView() {
        adapter = AppListAdapter { appItem ->
        }

        binding.recyclerView.apply {
            layoutManager = GridLayoutManager(this@AppListActivity, 2) // 2列网格
            // The adapter is qualified with this@AppListActivity because inside apply, plain
            // adapter would refer to the RecyclerView's own property.
            adapter = this@AppListActivity.adapter
        }

        // 应用列表数据
        val appList = listOf(
            AppList("恋与深空", R.drawable.papeevol,  "lysk"),
            AppList("恋与制作人", R.drawable.mrlove_icon, "evol"),
            AppList("无限暖暖", R.drawable.infinity_nikki_icon,  "infinity_nikki"),
            AppList("重返未来：1999", R.drawable.reverse1999_icon,  "reverse1999"),
            AppList("绝区：零", R.drawable.zzz_icon,  "zzz"),
            AppList("崩坏：星穹铁道", R.drawable.starrail_icon, "starrail"),
            AppList("原神", R.drawable.yuanshen, "yuanshen"),
            AppList("纸嫁衣", R.drawable.paper_bride_icon, "paper_bride")
        )

        adapter.submitList(appList)
    }

    private fun setupBackButton() {
        binding.ivBack.setOnClickListener {
            finish()
        }
    }
}
