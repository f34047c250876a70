/*
 * Gives a view a circular outline anchored at its top-left corner, with a diameter equal to its
 * shorter side; for example, a 200×120 px view gets a 120 px circle.
 */
package com.example.danmaku.app.ui.danmaku

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class CircleOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // 确保使用View的实际尺寸，如果View已经有尺寸，使用实际尺寸
        val size = if (view.width > 0 && view.height > 0) {
            minOf(view.width, view.height)
        } else {
            // 如果View还没有布局，使用48dp作为默认尺寸
            val fabSize = (48 * view.context.resources.displayMetrics.density).toInt()
            fabSize
        }
        // 创建一个完整的椭圆（圆形）
        outline.setOval(0, 0, size, size)
    }
}
