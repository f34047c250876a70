/*
 * Built like LayoutAnimationListener, but routes every frame, with its fixed start and end
 * coordinates, layout params and service, to applyLayoutAnimationAlt instead.
 */
package com.example.danmaku.app.service

import android.animation.ValueAnimator
import android.view.WindowManager

    internal class LayoutAnimationListenerAlt(private val params: WindowManager.LayoutParams, private val fromX: Int, private val fromY: Int, private val toX: Int, private val toY: Int, private val service: DanmakuService) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animator: ValueAnimator) {
            applyLayoutAnimationAlt(params, fromX, fromY, toX, toY, service, animator)
        }
    }
