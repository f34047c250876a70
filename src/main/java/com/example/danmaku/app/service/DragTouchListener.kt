/*
 * Turns each touch event on a view into a call to handleDragTouch with the window layout params,
 * service, views and Ref holders. The holders are mutable boxes, so values written during one
 * event persist to later events and are shared with anyone given the same boxes.
 */
package com.example.danmaku.app.service

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

    internal class DragTouchListener(private val initialX: Ref.IntRef, private val params: WindowManager.LayoutParams, private val initialY: Ref.IntRef, private val initialTouchX: Ref.FloatRef, private val initialTouchY: Ref.FloatRef, private val isDragging: Ref.BooleanRef, private val service: DanmakuService, private val dragView: View, private val isListening: Ref.BooleanRef, private val touchDownTime: Ref.LongRef, private val speakingStateGroup: LinearLayout, private val waveView: ImageView) : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // handleDragTouch's Boolean is returned unchanged, so it decides whether the touch
            // counts as consumed.
            return handleDragTouch(initialX, params, initialY, initialTouchX, initialTouchY, isDragging, service, dragView, isListening, touchDownTime, speakingStateGroup, waveView, view, event)
        }
    }
