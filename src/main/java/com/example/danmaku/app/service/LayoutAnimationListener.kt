/*
 * Passes every animation frame, with the fixed start and end coordinates, layout params and
 * service, to applyLayoutAnimation, keeping no state of its own between frames.
 */
package com.example.danmaku.app.service

import android.animation.ValueAnimator
import android.view.WindowManager

    internal class LayoutAnimationListener(private val params: WindowManager.LayoutParams, private val fromX: Int, private val fromY: Int, private val toX: Int, private val toY: Int, private val service: DanmakuService) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animator: ValueAnimator) {
            applyLayoutAnimation(params, fromX, fromY, toX, toY, service, animator)
        }
    }
