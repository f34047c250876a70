package com.example.danmaku.app.service

import android.animation.ValueAnimator
import android.view.WindowManager

    /**
     * Same as LayoutAnimationListener, but each frame goes to applyLayoutAnimationAlt; the four
     * ints never change after construction.
     */
    internal class LayoutAnimationListenerAlt(private val params: WindowManager.LayoutParams, private val first: Int, private val second: Int, private val third: Int, private val fourth: Int, private val service: DanmakuService) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animator: ValueAnimator) {
            applyLayoutAnimationAlt(params, first, second, third, fourth, service, animator)
        }
    }
