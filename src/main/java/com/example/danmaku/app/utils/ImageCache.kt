package com.example.danmaku.app.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream

/**
 * 图片缓存：内存 LruCache + 磁盘（cacheDir/image_cache，文件名为 URL 的 MD5）
 */
object ImageCache {
    private const val TAG = "ImageCache"
    private const val DISK_CACHE_DIR = "image_cache"

    // 内存缓存按 KB 计，占最大可用内存的 1/8
    private val memoryCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    private var diskCacheDir: File? = null

    fun init(context: Context) {
        diskCacheDir = File(context.applicationContext.cacheDir, DISK_CACHE_DIR).apply { mkdirs() }
        Log.d(TAG, "图片缓存目录: ${diskCacheDir?.absolutePath}")
    }

    fun clearCache() {
        memoryCache.evictAll()
        diskCacheDir?.listFiles()?.forEach { it.delete() }
        Log.d(TAG, "图片缓存已清空")
    }

    fun hasImage(url: String): Boolean {
        return memoryCache.get(url) != null || diskFile(url)?.exists() == true
    }

    /**
     * 同步读取完整图片：先查内存，再查磁盘（读到后放回内存），都没有返回 null
     */
    fun getImageSyncFull(url: String): Bitmap? {
        memoryCache.get(url)?.let { return it }
        val file = diskFile(url) ?: return null
        if (!file.exists()) return null
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return null
        memoryCache.put(url, bitmap)
        return bitmap
    }

    fun saveImage(url: String, bitmap: Bitmap) {
        memoryCache.put(url, bitmap)
        val file = diskFile(url) ?: return
        try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Exception) {
            Log.e(TAG, "图片写入磁盘缓存失败: $url", e)
        }
    }

    private fun diskFile(url: String): File? {
        return diskCacheDir?.let { File(it, EncryptionUtils.md5Encrypt(url)) }
    }
}
