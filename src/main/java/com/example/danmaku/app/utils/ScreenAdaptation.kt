/*
 * Scales design-draft sizes, given in dp for a 390×844 dp screen, to the current display, and
 * converts between px, dp and sp. init() caches the DisplayMetrics once. Each later method uses
 * that cache, or reads fresh metrics on every call while the cache is empty. clearCache() empties
 * the cache again. Width and height scales are the screen's dp size divided by the design size,
 * and the adapt methods multiply a design dp value by them.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.WindowManager
import kotlin.math.min

/**
 * 屏幕适配工具类
 * 提供基于设计稿的屏幕适配能力
 */
object ScreenAdaptation {

    private const val TAG = "ScreenAdaptation"

    // ========== 设计稿参数 ==========
    // 设计稿尺寸 390x844 dp @ density=3
    private const val DESIGN_WIDTH_DP = 390f
    private const val DESIGN_HEIGHT_DP = 844f
    private const val DESIGN_DENSITY_DPI = 480f  // xxhdpi (3.0x density)

    // ========== 缓存的屏幕参数 ==========
    private var cachedMetrics: DisplayMetrics? = null
    /**
     * A value of 0 here means not initialised; only getDensity reads cachedDensity, and it treats
     * 0 as missing.
     */
    private var cachedDensity: Float = 0f
    private var cachedScaledDensity: Float = 0f
    private var cachedWidthDp: Float = 0f
    private var cachedHeightDp: Float = 0f

    // ========== 初始化 ==========

    /**
     * 初始化适配参数
     */
    fun init(context: Context) {
        val metrics = getDisplayMetrics(context)
        cachedMetrics = metrics
        cachedDensity = metrics.density
        cachedScaledDensity = metrics.scaledDensity
        // For example, 1080×2340 px at density 3.0 gives 360×780 dp.
        cachedWidthDp = metrics.widthPixels / metrics.density
        cachedHeightDp = metrics.heightPixels / metrics.density

        Log.d(TAG, "屏幕适配初始化:")
        Log.d(TAG, "  屏幕尺寸: ${metrics.widthPixels}×${metrics.heightPixels}px")
        Log.d(TAG, "  逻辑尺寸: ${cachedWidthDp}×${cachedHeightDp}dp")
        Log.d(TAG, "  密度DPI: ${metrics.densityDpi}")
        Log.d(TAG, "  density: ${metrics.density}")
        // The scales are computed from cachedMetrics, which was set just above, so they match the
        // logged sizes.
        Log.d(TAG, "  宽度缩放比: ${getWidthScale(context)}")
        Log.d(TAG, "  高度缩放比: ${getHeightScale(context)}")
    }

    /**
     * 获取DisplayMetrics
     */
    private fun getDisplayMetrics(context: Context): DisplayMetrics {
        // The given context must return a WindowManager, or the cast throws.
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics
    }

    // ========== 缩放比计算 ==========

    /**
     * 获取宽度缩放比
     * 返回值大于1表示当前屏宽大于设计稿，小于1表示小于设计稿
     */
    fun getWidthScale(context: Context): Float {
        // Fallback metrics are not stored, so without init() every call queries the display again.
        val metrics = cachedMetrics ?: getDisplayMetrics(context)
        // For example, 1080 px / 3.0 = 360 dp, and 360 / 390 ≈ 0.923.
        return metrics.widthPixels.toFloat() / metrics.density / DESIGN_WIDTH_DP
    }

    /**
     * 获取高度缩放比
     */
    fun getHeightScale(context: Context): Float {
        val metrics = cachedMetrics ?: getDisplayMetrics(context)
        // For example, 2340 px / 3.0 = 780 dp, and 780 / 844 ≈ 0.924.
        return metrics.heightPixels.toFloat() / metrics.density / DESIGN_HEIGHT_DP
    }

    // ========== 尺寸适配方法（核心） ==========

    /**
     * 宽度适配
     * @param designDp 基于设计稿的dp值
     * @return 适配后的dp值
     */
    fun adaptWidth(context: Context, designDp: Float): Float {
        // The result is still in dp. For example, 100 design dp × 0.923 ≈ 92.3 dp, which must then
        // go through dpToPx to be drawn.
        return designDp * getWidthScale(context)
    }

    /**
     * 高度适配
     * @param designDp 基于设计稿的dp值
     * @return 适配后的dp值
     */
    fun adaptHeight(context: Context, designDp: Float): Float {
        return designDp * getHeightScale(context)
    }

    /**
     * 宽高均衡适配
     * 使用较小的缩放比例，适合正方形元素
     */
    fun adaptSize(context: Context, designDp: Float): Float {
        // Taking the smaller scale keeps a square element within both dimensions: 100 dp ×
        // min(0.923, 0.924) ≈ 92.3 dp.
        val scale = min(getWidthScale(context), getHeightScale(context))
        return designDp * scale
    }

    // ========== 单位转换方法 ==========

    /**
     * dp转px（基础方法，不适配）
     */
    fun dpToPx(context: Context, dp: Float): Float {
        val metrics = cachedMetrics ?: getDisplayMetrics(context)
        // This is dp × density with no design scaling, so 10 dp at density 3.0 gives 30 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
    }

    /**
     * px转dp
     */
    fun pxToDp(context: Context, px: Float): Float {
        val metrics = cachedMetrics ?: getDisplayMetrics(context)
        // This is the inverse of dpToPx: 30 px at density 3.0 gives 10 dp.
        return px / metrics.density
    }

    /**
     * sp转px
     */
    fun spToPx(context: Context, sp: Float): Float {
        val metrics = cachedMetrics ?: getDisplayMetrics(context)
        // Uses scaledDensity, so the result follows the user's font size setting as well as
        // density.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics)
    }

    /**
     * px转sp
     */
    fun pxToSp(context: Context, px: Float): Float {
        val metrics = cachedMetrics ?: getDisplayMetrics(context)
        // Divides by scaledDensity, so it undoes spToPx only while the font scale is unchanged.
        return px / metrics.scaledDensity
    }

    // ========== 状态栏/导航栏 ==========

    /**
     * 获取状态栏高度（px）
     */
    fun getStatusBarHeight(context: Context): Int {
        // Looks up the platform dimension by name, and the result is 0 px when the resource is not
        // found.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    /**
     * 获取状态栏高度（dp）
     */
    fun getStatusBarHeightDp(context: Context): Float {
        // The px value is divided by density, so 72 px at density 3.0 gives 24 dp.
        return pxToDp(context, getStatusBarHeight(context).toFloat())
    }

    /**
     * 获取导航栏高度（px）
     */
    fun getNavigationBarHeight(context: Context): Int {
        // This is the same lookup as the status bar, using navigation_bar_height, and it returns 0
        // when the resource is absent.
        val resourceId = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    /**
     * 获取导航栏高度（dp）
     */
    fun getNavigationBarHeightDp(context: Context): Float {
        return pxToDp(context, getNavigationBarHeight(context).toFloat())
    }

    // ========== 屏幕方向判断 ==========

    /**
     * 判断是否横屏
     * 注意：这里是逻辑上的横屏判断（宽>高），实际方向由系统决定
     */
    fun isLandscape(context: Context): Boolean {
        val metrics = cachedMetrics ?: getDisplayMetrics(context)
        // A square screen returns false, because equal sides do not count as landscape.
        return metrics.widthPixels > metrics.heightPixels
    }

    // ========== 辅助方法 ==========

    /**
     * 获取屏幕宽度（px）
     */
    fun getScreenWidth(context: Context): Int {
        val metrics = cachedMetrics ?: getDisplayMetrics(context)
        return metrics.widthPixels
    }

    /**
     * 获取屏幕高度（px）
     */
    fun getScreenHeight(context: Context): Int {
        val metrics = cachedMetrics ?: getDisplayMetrics(context)
        return metrics.heightPixels
    }

    /**
     * 获取屏幕宽度（dp）
     */
    fun getScreenWidthDp(context: Context): Float {
        val metrics = cachedMetrics ?: getDisplayMetrics(context)
        return metrics.widthPixels / metrics.density
    }

    /**
     * 获取屏幕高度（dp）
     */
    fun getScreenHeightDp(context: Context): Float {
        val metrics = cachedMetrics ?: getDisplayMetrics(context)
        return metrics.heightPixels / metrics.density
    }

    /**
     * 获取屏幕密度DPI
     */
    fun getDensityDpi(context: Context): Int {
        val metrics = cachedMetrics ?: getDisplayMetrics(context)
        return metrics.densityDpi
    }

    /**
     * 获取屏幕density
     */
    fun getDensity(context: Context): Float {
        // Prefers the density cached by init(), and otherwise reads it from the cached or fresh
        // metrics.
        return cachedDensity.takeIf { it > 0 } ?: (cachedMetrics ?: getDisplayMetrics(context)).density
    }

    // ========== 重置缓存 ==========

    /**
     * 清除缓存，下次调用时重新计算
     */
    fun clearCache() {
        // After this, every method reads fresh metrics on each call until init() is run again.
        cachedMetrics = null
        cachedDensity = 0f
        cachedScaledDensity = 0f
        cachedWidthDp = 0f
        cachedHeightDp = 0f
    }
}
