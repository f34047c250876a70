/*
 * Draws a half-opaque black layer over the whole view with rounded transparent holes cut out of
 * it. Touches inside a hole pass through to the views beneath, and all other touches are consumed.
 * The setHole, setHoles and clearHole methods replace the hole list and request a redraw. onDraw
 * rebuilds the cut-out path from that list on every draw, and onTouchEvent tests against the same
 * list.
 */
package com.example.danmaku.app.ui.guide

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/**
 * 遮罩视图，用于显示透明洞引导层
 */
class MaskView(context: Context) : View(context) {
    private val maskPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // An alpha of 128 out of 255 gives a black that is roughly half opaque.
        color = Color.argb(128, 0, 0, 0)
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
    }
    
    /**
     * Holds the hole rectangles in view coordinates. setHoles keeps the caller's RectF objects by
     * reference and does not copy them.
     */
    private val holeRects = mutableListOf<RectF>()
    /**
     * Converts 16 dp to pixels, so a density of 2.0 gives a radius of 32 px.
     */
    private val cornerRadius = 16f * context.resources.displayMetrics.density
    
    init {
        isClickable = true
        isFocusable = true
    }
    
    fun setHole(left: Float, top: Float, right: Float, bottom: Float) {
        holeRects.clear()
        holeRects.add(RectF(left, top, right, bottom))
        invalidate()
    }
    
    fun setHoles(holes: List<RectF>) {
        holeRects.clear()
        holeRects.addAll(holes)
        invalidate()
    }
    
    fun clearHole() {
        holeRects.clear()
        invalidate()
    }
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        // With no holes, the whole view is filled with the mask colour.
        if (holeRects.isEmpty()) {
            canvas.drawColor(maskPaint.color)
            return
        }
        
        val path = Path().apply {
            // The holes are collected in a separate path and subtracted from the view rect,
            // so an area where two holes overlap stays clear as well.
            fillType = Path.FillType.EVEN_ODD
        }
        
        // 添加整个视图作为遮罩区域
        path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        
        // 为每个洞添加透明区域
        val holesPath = Path()
        for (holeRect in holeRects) {
            holesPath.addRoundRect(
                holeRect,
                cornerRadius,
                cornerRadius,
                Path.Direction.CW
            )
        }
        
        // Subtracting the union of rounded holes from the full rectangle leaves only the shaded
        // area, and that area is what gets drawn.
        path.op(holesPath, Path.Op.DIFFERENCE)
        canvas.drawPath(path, maskPaint)
    }
    
    private fun isPointInHole(x: Float, y: Float): Boolean {
        for (holeRect in holeRects) {
            // The test uses plain rectangle bounds that include every edge, so a touch in a
            // rounded-off corner also counts as inside the hole.
            if (x >= holeRect.left && x <= holeRect.right && 
                y >= holeRect.top && y <= holeRect.bottom) {
                return true
            }
        }
        return false
    }
    
    /**
     * Returning true outside the holes consumes the event there. Returning false inside a hole
     * lets the event reach the views underneath.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // 只允许洞内的点击事件传递到下层
        return !isPointInHole(event.x, event.y)
    }
}
