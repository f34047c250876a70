/*
 * Works out the on-screen size of a compact danmaku window. Every public sizing call re-reads the
 * display metrics and returns the full screen width with a fixed 220dp height; if anything throws,
 * it falls back to the same shape built from the last known metrics. Alongside this it keeps a
 * small list of active danmaku, fed by addDanmaku, removeDanmaku, updateActiveDanmakus and clear,
 * and the size of that list answers getActiveDanmakuCount and shouldResizeWindow. Pixel widths
 * come from the WindowManager display, while dp conversions use the metrics of the context
 * resources.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.content.res.Configuration
import android.graphics.Paint
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.WindowManager
import com.example.danmaku.app.data.model.DanmakuItem

/**
 * 紧凑的最小化窗口尺寸计算器
 * 根据当前弹幕数量和文字大小计算窗口尺寸
 */
class CompactWindowSizeCalculator(
    private val context: Context
) {

    companion object {
        private const val TAG = "CompactWindowSizeCalculator"

        // 窗口尺寸限制
        private const val MIN_HEIGHT_DP = 60
        private const val MIN_WIDTH_DP = 0  // 无最小宽度限制
        private const val MAX_WIDTH_SCREEN_RATIO = 1.0f
        private const val MAX_HEIGHT_SCREEN_RATIO = 0.35f  // 最大高度占屏幕高度的比例

        // 弹幕显示相关常量
        private const val DANMAKU_TEXT_SIZE_SP = 16f  // 统一使用16sp字体大小
        private const val MAX_VISIBLE_LINES = 4
        private const val LINE_HEIGHT_RATIO = 1.4f  // 紧凑的行高比例
        private const val PADDING_DP = 16
    }

    data class WindowSize(
        val widthPx: Int,
        val heightPx: Int,
        val widthDp: Float,
        val heightDp: Float
    )

    private val windowManager: WindowManager =
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /**
     * Filled in place by updateDisplayMetrics; all fields stay zero until the first successful
     * read, which the init block performs.
     */
    private val displayMetrics = DisplayMetrics()

    // 当前活跃的弹幕列表
    private val activeDanmakus = mutableListOf<DanmakuItem>()

    // 弹幕字体画笔（用于测量）
    private val textPaint = Paint().apply {
        // Sized with spToPx so the measuring text follows the user's font scale; property
        // initializers run before init, so this uses the context resources rather than
        // displayMetrics.
        textSize = spToPx(DANMAKU_TEXT_SIZE_SP)
        isAntiAlias = true
    }

    init {
        updateDisplayMetrics()
        Log.d(TAG, "CompactWindowSizeCalculator初始化完成")
    }

    /**
     * 更新显示指标
     */
    private fun updateDisplayMetrics() {
        try {
            // Writes into the shared displayMetrics; if this throws, the catch only logs and the
            // earlier values stay in use for later size calculations.
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            Log.d(TAG, "屏幕尺寸更新: ${displayMetrics.widthPixels} x ${displayMetrics.heightPixels}")
        } catch (e: Exception) {
            Log.e(TAG, "更新显示指标失败", e)
        }
    }

    /**
     * 计算最优窗口尺寸 - 满屏宽度，固定220dp高度
     */
    fun calculateOptimalSize(): WindowSize {
        return try {
            // 更新显示指标
            updateDisplayMetrics()

            // 固定尺寸
            // 宽度：满屏
            // 高度：固定220dp
            val defaultHeightPx = dpToPx(220f).toInt()
            
            // Width is taken from the WindowManager display and height from dpToPx; for example,
            // at density 2.75 on a 1080px-wide screen the result is 1080 x 605 px, with widthDp
            // about 392.7.
            val screenWidthPx = displayMetrics.widthPixels

            Log.d(TAG, "使用与安卓一致的固定尺寸: ${screenWidthPx} x ${defaultHeightPx} px (220dp)")

            WindowSize(
                widthPx = screenWidthPx,
                heightPx = defaultHeightPx,
                widthDp = pxToDp(screenWidthPx.toFloat()),
                heightDp = 220f
            )
        } catch (e: Exception) {
            Log.e(TAG, "计算最优尺寸失败，使用默认尺寸", e)
            getDefaultSize()
        }
    }

    /**
     * 计算内容尺寸
     */
    private fun calculateContentSize(): WindowSize {
        val screenWidthPx = displayMetrics.widthPixels

        // 如果没有弹幕，使用最小高度
        if (activeDanmakus.isEmpty()) {
            return WindowSize(
                widthPx = screenWidthPx,
                heightPx = dpToPx(MIN_HEIGHT_DP.toFloat()).toInt(),
                widthDp = pxToDp(screenWidthPx.toFloat()),
                heightDp = MIN_HEIGHT_DP.toFloat()
            )
        }

        // 计算高度 - 紧凑版本
        val lineHeight = textPaint.textSize * LINE_HEIGHT_RATIO
        val visibleLines = minOf(activeDanmakus.size, MAX_VISIBLE_LINES)

        val contentHeightPx = lineHeight * visibleLines

        return WindowSize(
            widthPx = screenWidthPx,
            heightPx = contentHeightPx.toInt(),
            widthDp = pxToDp(screenWidthPx.toFloat()),
            heightDp = pxToDp(contentHeightPx)
        )
    }

    /**
     * 应用尺寸约束（宽度始终为满屏）
     */
    private fun applyConstraints(width: Int, height: Int): WindowSize {
        val screenWidthPx = displayMetrics.widthPixels

        // 高度约束
        val minHeightPx = dpToPx(MIN_HEIGHT_DP.toFloat())
        val maxHeightPx = displayMetrics.heightPixels * MAX_HEIGHT_SCREEN_RATIO
        val finalHeight = height.coerceIn(minHeightPx.toInt(), maxHeightPx.toInt())

        return WindowSize(
            widthPx = screenWidthPx,
            heightPx = finalHeight,
            widthDp = pxToDp(screenWidthPx.toFloat()),
            heightDp = pxToDp(finalHeight.toFloat())
        )
    }

    /**
     * 获取默认尺寸 - 满屏宽度，固定220dp高度
     */
    private fun getDefaultSize(): WindowSize {
        val screenWidthPx = displayMetrics.widthPixels
        val defaultHeightPx = dpToPx(220f).toInt()

        return WindowSize(
            widthPx = screenWidthPx,
            heightPx = defaultHeightPx,
            widthDp = pxToDp(screenWidthPx.toFloat()),
            heightDp = 220f
        )
    }

    /**
     * 添加弹幕到计算列表
     */
    fun addDanmaku(danmaku: DanmakuItem) {
        // Duplicates are allowed; the list is trimmed from the front so it never holds more than 8
        // after this call, e.g. adding a 9th item drops the one added first.
        activeDanmakus.add(danmaku)

        // 限制列表大小
        while (activeDanmakus.size > 8) {
            activeDanmakus.removeAt(0) // 移除最老的
        }

        Log.d(TAG, "添加弹幕: ${danmaku.message}, 当前活跃弹幕数: ${activeDanmakus.size}")
    }

    /**
     * 移除弹幕
     */
    fun removeDanmaku(danmaku: DanmakuItem) {
        // Removes only the first element equal to the argument; nothing happens if it is absent.
        activeDanmakus.remove(danmaku)
        Log.d(TAG, "移除弹幕: ${danmaku.message}, 当前活跃弹幕数: ${activeDanmakus.size}")
    }

    /**
     * 批量更新活跃弹幕
     */
    fun updateActiveDanmakus(danmakus: List<DanmakuItem>) {
        activeDanmakus.clear()
        // Replaces the list outright without the 8-item cap that addDanmaku enforces, so counts
        // above 8 are possible through this path.
        activeDanmakus.addAll(danmakus)
        Log.d(TAG, "更新活跃弹幕列表，数量: ${activeDanmakus.size}")
    }

    /**
     * 清空所有弹幕
     */
    fun clear() {
        activeDanmakus.clear()
        Log.d(TAG, "清空所有弹幕")
    }

    /**
     * 根据当前屏幕方向调整窗口
     */
    fun adjustSizeForOrientation(): WindowSize {
        return try {
            // 更新显示指标
            updateDisplayMetrics()

            // 检测屏幕旋转
            val orientation = context.resources.configuration.orientation
            // Orientation is read only for logging; the returned size comes from
            // calculateOptimalSize, which refreshes the metrics again.
            val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
            Log.d(TAG, "屏幕方向: ${if (isLandscape) "横屏" else "竖屏"}")
            Log.d(TAG, "新屏幕尺寸: ${displayMetrics.widthPixels} x ${displayMetrics.heightPixels}")

            // 返回适合当前方向的最优尺寸
            calculateOptimalSize()
        } catch (e: Exception) {
            Log.e(TAG, "调整屏幕方向尺寸失败", e)
            getDefaultSize()
        }
    }

    /**
     * 工具方法：dp转px
     */
    private fun dpToPx(dp: Float): Float {
        // Multiplies by the resources' density, e.g. 60dp at density 3 gives 180px; callers
        // truncate the result with toInt.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        )
    }

    /**
     * 工具方法：px转dp
     */
    private fun pxToDp(px: Float): Float {
        // Inverse of dpToPx with the same density, e.g. 1080px at density 2.75 gives about
        // 392.7dp.
        return px / context.resources.displayMetrics.density
    }

    /**
     * 工具方法：sp转px
     */
    private fun spToPx(sp: Float): Float {
        // Scales by the resources' scaled density, which includes the user's font size setting.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp,
            context.resources.displayMetrics
        )
    }

    /**
     * 获取当前活跃弹幕数量
     */
    fun getActiveDanmakuCount(): Int = activeDanmakus.size

    /**
     * 检查是否需要调整窗口尺寸
     */
    fun shouldResizeWindow(): Boolean {
        // 活跃弹幕数为3的倍数且非空时需要调整
        return activeDanmakus.size % 3 == 0 && activeDanmakus.isNotEmpty()
    }
}
