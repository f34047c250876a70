/*
 * Backs a ViewPager2 carousel with fragments hosted by the given activity; FragmentStateAdapter
 * asks getItemCount for the page count and calls createFragment once for each page position.
 */
package com.example.danmaku.app.ui.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.example.danmaku.app.data.model.AppList

/**
 * 轮播适配器
 */
class SlidingWindowAdapter (fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
    private val appList : List<AppList> = emptyList()

    override fun getItemCount(): Int {
        return 0
    }

    override fun createFragment(position: Int): Fragment {

        return Fragment()
    }
}
