/*
 * Shows a copy/like/report menu in a PopupWindow next to a clicked danmaku. Whenever the popup
 * closes, it resumes that danmaku's paused animator and turns its text white. show() records the
 * anchor and the item, then places the popup either centred or at a screen position estimated from
 * the item's coordinates and text size. Each button passes the recorded item to its callback and
 * then dismisses the popup. Every close, whether from a button or an outside tap, goes through the
 * same dismiss listener, which runs resumeClickedDanmaku and then forgets the anchor.
 */
package com.example.danmaku.app.ui.widgets

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import com.example.danmaku.R
import com.example.danmaku.app.data.model.DanmakuItem
import com.example.danmaku.databinding.DanmakuFloatMenuLayoutBinding

class DanmakuPopupMenu(private val context: Context) {
    private val binding: DanmakuFloatMenuLayoutBinding
    private val popupWindow: PopupWindow
    
    // 点击回调
    var onCopyClick: ((DanmakuItem?) -> Unit)? = null
    var onLikeClick: ((DanmakuItem?) -> Unit)? = null
    var onReportClick: ((DanmakuItem?) -> Unit)? = null
    
    // 当前显示菜单的弹幕项
    private var currentDanmakuItem: DanmakuItem? = null
    
    // 当前锚点视图
    private var anchorView: View? = null
    
    init {
        // 使用ViewBinding加载布局
        binding = DanmakuFloatMenuLayoutBinding.inflate(LayoutInflater.from(context))
        
        // 创建弹出窗口
        popupWindow = PopupWindow(
            binding.root,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            // Outside touches, together with focusability and a non-null background, let a tap
            // outside close the popup, and that close also runs the dismiss listener.
            isOutsideTouchable = true
            isFocusable = true
            elevation = 10f
            
            // 设置背景，用于点击外部区域关闭
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            
            // 设置动画
            animationStyle = R.style.DanmakuMenuAnimation
            
            // 弹幕菜单关闭时恢复暂停的弹幕
            setOnDismissListener {
                // Runs on every close path, so a paused danmaku resumes however the menu went
                // away.
                resumeClickedDanmaku()
            }
        }
        
        // 设置按钮点击事件
        setupClickListeners()
    }
    
    private fun setupClickListeners() {
        binding.apply {
            btnCopy.setOnClickListener {
                // The callback receives the item before dismiss(). It is whatever show() last
                // stored, and it can be null.
                onCopyClick?.invoke(currentDanmakuItem)
                dismiss()
            }
            
            btnLike.setOnClickListener {
                onLikeClick?.invoke(currentDanmakuItem)
                dismiss()
            }
            
            btnReport.setOnClickListener {
                onReportClick?.invoke(currentDanmakuItem)
                dismiss()
            }
        }
    }
    
    /**
     * 显示菜单
     * @param anchor 触发菜单的锚点视图
     * @param danmakuItem 当前选中的弹幕项
     */
    fun show(anchor: View, danmakuItem: DanmakuItem? = null) {
        anchorView = anchor
        // The item is stored for the button callbacks, and the anchor is stored for the resume
        // step on dismiss.
        currentDanmakuItem = danmakuItem
        
        // 如果没有传入弹幕项，则直接居中显示
        if (danmakuItem == null) {
            // Without an item there are no coordinates to use, so the popup is centred in the
            // anchor's window.
            popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0)
            return
        }
        
        // 弹幕坐标是相对于父视图的
        val anchorX = danmakuItem.x - (danmakuItem.message.length * danmakuItem.textSize) // 减去估算的弹幕宽度
        // Width is estimated as character count times textSize, and the menu is raised by two font
        // sizes. For example, with x = 500, a 5-character message and textSize 40, anchorX = 500 -
        // 200 = 300 and anchorY = y - 80.
        val anchorY = danmakuItem.y.toInt() - (2 * danmakuItem.textSize) // 向上偏移两倍字号
        
        // 获取锚点视图在屏幕上的位置
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        
        // 计算菜单相对于屏幕的实际位置
        val popX = location[0] + anchorX.toInt()
        // The item's coordinates are relative to the anchor, so adding the anchor's screen
        // position gives the absolute position that NO_GRAVITY placement expects.
        val popY = location[1] + anchorY.toInt()
        
        // 显示菜单
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, popX, popY)
    }
    
    /**
     * 隐藏菜单
     */
    fun dismiss() {
        popupWindow.dismiss()
    }
    
    /**
     * 恢复暂停的弹幕
     */
    private fun resumeClickedDanmaku() {
        // The anchor is the danmaku view (DanmakuContainerView): its tag holds the animator, its
        // text view is reset to white, whatever its earlier color was.
        anchorView?.let { view ->
            (view.tag as? ObjectAnimator)?.let { animator ->
                if (animator.isPaused) {
                    // Resumes only when the tag holds an ObjectAnimator that is currently paused.
                    // Any other tag is skipped.
                    animator.resume()
                }
            }

            // 恢复正常颜色
            ((view as? TextView) ?: view.findViewById<TextView>(R.id.danmakuTextView))?.setTextColor(Color.WHITE)
        }
        
        // 清除锚点视图引用
        anchorView = null
    }
}
