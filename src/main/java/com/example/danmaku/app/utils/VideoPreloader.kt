/*
 * Downloads videos over HTTP with the shared OkHttp client and keeps each one as a file in a
 * folder under the app's cache directory. init must run first: until it does, cacheDir is null and
 * File(cacheDir, name) resolves the name without that folder. Every lookup, existence check and
 * download maps a URL to the same file name through getCacheFile. preloadVideo returns early when
 * that file already exists. The size, status and clear methods work on the folder's direct
 * children only.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.util.Log
import com.example.danmaku.network.OkHttpClientProvider
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 视频预加载管理器
 * 负责下载和缓存视频
 */
object VideoPreloader {
    private const val TAG = "VideoPreloader"
    
    // 缓存目录
    private const val CACHE_DIR_NAME = "video_cache"
    
    // 最大缓存大小 (500MB)
    private const val MAX_CACHE_SIZE = 500 * 1024 * 1024
    /**
     * Set only by init; while it is null, listFiles is never reached, so the size methods report
     * zero and clearCache deletes nothing.
     */
    private var cacheDir: File? = null

    /**
     * 初始化缓存目录
     */
    fun init(context: Context) {
        // mkdirs also creates any missing parents; apply returns the File itself, so cacheDir is
        // assigned even if creating the folder fails.
        cacheDir = File(context.cacheDir, CACHE_DIR_NAME).apply {
            if (!exists()) {
                mkdirs()
            }
        }
        Log.d(TAG, "视频缓存初始化完成，缓存目录: ${cacheDir?.absolutePath}")
    }

    /**
     * 预加载视频
     * @param videoUrl 视频URL
     * @return 是否预加载成功
     */
    suspend fun preloadVideo(videoUrl: String): Boolean = withContext(Dispatchers.IO) {
        // The outer catch turns any failure into false: a malformed URL, a network error, or an
        // exception rethrown by the copy block.
        try {
            // 检查是否已缓存
            if (isVideoCached(videoUrl)) {
                Log.d(TAG, "视频已缓存，跳过预加载: $videoUrl")
                return@withContext true
            }

            Log.d(TAG, "开始预加载视频: $videoUrl")
            
            // 创建请求
            val request = Request.Builder()
                .url(videoUrl)
                .build()

            // 执行下载
            OkHttpClientProvider.client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // 保存到缓存
                    val cacheFile = getCacheFile(videoUrl)
                    val inputStream = response.body?.byteStream()
                    // Opening the stream creates the file, or empties an existing one, before any
                    // bytes arrive.
                    val outputStream = FileOutputStream(cacheFile)
                    // If the copy fails, the half-written file is deleted before the exception is
                    // rethrown. Otherwise a partial file would pass the existence check next time.
                    try {
                        inputStream?.use { input ->
                            outputStream.use { output ->
                                input.copyTo(output)
                            }
                        }
                    } catch (e: Exception) {
                        // 下载中断时删除不完整的缓存文件
                        cacheFile.delete()
                        throw e
                    }
                    
                    Log.d(TAG, "视频预加载成功: $videoUrl")
                    // Returning from inside use still closes the response.
                    return@withContext true
                } else {
                    Log.e(TAG, "视频预加载失败，HTTP状态码: ${response.code}")
                    return@withContext false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "视频预加载异常: $videoUrl", e)
            return@withContext false
        }
    }

    /**
     * 获取缓存的视频文件
     */
    fun getCachedVideoFile(videoUrl: String): File? {
        val cacheFile = getCacheFile(videoUrl)
        return if (cacheFile.exists()) cacheFile else null
    }

    /**
     * 检查视频是否已缓存
     */
    fun isVideoCached(videoUrl: String): Boolean {
        return getCacheFile(videoUrl).exists()
    }

    /**
     * 获取缓存大小
     */
    fun getCacheSize(): Long {
        // listFiles returns null when the folder is missing, and then the size is 0.
        return cacheDir?.listFiles()?.sumOf { it.length() } ?: 0
    }

    /**
     * 获取缓存状态信息
     */
    fun getCacheStatus(): String {
        val files = cacheDir?.listFiles() ?: emptyArray()
        val totalSize = files.sumOf { it.length() }
        return "视频缓存: ${files.size} 个文件, ${formatFileSize(totalSize)}"
    }

    /**
     * 格式化文件大小
     */
    private fun formatFileSize(bytes: Long): String {
        return when {
            // The result is rounded down. For example, 1,572,864 bytes (1.5 MB) gives "1 MB", and
            // 1023 bytes gives "1023 B".
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            bytes < 1024 * 1024 * 1024 -> "${bytes / (1024 * 1024)} MB"
            else -> "${bytes / (1024 * 1024 * 1024)} GB"
        }
    }

    /**
     * 清理缓存
     */
    fun clearCache() {
        // A failed delete is ignored, and the message below is logged anyway.
        cacheDir?.listFiles()?.forEach { it.delete() }
        Log.d(TAG, "视频缓存已清除")
    }

    /**
     * 获取缓存文件
     */
    private fun getCacheFile(videoUrl: String): File {
        val fileName = generateFileName(videoUrl)
        return File(cacheDir, fileName)
    }

    /**
     * 生成缓存文件名
     */
    private fun generateFileName(videoUrl: String): String {
        // 使用URL的MD5作为文件名
        val md5 = MessageDigest.getInstance("MD5")
        // toByteArray encodes the URL as UTF-8, so the same URL text always gives the same file.
        val digest = md5.digest(videoUrl.toByteArray())
        // Each of the 16 digest bytes becomes two lowercase hex digits, with negative bytes also
        // shown as two digits. That gives a 32-character name plus ".mp4", whatever the video's
        // real format is.
        return digest.joinToString("") { "%02x".format(it) } + ".mp4"
    }
}
