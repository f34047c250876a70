/*
 * Shows a character picker as a window added straight through WindowManager as an application
 * overlay, not as a Dialog. show() inflates the layout and wires a horizontal, snapping
 * RecyclerView to CharacterPageAdapter. It then builds one indicator dot per page and keeps the
 * lit dot in step with scrolling. hide() fires onDialogClosed, removes the window and drops the
 * view references. Picking a character calls onCharacterSelected with the flat list index and then
 * hide(), while the close button calls only hide(). A repeated show() first removes this
 * instance's attached view, so the instance never stacks two windows.
 */
package com.example.danmaku.app.ui.widgets

import android.content.Context
import android.graphics.PixelFormat
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.example.danmaku.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import kotlin.math.ceil

/**
 * 角色选择对话框
 */
class CharacterSelectionDialog(private val context: Context) {
    companion object {
        private const val TAG = "CharacterSelectionDialog"
    }
    
    /**
     * Kept between show() and hide() so that hide() removes the view through the same
     * WindowManager that added it. It is null once the dialog is hidden.
     */
    private var windowManager: WindowManager? = null
    private var dialogView: View? = null
    private var layoutParams: WindowManager.LayoutParams? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: CharacterPageAdapter? = null
    private var pageIndicatorLayout: LinearLayout? = null
    private var currentPage: Int = 0
    /**
     * Set in show() with the same ceil(size / 3) rule that the adapter uses, so the dots and pages
     * agree.
     */
    private var pageCount: Int = 0
    
    // 创建协程作用域
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    
    // 角色选择回调
    var onCharacterSelected: ((Int) -> Unit)? = null
    
    // 对话框关闭回调
    var onDialogClosed: (() -> Unit)? = null
    
    // 角色名称列表
    private val characterNames = listOf(
        "璃音", "斯塔格", "熊猫", "泽鸽"
    )
    
    /**
     * 显示角色选择对话框
     */
    fun show() {
        // Any failure while building or adding the window is only logged, so show() does not throw
        // to its caller.
        try {
            // 移除仍在显示的旧视图
            dialogView?.let { old ->
                try {
                    // Removes the window left by an earlier show(). A removal failure, such as a
                    // view that is already detached, is logged and ignored.
                    windowManager?.removeView(old)
                } catch (e: Exception) {
                    Log.w(TAG, "移除视图失败", e)
                }
            }
            
            // 获取窗口管理器
            windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            
            // 使用带应用主题的上下文来应用自定义主题
            val themedContext = ContextThemeWrapper(context, R.style.Theme_Danmaku)
            
            // 加载布局
            dialogView = LayoutInflater.from(themedContext).inflate(R.layout.character_selection_dialog, null)
            
            // 设置RecyclerView
            recyclerView = dialogView?.findViewById<RecyclerView>(R.id.characterRecyclerView)
            // Horizontal layout, where each adapter item is one page of three cards.
            val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            recyclerView?.layoutManager = layoutManager
            
            // 添加分页滑动辅助类
            val pagerSnapHelper = PagerSnapHelper()
            // Makes each swipe settle on a single page, which is what lets the first visible
            // position be read as the page number.
            pagerSnapHelper.attachToRecyclerView(recyclerView)
            
            // 设置适配器
            adapter = CharacterPageAdapter(characterNames) { characterIndex ->
                onCharacterSelected?.invoke(characterIndex)
                // The selection callback runs before hide(), so onCharacterSelected always fires
                // before onDialogClosed.
                hide()
            }
            recyclerView?.adapter = adapter
            
            // 初始化页码指示器
            pageIndicatorLayout = dialogView?.findViewById(R.id.pageIndicatorLayout)
            // Must follow the adapter's three cards per page: 4 names give ceil(4 / 3.0) = 2 dots.
            pageCount = ceil(characterNames.size / 3.0).toInt()
            setupPageIndicator(pageCount)
            
            // 设置滚动监听器以更新页码指示器
            recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // The first visible item is the leftmost page even when it is only partly on
                    // screen. During a swipe from page 0 to page 1, the first dot stays lit until
                    // page 0 has left the screen. NO_POSITION (-1) matches no dot, so every dot
                    // goes unselected.
                    val currentItem = layoutManager.findFirstVisibleItemPosition()
                    updatePageIndicator(currentItem)
                }
            })
            
            // 初始化第一个页码
            updatePageIndicator(0)
            
            // 设置关闭按钮
            dialogView?.findViewById<Button>(R.id.close_button)?.setOnClickListener {
                // Closes without a selection, so only onDialogClosed fires.
                hide()
            }
            
            // 设置对话框大小（固定宽度，自适应高度）
            val width = (320 * context.resources.displayMetrics.density).toInt()
            val metrics = context.resources.displayMetrics
            val isLandscape = metrics.widthPixels > metrics.heightPixels
            // Landscape, meaning pixel width is greater than height, gets a fixed 320dp width
            // (640px at density 2.0). Portrait spans the screen through MATCH_PARENT.
            val actualWidth = if (isLandscape) width else ViewGroup.LayoutParams.MATCH_PARENT
            
            // 创建窗口参数
            val params = WindowManager.LayoutParams(
                actualWidth,                                // 宽度
                ViewGroup.LayoutParams.WRAP_CONTENT,        // 高度
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, // 类型
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or   // 不能获取焦点
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or // 允许窗口外的触摸
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, // 允许窗口超出屏幕边界
                PixelFormat.TRANSLUCENT                     // 透明
            )
            
            // 设置窗口位置为居中
            params.gravity = Gravity.CENTER
            // With CENTER gravity, x and y are offsets from the centre, so zero keeps the window
            // centred.
            params.x = 0
            params.y = 0
            
            layoutParams = params
            
            // 添加视图
            windowManager?.addView(dialogView, params)
            
            Log.d(TAG, "角色选择对话框已显示")
        } catch (e: Exception) {
            // An overlay addView that the system refuses, for example because overlay permission
            // is missing, ends up here and is only logged.
            Log.e(TAG, "显示角色选择对话框失败", e)
        }
    }
    
    /**
     * 隐藏对话框
     */
    fun hide() {
        // onDialogClosed fires on every call, even when no view is attached, so calling hide()
        // again reports a close again.
        try {
            // 触发对话框关闭回调
            onDialogClosed?.invoke()
            
            // 移除视图
            dialogView?.let {
                try {
                    windowManager?.removeView(it)
                } catch (e: Exception) {
                    Log.w(TAG, "移除视图失败", e)
                }
            }
            
            // 清理资源
            dialogView = null
            // Nulling these lets the next show() start from a fresh WindowManager and view, and
            // lets the inflated view tree be collected.
            windowManager = null
            layoutParams = null
            recyclerView = null
            pageIndicatorLayout = null
            
            Log.d(TAG, "角色选择对话框已隐藏并清理完成")
        } catch (e: Exception) {
            // The reset repeats below so the references are cleared even when onDialogClosed or
            // the logging throws.
            Log.e(TAG, "隐藏角色选择对话框失败", e)
            // 即使发生异常，也要确保清理资源
            dialogView = null
            windowManager = null
            layoutParams = null
            recyclerView = null
            pageIndicatorLayout = null
        }
    }
    
    /**
     * 设置页码指示器
     *
     * @param count 页数
     */
    private fun setupPageIndicator(count: Int) {
        // Clears the previous dots so that a second call does not add another set.
        pageIndicatorLayout?.removeAllViews()
        
        for (i in 0 until count) {
            val imageView = ImageView(context)
            // Each dot is 6dp square with 4dp on each side, so dot centres are 14dp apart. At
            // density 3.0 that is 18px dots with 12px margins.
            val size = (6 * context.resources.displayMetrics.density).toInt()
            val margin = (4 * context.resources.displayMetrics.density).toInt()
            
            val params = LinearLayout.LayoutParams(size, size)
            params.leftMargin = margin
            params.rightMargin = margin
            imageView.layoutParams = params
            
            // 设置默认状态指示器
            imageView.setImageResource(R.drawable.page_dot_unselected)
            
            pageIndicatorLayout?.addView(imageView)
        }
    }
    
    /**
     * 更新页码指示器
     *
     * @param currentPosition 当前页位置
     */
    private fun updatePageIndicator(currentPosition: Int) {
        // Counts dots from the layout rather than from pageCount, so this does nothing before
        // setup or after hide() has nulled the layout.
        val childCount = pageIndicatorLayout?.childCount ?: 0
        for (i in 0 until childCount) {
            val indicator = pageIndicatorLayout?.getChildAt(i) as? ImageView
            indicator?.let {
                // Exactly one dot is lit when currentPosition is within range, and any other value
                // leaves every dot unselected.
                if (i == currentPosition) {
                    it.setImageResource(R.drawable.page_dot_selected)
                } else {
                    it.setImageResource(R.drawable.page_dot_unselected)
                }
            }
        }
    }
}
