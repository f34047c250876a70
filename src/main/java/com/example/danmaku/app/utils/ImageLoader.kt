/*
 * Loads images from URLs in two ways: it hands the URL to Glide to show in an ImageView, or it
 * fetches the bytes through the shared OkHttp client on the IO dispatcher and decodes them into a
 * Bitmap. loadImage returns once the request is queued, so its log lines describe the URL and not
 * the outcome. preloadImage is built on downloadImage and reduces its result to a Boolean.
 * Exceptions caught here are logged and turned into null, false or the placeholder instead of
 * being thrown.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.example.danmaku.network.OkHttpClientProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.IOException

object ImageLoader {
    private const val TAG = "ImageLoader"

    /**
     * Load image into ImageView using Glide
     */
    fun loadImage(
        context: Context,
        imageUrl: String,
        imageView: ImageView,
        placeholderResId: Int? = null
    ) {
        try {
            Log.d(TAG, "========== Glide加载图片 ==========")
            Log.d(TAG, "图片URL: $imageUrl")
            Log.d(TAG, "URL长度: ${imageUrl.length}")
            Log.d(TAG, "是否为空: ${imageUrl.isEmpty()}")
            Log.d(TAG, "是否以http开头: ${imageUrl.startsWith("http")}")
            Log.d(TAG, "是否有占位图: ${placeholderResId != null}")

            // With a null placeholderResId, neither a placeholder nor an error drawable is set.
            // Disk caching keeps both source and transformed data, and the memory cache stays on.
            val requestOptions = RequestOptions()
                .apply {
                    placeholderResId?.let {
                        placeholder(it)
                        error(it)
                    }
                    diskCacheStrategy(DiskCacheStrategy.ALL)
                    skipMemoryCache(false)
                }

            // into() is asynchronous, so a failed download shows up later as the error drawable;
            // only exceptions thrown while building or submitting the request reach the catch
            // below.
            Glide.with(context)
                .load(imageUrl)
                .apply(requestOptions)
                .into(imageView)

            Log.d(TAG, "图片加载请求已提交")
            Log.d(TAG, "====================================")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 加载图片异常: $imageUrl", e)
            e.printStackTrace()
            // Without a placeholder the view is left as it was.
            placeholderResId?.let { imageView.setImageResource(it) }
        }
    }

    /**
     * Download image as Bitmap
     */
    suspend fun downloadImage(imageUrl: String): Bitmap? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(imageUrl)
                .build()

            // execute() blocks, which is why this runs on Dispatchers.IO; use closes the response
            // on every path, including the early return.
            OkHttpClientProvider.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e(TAG, "下载图片失败，HTTP状态码: ${response.code}")
                    // The labelled return leaves the whole withContext block with null, not just
                    // the use lambda.
                    return@withContext null
                }

                // A missing body gives null, and decodeStream also returns null for bytes that are
                // not a decodable image, so a 200 response can still yield null.
                response.body?.byteStream()?.use { inputStream ->
                    BitmapFactory.decodeStream(inputStream)
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "下载图片网络异常: $imageUrl", e)
            null
        } catch (e: Exception) {
            Log.e(TAG, "下载图片异常: $imageUrl", e)
            null
        }
    }

    /**
     * Preload image by downloading it; returns whether a Bitmap could be decoded
     */
    suspend fun preloadImage(imageUrl: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Only whether decoding succeeded is reported, and the Bitmap goes out of scope here.
            val bitmap = downloadImage(imageUrl)
            bitmap != null
        } catch (e: Exception) {
            Log.e(TAG, "预加载图片失败: $imageUrl", e)
            false
        }
    }
}
