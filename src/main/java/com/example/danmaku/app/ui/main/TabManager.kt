/*
 * Tracks which of four bottom tabs is active and sets every tab icon to its selected or plain
 * drawable to match. The init block selects HOME right away, so the icons agree with the default
 * state before any user action. selectTab is the only place the active tab changes, and
 * getCurrentTab returns the last value it was given.
 */
package com.example.danmaku.app.ui.main

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import android.widget.LinearLayout

import com.example.danmaku.R

class TabManager(
    private val tabHome: LinearLayout,
    private val tabSquare: LinearLayout,
    private val tabSetting: LinearLayout,
    private val tabMine: LinearLayout,
    private val ivHome: ImageView,
    private val ivSquare: ImageView,
    private val ivSetting: ImageView,
    private val ivMine: ImageView,
    private val bottomTabBar: LinearLayout
) {

    enum class TabType {
        HOME, SQUARE, SETTING, MINE
    }

    /**
     * Changed only by selectTab, so right after construction getCurrentTab returns HOME.
     */
    private var currentTab = TabType.HOME

    fun getCurrentTab(): TabType = currentTab

    /**
     * Calling selectTab here rather than only setting the field makes the four ImageViews show the
     * HOME icon set as soon as the manager is built.
     */
    init {
        currentTab = TabType.HOME
        // 初次进入时刷新图标
        selectTab(TabType.HOME)
    }

    /**
     * Each branch sets all four icons, not just the new tab's, so the outcome never depends on the
     * previous tab: going from SETTING to MINE turns settings back to its plain icon and lights up
     * mine. Reselecting the current tab just reloads the same drawables.
     */
    fun selectTab(tabType: TabType) {
        currentTab = tabType

        when (tabType) {
            // Each tab swaps between a plain and a lit drawable: here HOME uses homeselected and
            // the other three use their plain icons; the SQUARE branch instead lights square
            // (lighting) and shows home as main.
            TabType.HOME -> {
                updateTabIcon(ivHome, R.drawable.homeselected)
                updateTabIcon(ivSquare, R.drawable.unlighting)
                updateTabIcon(ivSetting, R.drawable.setting)
                updateTabIcon(ivMine, R.drawable.me)
            }
            TabType.SQUARE -> {
                updateTabIcon(ivHome, R.drawable.main)
                updateTabIcon(ivSquare, R.drawable.lighting)
                updateTabIcon(ivSetting, R.drawable.setting)
                updateTabIcon(ivMine, R.drawable.me)
            }
            TabType.SETTING -> {
                updateTabIcon(ivHome, R.drawable.main)
                updateTabIcon(ivSquare, R.drawable.unlighting)
                updateTabIcon(ivSetting, R.drawable.settingselected)
                updateTabIcon(ivMine, R.drawable.me)
            }
            TabType.MINE -> {
                updateTabIcon(ivHome, R.drawable.main)
                updateTabIcon(ivSquare, R.drawable.unlighting)
                updateTabIcon(ivSetting, R.drawable.setting)
                updateTabIcon(ivMine, R.drawable.meselected)
            }
        }
    }

    /**
     * Sets the image synchronously through ImageView, so, like any Android view call, this must
     * run on the main thread.
     */
    private fun updateTabIcon(imageView: ImageView, drawableRes: Int) {
        imageView.setImageResource(drawableRes)
    }

    private fun updateTabBarBackground(colorHex: String) {
        val background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.parseColor(colorHex))
            // 仅顶部两个角有圆角，底部为 0 px
            cornerRadii = floatArrayOf(
                dpToPx(14f), dpToPx(14f),  // top-left
                dpToPx(14f), dpToPx(14f),  // top-right
                0f, 0f,                    // bottom-right
                0f, 0f                     // bottom-left
            )
        }
        bottomTabBar.background = background
    }



    private fun dpToPx(dp: Float): Float {
        return dp * bottomTabBar.context.resources.displayMetrics.density
    }
}
