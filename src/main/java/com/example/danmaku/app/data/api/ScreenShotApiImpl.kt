/*
 * Captures the screen as bitmaps through a MediaProjection mirror. initialize creates an
 * ImageReader and a virtual display that mirrors the screen into the reader's surface. The
 * reader's listener runs on the main looper and keeps only the most recent frame, and captureFrame
 * converts that frame to a Bitmap on the IO dispatcher. initialize and updateDisplayMetrics defer
 * to each other depending on whether a display exists for the current projection. release tears
 * everything down, and it also runs when the projection stops.
 */
package com.example.danmaku.app.data.api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 通过 MediaProjection 把屏幕镜像到 VirtualDisplay，再从 ImageReader 取帧
 */
class ScreenShotApiImpl(
    private var mediaProjection: MediaProjection
) : ScreenShotApi {

    private val TAG = "ScreenShotApiImpl"
    /**
     * The frame listener, the projection callback and the virtual display all run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var imageReader: ImageReader? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var width = 0
    private var height = 0
    private var densityDpi = 0
    // 最近到达的一帧：屏幕静止时不会产生新帧，截图取的就是它；新帧到达时换下旧帧
    private var latestImage: Image? = null
    /**
     * Guards latestImage, which the main-thread listener replaces while captureFrame reads it on
     * an IO thread.
     */
    private val frameLock = Any()

    private val frameListener = ImageReader.OnImageAvailableListener { reader ->
        val image = reader.acquireNextImage() ?: return@OnImageAvailableListener
        synchronized(frameLock) {
            // Closing the previous image keeps at most one image acquired, so acquireNextImage
            // stays within the reader's limit of 2.
            latestImage?.close()
            latestImage = image
        }
    }

    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            Log.d(TAG, "MediaProjection 已停止，释放截图资源")
            // When the system stops the projection, the display, reader and held frame are dropped
            // and this callback is unregistered.
            release()
        }
    }

    override fun initialize(context: Context, mediaProjection: MediaProjection) {
        // 同一个 MediaProjection 只能创建一次虚拟显示（Android 14+），已创建时只更新尺寸
        if (virtualDisplay != null && mediaProjection === this.mediaProjection) {
            updateDisplayMetrics(context, mediaProjection)
            return
        }
        // release runs while mediaProjection still points to the old projection, so the callback
        // is unregistered from the right one.
        release()
        this.mediaProjection = mediaProjection
        readDisplayMetrics(context)
        // The reader holds at most 2 images, which fits the listener's rule of one open image.
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        reader.setOnImageAvailableListener(frameListener, handler)
        imageReader = reader
        // Android 14 要求创建虚拟显示前先注册回调
        mediaProjection.registerCallback(projectionCallback, handler)
        virtualDisplay = mediaProjection.createVirtualDisplay(
            "DanmakuScreenCapture",
            width, height, densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            reader.surface, null, handler
        )
        Log.d(TAG, "截图初始化完成: ${width}x$height, dpi=$densityDpi")
    }

    /**
     * Polls up to MAX_ATTEMPTS times, FRAME_WAIT_MS apart, for about 500 ms in total. Null means
     * no frame arrived in that time or setup never ran.
     */
    override suspend fun captureFrame(): Bitmap? = withContext(Dispatchers.IO) {
        // 虚拟显示刚创建时，等待第一帧到达
        for (attempt in 0 until MAX_ATTEMPTS) {
            synchronized(frameLock) {
                // Conversion happens inside the lock, so the listener cannot close this image
                // while its pixels are copied. Later calls may return the same frame again.
                latestImage?.let { return@withContext toBitmap(it) }
            }
            delay(FRAME_WAIT_MS)
        }
        Log.d(TAG, "还没有画面帧")
        null
    }

    private fun toBitmap(frame: Image): Bitmap {
        val plane = frame.planes[0]
        val pixelStride = plane.pixelStride
        // 每行末尾可能有对齐填充，先按行宽建图再裁掉填充
        val rowPadding = plane.rowStride - pixelStride * frame.width
        // For example, width 1080, pixelStride 4 and rowStride 4352 give a rowPadding of 32. The
        // padded bitmap is then 1088 wide and is cropped back to 1080.
        val padded = Bitmap.createBitmap(frame.width + rowPadding / pixelStride, frame.height, Bitmap.Config.ARGB_8888)
        // rewind resets the buffer position so that copying starts from the first pixel.
        padded.copyPixelsFromBuffer(plane.buffer.rewind())
        return if (rowPadding == 0) padded else Bitmap.createBitmap(padded, 0, 0, frame.width, frame.height)
    }

    override fun updateDisplayMetrics(context: Context, mediaProjection: MediaProjection) {
        val display = virtualDisplay
        // With no display yet, or with a different projection, a full setup runs instead of a
        // resize.
        if (display == null || mediaProjection !== this.mediaProjection) {
            initialize(context, mediaProjection)
            return
        }
        val oldWidth = width
        val oldHeight = height
        val oldDpi = densityDpi
        readDisplayMetrics(context)
        // Nothing changed, so the current reader and display stay.
        if (width == oldWidth && height == oldHeight && densityDpi == oldDpi) return
        // 屏幕旋转等尺寸变化：换一个新尺寸的 ImageReader，并调整虚拟显示
        val oldReader = imageReader
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        reader.setOnImageAvailableListener(frameListener, handler)
        imageReader = reader
        // The display is pointed at the new surface before the old reader is closed, so it never
        // renders into a closed surface.
        display.resize(width, height, densityDpi)
        display.surface = reader.surface
        // The held frame still has the old size, so it is dropped and captureFrame waits for a
        // frame at the new size.
        closeLatestImage()
        oldReader?.close()
        Log.d(TAG, "截图尺寸已更新: ${width}x$height, dpi=$densityDpi")
    }

    /**
     * Each field is nulled after release so a later initialize rebuilds from scratch. The
     * projection itself is not stopped here.
     */
    override fun release() {
        virtualDisplay?.release()
        virtualDisplay = null
        closeLatestImage()
        imageReader?.close()
        imageReader = null
        mediaProjection.unregisterCallback(projectionCallback)
    }

    private fun closeLatestImage() = synchronized(frameLock) {
        latestImage?.close()
        latestImage = null
    }

    private fun readDisplayMetrics(context: Context) {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        densityDpi = context.resources.displayMetrics.densityDpi
        // Uses window bounds from API 30 onward. Older versions read the real display size through
        // the deprecated API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = windowManager.currentWindowMetrics.bounds
            width = bounds.width()
            height = bounds.height()
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealMetrics(metrics)
            width = metrics.widthPixels
            height = metrics.heightPixels
        }
    }

    companion object {
        private const val MAX_ATTEMPTS = 10
        private const val FRAME_WAIT_MS = 50L
    }
}
