/*
 * Decides whether two danmaku TextViews will overlap, using per-view data stored in tags: the
 * plain tag holds the type, and keyed tags hold start time, start x, end x and duration, each
 * defaulting to 0 when missing. willHit filters by type, visibility and start-time gap. For
 * scrolling types, it then predicts each view's rectangle by linear interpolation and compares
 * horizontal edges at two moments.
 */
package com.example.danmaku.app.utils

import android.graphics.RectF
import android.view.View
import android.widget.TextView
import com.example.danmaku.R
import kotlin.math.abs

object DanmakuUtils {

    // 弹幕类型常量
    const val TYPE_SCROLL_RL = 1 // 右左
    const val TYPE_SCROLL_LR = 2 // 左右
    const val TYPE_FIX_TOP = 3   // 上固定
    const val TYPE_FIX_BOTTOM = 4 // 下固定

    fun willHit(d1: TextView, d2: TextView, duration: Int, currTime: Int): Boolean {
        // A missing or non-Int tag counts as right-to-left scrolling.
        val type1 = (d1.tag as? Int) ?: TYPE_SCROLL_RL
        val type2 = (d2.tag as? Int) ?: TYPE_SCROLL_RL

        if (type1 != type2) return false
        if (isOutside(d1)) return false

        val start1 = getStartTime(d1)
        val start2 = getStartTime(d2)
        val timeDiff = start2 - start1

        // timeDiff < 0 表示 d2 先于 d1 出现，此时视为碰撞
        if (timeDiff < 0) return true
        // Start times at least one duration apart never collide, e.g. starts 0 and 4000 with a
        // duration of 4000.
        if (abs(timeDiff) >= duration) return false

        // 固定弹幕逻辑：因为位置不移动，只要时间有重叠就碰撞
        if (type1 == TYPE_FIX_TOP || type1 == TYPE_FIX_BOTTOM) return true

        // 滚动弹幕：检查两个关键时刻的 Rect 是否相交
        return checkHitAtTime(d1, d2, currTime) || checkHitAtTime(d1, d2, start1 + duration)
    }

    private fun checkHitAtTime(d1: TextView, d2: TextView, time: Int): Boolean {
        val r1 = getRectAtTime(d1, time)
        val r2 = getRectAtTime(d2, time)
        val t1 = (d1.tag as? Int) ?: TYPE_SCROLL_RL
        val t2 = (d2.tag as? Int) ?: TYPE_SCROLL_RL
        return checkHit(t1, t2, r1, r2)
    }

    private fun getRectAtTime(view: TextView, time: Int): RectF {
        val start = getStartTime(view)
        val timeDiff = time - start
        val type = (view.tag as? Int) ?: TYPE_SCROLL_RL

        val startX = getStartX(view)
        val endX = getEndX(view)
        val y = view.y

        // x 随时间线性变化
        val progress = (timeDiff.toFloat() / getDuration(view)).coerceIn(0f, 1f)
        // progress is clamped to 0..1, so the view sits at startX before its start and at endX
        // after it; e.g. with startX 1080 and endX -200, 2000ms into a 4000ms run gives x 440.
        val x = if (type == TYPE_SCROLL_RL || type == TYPE_SCROLL_LR) {
            startX + (endX - startX) * progress
        } else {
            startX
        }

        return RectF(x, y, x + view.width, y + view.height)
    }

    private fun checkHit(type1: Int, type2: Int, rect1: RectF, rect2: RectF): Boolean {
        if (type1 != type2) return false
        return when (type1) {
            // Only horizontal edges are compared; the y positions in the rectangles are not used.
            TYPE_SCROLL_RL -> rect2.left < rect1.right // 新左边 < 旧右边
            TYPE_SCROLL_LR -> rect2.right > rect1.left // 新右边 > 旧左边
            else -> false
        }
    }

    private fun isOutside(view: TextView): Boolean {
        // Compares x against the container's width.
        val containerWidth = (view.parent as? View)?.width ?: view.resources.displayMetrics.widthPixels
        // Falls back to the screen width when the parent is not a View.
        return view.x + view.width < 0 || view.x > containerWidth
    }

    private fun getStartTime(view: TextView): Int = (view.getTag(R.id.tag_start_time) as? Int) ?: 0
    private fun getStartX(view: TextView): Float = (view.getTag(R.id.tag_start_x) as? Float) ?: 0f
    private fun getEndX(view: TextView): Float = (view.getTag(R.id.tag_end_x) as? Float) ?: 0f
    private fun getDuration(view: TextView): Int = (view.getTag(R.id.tag_duration) as? Int) ?: 0
}
