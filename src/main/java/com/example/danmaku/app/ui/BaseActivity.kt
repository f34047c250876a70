/*
 * Scales phone-sized activities so that the screen's shorter side maps to 390 dp, by overwriting
 * the density fields of both the activity's and the application's DisplayMetrics. Tablets, meaning
 * a smallest width of at least 600 dp, keep the system density. Font scale is pinned to 1.0 in
 * three places: the base context, every getResources call, and configuration changes. Density is
 * reapplied in onCreate, in onResume and after each configuration change. Once the decor view has
 * run its posted work, the root content view gets bottom padding equal to the system bar inset,
 * unless a subclass opts out; setupStatusBar is a helper that subclasses call themselves.
 */
package com.example.danmaku.app.ui

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

open class BaseActivity : AppCompatActivity() {

    /**
     * The phone design width and the tablet breakpoint are both measured in dp; the breakpoint is
     * compared against smallestScreenWidthDp.
     */
    companion object {
        /**
         * 手机设计稿宽度（dp）
         */
        private const val DESIGN_WIDTH_DP_PHONE = 390f
        
        /**
         * 平板断点（dp）：最小宽度达到该值即视为平板
         */
        private const val SMALLEST_WIDTH_DP_TABLET = 600
    }

    /**
     * 等比例缩放：根据屏幕最小边与设计稿宽度计算 density，使界面元素大小随设备等比缩放
     * 平板不做处理，沿用系统默认 density
     */
    private fun setCustomDensity() {
        // 检查是否为平板（通过最小宽度判断）
        try {
            val config = resources.configuration
            if (config.smallestScreenWidthDp >= SMALLEST_WIDTH_DP_TABLET) {
                // 平板：不设置自定义density，使用系统默认
                return
            }
        } catch (e: Exception) {
            // 如果无法读取配置，继续按手机处理
            android.util.Log.w("BaseActivity", "读取 smallestScreenWidthDp 失败，继续按手机处理", e)
        }

        // 手机：优先用 Application 缓存的宽度，否则取屏幕宽高中的较小值
        val designWidthPhone = DESIGN_WIDTH_DP_PHONE
        // A positive cached width wins; zero or a negative value falls through to measuring the
        // display.
        val screenWidthPx = if (com.example.danmaku.AppLocationApplication.cachedDesignWidthPx > 0) {
            com.example.danmaku.AppLocationApplication.cachedDesignWidthPx
        } else {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            @Suppress("DEPRECATION")
            val metrics = DisplayMetrics().apply { wm.defaultDisplay.getMetrics(this) }
            // Taking the smaller of width and height gives the same base value in portrait and
            // landscape.
            minOf(metrics.widthPixels, metrics.heightPixels)
        }
        
        // Worked example: a 1080 px shorter side gives 1080 / 390 ≈ 2.769, so 390 dp fills the
        // width exactly.
        val targetDensity = screenWidthPx.toFloat() / designWidthPhone
        // The dpi is truncated, not rounded: 160 × 2.769 ≈ 443.08 becomes 443.
        val targetDensityDpi = (160 * targetDensity).toInt()

        try {
            val displayMetrics = resources.displayMetrics
            displayMetrics.density = targetDensity
            // Setting scaledDensity equal to density makes sp and dp the same size, which matches
            // the pinned font scale of 1.0.
            displayMetrics.scaledDensity = targetDensity
            displayMetrics.densityDpi = targetDensityDpi

            // 同时更新 Application 的 DisplayMetrics
            val appResources = (application as? com.example.danmaku.AppLocationApplication)?.resources
            // If the application is not AppLocationApplication, the cast yields null and only the
            // activity's metrics change.
            appResources?.displayMetrics?.let { appDisplayMetrics ->
                appDisplayMetrics.density = targetDensity
                appDisplayMetrics.scaledDensity = targetDensity
                appDisplayMetrics.densityDpi = targetDensityDpi
            }
        } catch (e: Exception) {
            // 如果 resources 未初始化，只记录警告
            android.util.Log.w("BaseActivity", "无法设置density，resources未初始化", e)
        }
    }

    /**
     * Builds the base context from a configuration with fontScale forced to 1.0, so resources
     * inflated from the start ignore the system font size.
     */
    override fun attachBaseContext(newBase: Context) {
        // 固定字体大小，不受系统字体缩放影响
        val config = newBase.resources.configuration
        config.fontScale = 1.0f
        val newContext = newBase.createConfigurationContext(config)
        super.attachBaseContext(newContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCustomDensity()
        // 延后到 DecorView 就绪后再给根 View 应用底部 inset
        window.decorView.post {
            applyNavigationBarInsetToRoot()
        }
    }

    override fun onResume() {
        super.onResume()
        // 每次 resume 都刷新 density
        setCustomDensity()
        // 延后一次请求重新布局，使界面按新 density 布局
        window.decorView.post {
            window.decorView.requestLayout()
        }
    }

    /**
     * 将底部系统栏 inset 应用到根 View 的 padding.bottom，并立即请求派发 insets。
     */
    private fun applyNavigationBarInsetToRoot() {
        if (!shouldApplyNavigationBarInsetToRoot()) return
        // If there is no content view or it has no first child, nothing is padded and no listener
        // is installed.
        val contentView = window.decorView.findViewById<android.view.View>(android.R.id.content) ?: return
        val root = (contentView as? ViewGroup)?.getChildAt(0) ?: return
        // The listener replaces any bottom padding the root had with the system bar bottom inset.
        // It returns the insets unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val padding = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(bottom = padding.bottom)
            insets
        }
        // 立即请求派发当前 insets
        ViewCompat.requestApplyInsets(root)
    }

    /**
     * Whenever the current configuration's fontScale is not 1.0, returns resources from a fresh
     * configuration context with fontScale 1.0; otherwise it returns the normal resources
     * unchanged.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        val config = resources.configuration
        if (config.fontScale != 1.0f) {
            config.fontScale = 1.0f
            // 用修正后的 Configuration 创建新的 Context
            val newContext = createConfigurationContext(config)
            return newContext.resources
        }
        return resources
    }

    /**
     * The font scale is reset before super runs, so the superclass and any later handlers see 1.0.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // 确保字体不被系统改变
        if (newConfig.fontScale != 1.0f) {
            newConfig.fontScale = 1.0f
        }
        super.onConfigurationChanged(newConfig)
        // 配置变化后重新设置 density
        setCustomDensity()
    }
    
    /**
     * 设置透明状态栏和导航栏，让内容延伸到系统栏后面，状态栏文字使用深色
     */
    protected fun setupStatusBar() {
        // 设置状态栏和导航栏为透明
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        
        // 设置状态栏文字颜色为深色（适用于浅色背景）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.decorView.windowInsetsController?.setSystemBarsAppearance(
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        }
    }

    /** 子类可重写：是否给根 View 设 padding.bottom 预留底边区域 */
    protected open fun shouldApplyNavigationBarInsetToRoot(): Boolean = true
}
