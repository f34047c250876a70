package com.example.danmaku.app.service

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

    /**
     * The Ref holders are shared mutable state, so what handleDragTouch writes into them carries
     * over between touch events.
     */
    internal class DragTouchListener(private val intRefA: Ref.IntRef, private val params: WindowManager.LayoutParams, private val intRefB: Ref.IntRef, private val floatRefA: Ref.FloatRef, private val floatRefB: Ref.FloatRef, private val boolRefA: Ref.BooleanRef, private val service: DanmakuService, private val dragView: View, private val boolRefB: Ref.BooleanRef, private val longRef: Ref.LongRef, private val layout: LinearLayout, private val imageView: ImageView) : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // The returned value decides whether this view consumes the event.
            return handleDragTouch(intRefA, params, intRefB, floatRefA, floatRefB, boolRefA, service, dragView, boolRefB, longRef, layout, imageView, view, event)
        }
    }
