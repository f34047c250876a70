/*
 * Lets the user drag the floating menu window or tap it. A down event records where the window and
 * the finger started. Each move then offsets the window by the finger's travel, with damped
 * overshoot past the top, left and bottom edges. Up or cancel either fires the center-button click
 * or snaps the menu toward an edge. All positions are written into the shared menuLayoutParams,
 * which the service's bounce animation also receives.
 */
package com.example.danmaku.app.service

import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

/**
 * 菜单拖拽触摸监听器
 * 处理菜单按钮的拖拽交互，包括单击、拖拽和边缘弹射效果
 */
class MenuDragTouchListener(
    private val service: DanmakuService,
    private val menuLayoutParams: WindowManager.LayoutParams
) : View.OnTouchListener {
    /**
     * These start positions are captured on ACTION_DOWN. Every later delta is measured from them,
     * so a down event must come before any move.
     */
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    /**
     * Raw pixels, not scaled by density.
     */
    private val CLICK_THRESHOLD = 10 // 点击阈值（像素）
    
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Every touch sets the dragging flag and expands the menu; the flag is cleared on
                // up or cancel.
                service.menuView?.setUserDragging(true)
                service.menuView?.manualExpand()
                initialX = menuLayoutParams.x
                initialY = menuLayoutParams.y
                initialTouchX = event.rawX
                initialTouchY = event.rawY
                
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaX = event.rawX - initialTouchX
                val deltaY = event.rawY - initialTouchY
                
                // Jitter within the threshold leaves the window where it is but still consumes the
                // event.
                if (Math.abs(deltaX) > CLICK_THRESHOLD || Math.abs(deltaY) > CLICK_THRESHOLD) {
                    val displayMetrics = service.resources.displayMetrics
                    val screenWidth = displayMetrics.widthPixels
                    val screenHeight = displayMetrics.heightPixels
                    // The fallback of 272 by 295 dp, converted to pixels, applies only when
                    // menuView is null; an unmeasured view's width of 0 is used as is.
                    val menuWidth = service.menuView?.width ?: (272 * displayMetrics.density).toInt()
                    val menuHeight = service.menuView?.height ?: (295 * displayMetrics.density).toInt()
                    
                    var newX = initialX + deltaX.toInt()
                    var newY = initialY + deltaY.toInt()
                    
                    val maxX = screenWidth - menuWidth
                    // Past an edge, the window moves only 30% as far as the finger. For example,
                    // dragging 100 px past the left edge gives x = -30.
                    val dragResistance = 0.3f
                    
                    when {
                        newX < 0 -> {
                            val overshoot = 0 - newX
                            val limitedOvershoot = (overshoot * dragResistance).toInt()
                            newX = 0 - limitedOvershoot
                        }
                        // Unlike the other edges, there is no damping here: the window follows the
                        // finger until it reaches the clamp.
                        newX > maxX -> {
                            // 右侧最多允许露出半个菜单
                            newX = newX.coerceAtMost(screenWidth - menuWidth / 2)
                        }
                    }
                    
                    val maxY = screenHeight - menuHeight
                    when {
                        newY < 0 -> {
                            val overshoot = 0 - newY
                            val limitedOvershoot = (overshoot * dragResistance).toInt()
                            newY = 0 - limitedOvershoot
                        }
                        // With maxY = 1000 and newY = 1100, the window lands at 1030.
                        newY > maxY -> {
                            val overshoot = newY - maxY
                            newY = (maxY + overshoot * dragResistance).toInt()
                        }
                    }
                    
                    menuLayoutParams.x = newX
                    menuLayoutParams.y = newY
                    
                    // The coordinates are stored before this call, so if it throws they stay in
                    // the params while the event is reported as unhandled.
                    try {
                        service.windowManager.updateViewLayout(service.menuView, menuLayoutParams)
                    } catch (e: Exception) {
                        return false
                    }
                }
                
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val deltaX = event.rawX - initialTouchX
                val deltaY = event.rawY - initialTouchY
                
                service.menuView?.setUserDragging(false)
                
                // Only an UP with both deltas strictly under 10 counts as a tap. A delta of
                // exactly 10 neither moved the window nor clicks, and CANCEL always snaps.
                if (event.action == MotionEvent.ACTION_UP && Math.abs(deltaX) < CLICK_THRESHOLD && Math.abs(deltaY) < CLICK_THRESHOLD) {
                    service.menuView?.onCenterButtonClickListener?.invoke()
                } else {
                    val displayMetrics = service.resources.displayMetrics
                    val screenWidth = displayMetrics.widthPixels
                    val screenHeight = displayMetrics.heightPixels
                    val menuWidth = service.menuView?.width ?: (272 * displayMetrics.density).toInt()
                    val menuHeight = service.menuView?.height ?: (295 * displayMetrics.density).toInt()
                    
                    val currentX = menuLayoutParams.x
                    val currentY = menuLayoutParams.y
                    
                    val maxY = screenHeight - menuHeight
                    // This is 50 dp, for example 100 px at density 2.
                    val edgeThreshold = 50 * displayMetrics.density
                    
                    // The checks run in order, so a menu near the top-left corner snaps only to
                    // the top; no branch snaps to the right edge.
                    when {
                        currentY < edgeThreshold -> {
                            service.bounceToPosition(menuLayoutParams, currentX, currentY, currentX, 0)
                        }
                        currentY > maxY - edgeThreshold -> {
                            service.bounceToPosition(menuLayoutParams, currentX, currentY, currentX, maxY)
                        }
                        currentX < edgeThreshold -> {
                            service.bounceToPosition(menuLayoutParams, currentX, currentY, 0, currentY)
                        }
                        else -> {
                            // 检查是否需要自动收缩到边缘
                            service.menuView?.let { menuView ->
                                Handler(service.mainLooper).postDelayed({
                                    // Position and size are read when this task runs, 300 ms after
                                    // release, not at the moment of release.
                                    menuView.checkAndCollapseToEdge(
                                        menuLayoutParams.x,
                                        menuLayoutParams.y,
                                        menuView.width,
                                        menuView.height
                                    )
                                }, 300)
                            }
                        }
                    }
                }
                
                return true
            }
        }
        // Any other action is reported as unhandled.
        return false
    }
}
