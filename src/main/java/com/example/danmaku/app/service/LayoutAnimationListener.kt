package com.example.danmaku.app.service

import android.animation.ValueAnimator
import android.view.WindowManager

    /**
     * Forwards every animation frame to applyLayoutAnimation with the four ints, which stay fixed
     * from construction.
     */
    internal class LayoutAnimationListener(private val params: WindowManager.LayoutParams, private val first: Int, private val second: Int, private val third: Int, private val fourth: Int, private val service: DanmakuService) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animator: ValueAnimator) {
            applyLayoutAnimation(params, first, second, third, fourth, service, animator)
        }
    }
