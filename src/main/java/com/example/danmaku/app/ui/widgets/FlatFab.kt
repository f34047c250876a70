package com.example.danmaku.app.ui.widgets

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * 无阴影的悬浮按钮（floating_menu 的 mainButton，FloatingMenuView 以 FloatingActionButton 使用）
 */
class FlatFab @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.floatingActionButtonStyle
) : FloatingActionButton(context, attrs, defStyleAttr) {

    init {
        compatElevation = 0f
    }
}
