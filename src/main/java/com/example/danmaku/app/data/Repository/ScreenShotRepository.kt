/*
 * Holds one process-wide ScreenShotApi behind a singleton that captures frames, optionally rotates
 * them and keeps a few recent bitmaps in memory. It also crops a screenshot to a band chosen by
 * game name. initialize and updateDisplayMetrics only forward the context and projection to the
 * API. performScreenShotOnce runs the capture on the IO dispatcher and caches the result. cleanup
 * empties the cache and then releases the API.
 */
package com.example.danmaku.app.data.Repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.projection.MediaProjection
import android.util.Log
import com.example.danmaku.app.data.api.ScreenShotApi
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScreenShotRepository private constructor(
    private val screenShotApi: ScreenShotApi
) {

    /**
     * Keyed by capture time in milliseconds. ConcurrentHashMap keeps no insertion order, so
     * eviction removes whichever key iteration yields first.
     */
    private val cache = ConcurrentHashMap<String, Bitmap>()
    private val maxCacheSize = 3
    private val TAG = "ScreenShotRepository"

    fun initialize(context: Context, projection: MediaProjection) {
        screenShotApi.initialize(context, projection)
    }

    fun updateDisplayMetrics(context: Context, projection: MediaProjection) {
        screenShotApi.updateDisplayMetrics(context, projection)
    }

    suspend fun performScreenShotOnce(rotationDegrees: Int = 0): Bitmap = withContext(Dispatchers.IO) {
        // Two captures in the same millisecond share a key, so the later bitmap replaces the
        // earlier one in the cache.
        val key = System.currentTimeMillis().toString()
        // 还没有任何画面时截图失败，调用方按失败处理（与其他截图异常相同）
        var bitmap = screenShotApi.captureFrame() ?: throw IllegalStateException("还没有可用的屏幕画面")
        if (rotationDegrees != 0) {
            val matrix = Matrix().apply {
                postRotate(rotationDegrees.toFloat())
            }
            // The rotated copy has swapped dimensions for quarter turns: 1080x2400 turned 90
            // degrees becomes 2400x1080. Passing true enables filtering for other angles.
            bitmap = Bitmap.createBitmap(
                bitmap,
                0, 0,
                bitmap.width, bitmap.height,
                matrix, true
            )
        }
        manageCache(key, bitmap)
        bitmap
    }

    private fun manageCache(key: String, bitmap: Bitmap) {
        // When three entries are already present, one is removed before the insert, so the count
        // stays at three.
        if (cache.size >= maxCacheSize) {
            cache.keys.firstOrNull()?.let { cache.remove(it) }
        }
        cache[key] = bitmap
    }

    fun clearCache() {
        cache.clear()
    }

    fun cleanup() {
        clearCache()
        // INSTANCE is not reset here, so getInstance keeps returning this same object and its
        // original api.
        screenShotApi.release()
    }

    /**
     * 根据游戏名称对截图进行裁剪，保留人物区域。
     *
     * 各分支用 `当前名称.contains(键)` 匹配子串：
     *
     * - `evol`：横向 5%～95%，纵向 45%～70%
     * - `lysk`：横向 5%～95%，纵向 55%～80%
     * - `none`（非游戏应用）：横向 10%～90%，纵向 20%～80%
     * - 其他：横向 10%～90%，纵向 45%～70%
     */
    fun enhanceScreenshot(img: Bitmap, gameName: String): Bitmap {
        Log.d(TAG, "enhanceScreenshot: 接收到的游戏名 = '$gameName'")

        val width = img.width
        val height = img.height
        Log.d(TAG, "enhanceScreenshot: 原图尺寸 = ${width}x$height")

        val startX: Int
        val endX: Int
        val startY: Int
        val endY: Int

        // Branches are checked in order, so a name containing both evol and lysk gets the evol
        // band. none is matched by equality, not as a substring.
        when {
            gameName.contains("evol") -> {
                startX = 5; endX = 95
                startY = 45; endY = 70
            }
            gameName.contains("lysk") -> {
                startX = 5; endX = 95
                startY = 55; endY = 80
            }
            gameName == "none" -> {
                // 非游戏应用：避开弹幕区域
                startX = 10; endX = 90
                startY = 20; endY = 80
                Log.d(TAG, "非游戏应用：使用避免弹幕区域的裁剪策略")
            }
            else -> {
                startX = 10; endX = 90
                startY = 45; endY = 70
            }
        }

        // The integer product is divided as a float and truncated. A 1080x2400 image in the
        // default branch gives cropX=108, cropY=1080, cropWidth=864 and cropHeight=600.
        val cropX = (img.width * startX / 100f).toInt()
        val cropY = (img.height * startY / 100f).toInt()
        val cropWidth = (img.width * (endX - startX) / 100f).toInt()
        val cropHeight = (img.height * (endY - startY) / 100f).toInt()

        // The clamps keep the rectangle inside the image bounds that createBitmap requires.
        val safeX = cropX.coerceIn(0, img.width - 1)
        val safeY = cropY.coerceIn(0, img.height - 1)
        val safeWidth = cropWidth.coerceAtMost(img.width - safeX)
        val safeHeight = cropHeight.coerceAtMost(img.height - safeY)

        Log.d(TAG, "enhanceScreenshot: 裁剪参数 H:$startY%-$endY% W:$startX%-$endX%")
        Log.d(TAG, "enhanceScreenshot: 裁剪区域 startX=$safeX, startY=$safeY, width=$safeWidth, height=$safeHeight")

        return Bitmap.createBitmap(img, safeX, safeY, safeWidth, safeHeight)
    }

    companion object {
        @Volatile
        private var INSTANCE: ScreenShotRepository? = null

        /**
         * Double-checked locking over a volatile field. The screenShotApi argument matters only on
         * the first call; later calls ignore it.
         */
        fun getInstance(screenShotApi: ScreenShotApi): ScreenShotRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ScreenShotRepository(screenShotApi).also {
                    INSTANCE = it
                }
            }
        }
    }
}
