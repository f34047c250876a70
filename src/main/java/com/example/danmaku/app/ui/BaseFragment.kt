/*
 * Keeps the font scale at 1.0 when the configuration changes; density is not touched here, so
 * fragments use whatever values the host activity has set.
 */
package com.example.danmaku.app.ui

import android.content.Context
import android.content.res.Configuration
import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fragment 沿用宿主 Activity 设置的 density
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // 确保字体不被系统改变
        if (newConfig.fontScale != 1.0f) {
            newConfig.fontScale = 1.0f
        }
        super.onConfigurationChanged(newConfig)
    }
}
