/*
 * Pins the app's display density and font scale so that layouts size from a fixed 390dp design
 * width rather than from system settings, and it also runs startup setup. attachBaseContext,
 * onCreate and onConfigurationChanged all go through setCustomDensity. That method caches the
 * first measured short screen edge in the companion and derives density from it, so later calls
 * reuse that width. getResources and the public context helpers force fontScale to 1.0, and the
 * floating-window helper uses a fixed 1080px width on screens whose smallest width is 600dp or
 * more. The companion loads the native libraries once and holds the QQ SDK instance created in
 * onCreate.
 */
package com.example.danmaku

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import com.elnonor.util.BaseApplication
import com.example.danmaku.app.utils.ImageCache
import com.example.danmaku.app.utils.NativeLibraryDiagnostic
import com.example.danmaku.app.utils.QQLoginHelper
import com.example.danmaku.app.utils.ScreenAdaptation
import com.example.danmaku.app.utils.VideoPreloader
import com.tencent.tauth.Tencent
import kotlin.math.min

class AppLocationApplication : BaseApplication() {

    /**
     * Runs before onCreate. The configuration context built here is not an AppLocationApplication,
     * so this first density pass reads that context's own display metrics and fills the cache.
     */
    override fun attachBaseContext(base: Context) {
        val config = base.resources.configuration
        config.fontScale = 1f
        val ctx = base.createConfigurationContext(config)
        setCustomDensity(ctx)
        super.attachBaseContext(ctx)
    }

    private fun setCustomDensity(context: Context) {
        // Only the application itself measures through WindowManager's default display; any other
        // context uses its resources' display metrics.
        val metrics = if (context is AppLocationApplication) {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            wm.defaultDisplay.getMetrics(dm)
            dm
        } else {
            context.resources.displayMetrics
        }

        // 固定缩放比例：只使用竖屏尺寸（短边），确保在横竖屏模式下UI大小完全一致
        // 横竖屏模式的短边是一样的，所以缩放比例也是一样的，UI大小就会一致
        val shortEdgePx = min(metrics.widthPixels, metrics.heightPixels)
        
        // 缓存设计基准宽度（竖屏短边），确保一致性
        if (cachedDesignWidthPx == 0) {
            // Written once: after the first call, the short edge is never measured again, so a
            // later display change keeps the original base width.
            cachedDesignWidthPx = shortEdgePx
            Log.d(TAG, "固定屏幕密度: 缓存设计基准宽度 ${cachedDesignWidthPx}px（竖屏短边）")
        }
        
        // 使用缓存的设计基准宽度，确保所有模式下都一致
        val designWidthPx = cachedDesignWidthPx

        // Example: a 1080px short edge gives 1080 / 390 ≈ 2.769 density and (160 × 2.769).toInt()
        // = 443 dpi; a 1440px edge gives ≈ 3.692 and 590 dpi.
        val targetDensity = designWidthPx / DESIGN_WIDTH_DP
        val targetDpi = (160 * targetDensity).toInt()

        context.resources.displayMetrics.density = targetDensity
        // scaledDensity is set equal to density, so sp text sizes scale exactly like dp sizes.
        context.resources.displayMetrics.scaledDensity = targetDensity
        context.resources.displayMetrics.densityDpi = targetDpi
        
        Log.d(TAG, "固定屏幕密度: 设计基准=${designWidthPx}px, density=$targetDensity, densityDpi=$targetDpi")
    }

    /**
     * Each call where the scale is not 1.0 builds a fresh configuration context; the second check
     * repeats the same correction on the resources that came back.
     */
    override fun getResources(): Resources {
        var res = super.getResources()
        val config = res.configuration
        
        // 如果字体缩放不是1.0，立即创建固定为1.0的配置
        if (config.fontScale != 1.0f) {
            val fixedConfig = Configuration(config).apply {
                fontScale = 1.0f
            }
            val ctx = createConfigurationContext(fixedConfig)
            res = ctx.resources
        }
        
        // 确保 Resources 对象的字体缩放也是1.0
        if (res.configuration.fontScale != 1.0f) {
            val fixedConfig = Configuration(res.configuration).apply {
                fontScale = 1.0f
            }
            val ctx = createConfigurationContext(fixedConfig)
            res = ctx.resources
        }
        
        return res
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 强制字体缩放为1.0f，防止系统字体缩放影响布局
        if (newConfig.fontScale != 1.0f) {
            newConfig.fontScale = 1.0f
        }
        // 每次配置变化时重新设置自定义密度
        setCustomDensity(this)
    }

        companion object {
            private const val TAG = "SparkChainApp"

            // 手机 UI 的设计基准宽度（dp）
            private const val DESIGN_WIDTH_DP = 390f

            // 平板（最小宽度 >= 600dp）悬浮窗使用 1080px 设计基准
            private const val SMALLEST_WIDTH_DP_TABLET = 600
            private const val FLOATING_WINDOW_TABLET_DESIGN_WIDTH_PX = 1080

            private const val TARGET_DENSITY = 3f       // 480dpi
            private const val TARGET_DENSITY_DPI = 480

            // 固定缩放比例：只使用竖屏尺寸（短边），确保在横竖屏模式下密度完全一致
            // 第一次调用 setCustomDensity 时缓存设计基准宽度（竖屏短边），之后一直使用这个值
            @Volatile
            var cachedDesignWidthPx: Int = 0
                private set

            // QQ SDK 实例
            lateinit var mTencent: Tencent

            /**
             * Runs once when the class is initialized. A missing library is only logged together
             * with the device ABIs, so startup continues without it.
             */
            init {
                // 加载SparkChain native库
                loadNativeLibraries()
            }

            /**
             * 加载native库（在类初始化时执行）
             */
            private fun loadNativeLibraries() {
                try {
                    System.loadLibrary("spark")
                    System.loadLibrary("SparkChain")
                    Log.i(TAG, "SparkChain native库加载成功")
                } catch (e: UnsatisfiedLinkError) {
                    Log.e(TAG, "SparkChain native库加载失败", e)
                    Log.e(TAG, "设备ABI: ${Build.SUPPORTED_ABIS.joinToString()}")
                }
            }
        }

    /**
     * 获取固定字体缩放的Context（供外部调用）
     * 确保在创建弹窗时使用正确的密度
     */
    fun getFixedFontScaleContext(baseContext: Context): Context {
        // fontScale is changed on the base context's own Configuration object before that object
        // is used for the new context; the result then gets the cached-width density.
        val config = baseContext.resources.configuration
        config.fontScale = 1.0f
        val fixedContext = baseContext.createConfigurationContext(config)
        // 确保密度也被设置
        setCustomDensity(fixedContext)
        return fixedContext
    }

    /**
     * 获取悬浮窗适用的Context
     * 平板使用1080px设计基准，手机使用缓存的竖屏短边（未缓存时取当前短边）
     */
    fun getFixedFontScaleContextForFloatingWindow(baseContext: Context): Context {
        val config = baseContext.resources.configuration
        config.fontScale = 1.0f
        val fixedContext = baseContext.createConfigurationContext(config)
        // 按设备类型选择设计基准宽度
        val metrics = baseContext.resources.displayMetrics
        // Example: a smallestScreenWidthDp of 800 selects 1080px, giving a density of about 2.769.
        // A phone uses the cached short edge, or the current short edge if nothing has been cached
        // yet.
        val designWidthPx = when {
            config.smallestScreenWidthDp >= SMALLEST_WIDTH_DP_TABLET -> FLOATING_WINDOW_TABLET_DESIGN_WIDTH_PX
            else -> cachedDesignWidthPx.takeIf { it > 0 } ?: min(metrics.widthPixels, metrics.heightPixels)
        }
        setCustomDensityWithDesignWidth(fixedContext, designWidthPx)
        return fixedContext
    }

    /**
     * 使用固定的设计基准宽度设置密度
     * 确保在横竖屏模式下密度完全一致
     */
    private fun setCustomDensityWithDesignWidth(context: Context, designWidthPx: Int) {
        // Uses the same formula as setCustomDensity, but with the given width and without reading
        // or writing the cache.
        val targetDensity = designWidthPx / DESIGN_WIDTH_DP
        val targetDpi = (160 * targetDensity).toInt()

        val metrics = context.resources.displayMetrics
        metrics.density = targetDensity
        metrics.scaledDensity = targetDensity
        metrics.densityDpi = targetDpi
    }

    override fun onCreate() {
        super.onCreate()

        // 设置自定义屏幕密度（防止系统缩放/字体缩放影响布局）
        setCustomDensity(this)

        // 初始化QQ SDK
        initQQSDK()

        // 初始化屏幕适配工具
        ScreenAdaptation.init(this)
        Log.i(TAG, "屏幕适配工具初始化完成")

        // 诊断native库问题
        NativeLibraryDiagnostic.diagnose(this)

        // 初始化图片缓存系统
        ImageCache.init(this)
        // Each launch clears the image and video caches right after initializing them, so media is
        // fetched again on every start.
        Log.i(TAG, "图片缓存系统初始化完成")

        // 清空本地图片缓存，确保从OSS获取最新版本
        ImageCache.clearCache()
        Log.i(TAG, "已清空本地图片缓存，启动后将从OSS重新拉取最新图片")
        
        // 初始化视频预加载器
        VideoPreloader.init(this)
        Log.i(TAG, "视频预加载器初始化完成")
        
        // 清空本地视频缓存，确保从OSS获取最新版本
        VideoPreloader.clearCache()
        Log.i(TAG, "已清空本地视频缓存，启动后将从OSS重新拉取最新视频")
        Log.i(TAG, "缓存状态: ${VideoPreloader.getCacheStatus()}")
    }

    /**
     * 初始化QQ SDK
     */
    private fun initQQSDK() {
        // If createInstance throws, the error is only logged and mTencent stays uninitialized, so
        // reading it later throws UninitializedPropertyAccessException.
        try {
            val appId = QQLoginHelper.getQQAppId(this)
            if (appId.isNotEmpty() && appId != "YOUR_QQ_APP_ID") {
                // 创建Tencent实例
                mTencent = Tencent.createInstance(appId, this, null)
                Log.i(TAG, "QQ SDK初始化成功，AppID: $appId")
            } else {
                Log.w(TAG, "QQ AppID未配置，使用默认值")
                // 使用默认AppID
                mTencent = Tencent.createInstance("YOUR_DEFAULT_QQ_APP_ID", this, null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "初始化QQ SDK异常", e)
            e.printStackTrace()
        }
    }
}
