/*
 * Scrolls each posted text as a white label from just past the right edge until it is fully off
 * the left edge, at a random height, then removes the label when its animation ends. Calls made
 * before the first layout are re-posted until the view has a size.
 */
package com.example.danmaku.app.ui.localtest

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.math.max
import kotlin.random.Random

/**
 * 负责渲染右向左滚动的弹幕文本。
 */
class DanmakuOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * One clock-seeded source picks both the vertical offset and the duration of every label.
     */
    private val random = Random(System.currentTimeMillis())

    fun postDanmaku(text: String) {
        if (text.isBlank()) {
            return
        }
        if (width == 0 || height == 0) {
            // 首次布局尚未完成，稍后重试。
            post { postDanmaku(text) }
            return
        }

        val textView = TextView(context).apply {
            setTextColor(Color.WHITE)
            setShadowLayer(4f, 2f, 2f, Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setText(text.trim())
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
        }

        addView(textView)

        // Unspecified specs give the text's natural size before layout, which endX and maxTop
        // need.
        textView.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )

        val startX = width.toFloat()
        val endX = -textView.measuredWidth.toFloat()
        val maxTop = max(0, height - textView.measuredHeight)
        // The guard is needed because nextInt(0) throws. For example, height 600 and text height
        // 40 give an offset in 0..559. Text taller than the view pins to the top.
        val topOffset = if (maxTop > 0) random.nextInt(maxTop) else 0

        textView.translationX = startX
        textView.translationY = topOffset.toFloat()

        // The duration falls between 9000 and 11999 ms. Wider texts travel farther in that time,
        // so they move faster.
        val durationMs = 9_000L + random.nextInt(3_000)

        val animator = ObjectAnimator.ofFloat(textView, "translationX", startX, endX).apply {
            duration = durationMs
            interpolator = LinearInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Without this, finished labels would pile up as children.
                    removeView(textView)
                }
            })
        }
        animator.start()
    }
}
