/*
 * Checks whether fixed asset URLs on a remote file host answer with a success status, for
 * debugging. Each public suspend function moves to the IO dispatcher, takes the shared OkHttp
 * client from OkHttpClientProvider and makes blocking calls. The image and video checks pass each
 * URL through testUrl and collect a boolean per label. The diagnosis function instead builds a map
 * holding the HTTP code, message, headers and an error text. No state is kept between calls, and
 * failures are logged and turned into false or an error entry rather than thrown.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.util.Log
import com.example.danmaku.network.OkHttpClientProvider
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OSS连接测试工具
 * 用于调试和验证OSS文件访问配置
 */
object OssTestHelper {

    private const val TAG = "OssTestHelper"

    /**
     * 测试OSS基础连接
     */
    suspend fun testOssConnection(context: Context): Boolean = withContext(Dispatchers.IO) {
        // Returns true only for a 2xx response to a HEAD request on one sample image. Any other
        // status code, or any thrown exception, yields false after logging.
        try {
            Log.d(TAG, "开始测试OSS连接...")

            // 检查基础URL是否仍为占位地址
            if ("https://assets.example" == "https://your-oss-domain.com") {
                Log.e(TAG, "OSS基础URL未配置，请修改OssConfig.OSS_BASE_URL")
                return@withContext false
            }

            val client = OkHttpClientProvider.client
            
            // 测试一个已知存在的文件
            val testUrl = "https://assets.example/trans/fanfan-starter/frames/001/oragin.png"

            // HEAD keeps the check cheap, because the status and headers arrive without the image
            // body.
            val request = Request.Builder()
                .url(testUrl)
                .head() // 只获取头部信息，不下载内容
                .build()

            // execute blocks the calling thread, which is why the function runs on Dispatchers.IO.
            // use closes the response even when return@withContext leaves the block early.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    Log.d(TAG, "OSS连接测试成功")
                    return@withContext true
                } else {
                    Log.e(TAG, "OSS连接测试失败，HTTP状态码: ${response.code}")
                    return@withContext false
                }
            }
        } catch (e: IOException) {
            // IOException is caught first, so network failures such as DNS errors, timeouts or
            // refused connections log their own message. Everything else falls to the generic
            // handler.
            Log.e(TAG, "OSS连接网络异常", e)
            return@withContext false
        } catch (e: Exception) {
            Log.e(TAG, "OSS连接测试异常", e)
            return@withContext false
        }
    }

    /**
     * 测试所有角色图片访问
     */
    suspend fun testAllCharacterImages(context: Context): Map<String, Boolean> = withContext(Dispatchers.IO) {
        // mutableMapOf keeps insertion order, so callers iterate results in the order the URLs
        // were tested. A label used twice would overwrite the earlier entry.
        val results = mutableMapOf<String, Boolean>()
        
        // testUrl catches its own exceptions, so each URL gets an entry even when earlier ones
        // fail. If something does escape, the returned map holds only the entries set before it.
        try {
            val client = OkHttpClientProvider.client

            // 测试璃音图片
            val linImageUrl = "https://assets.example/trans/fanfan-starter/frames/001/oragin.png"
            results["璃音图片"] = testUrl(client, linImageUrl, "璃音图片")

            // 测试千织图片
            val qianzhiImageUrl = "https://assets.example/trans/fanfan-starter/frames/002/oragin.png"
            results["千织图片"] = testUrl(client, qianzhiImageUrl, "千织图片")

            // 测试铃菜图片
            val regengImageUrl = "https://assets.example/trans/fanfan-starter/frames/003/oragin.png"
            results["铃菜图片"] = testUrl(client, regengImageUrl, "铃菜图片")

        } catch (e: Exception) {
            Log.e(TAG, "测试角色图片失败", e)
        }

        return@withContext results
    }

    /**
     * 测试所有角色视频访问
     */
    suspend fun testAllCharacterVideos(context: Context): Map<String, Boolean> = withContext(Dispatchers.IO) {
        // Nine entries are expected here: three videos for each of three folders, keyed by label,
        // each true only on a 2xx HEAD response.
        val results = mutableMapOf<String, Boolean>()
        
        try {
            val client = OkHttpClientProvider.client

            // 测试璃音视频
            val linVideoTests = listOf(
                "https://assets.example/trans/fanfan-starter/frames/001/oragin.mp4" to "璃音视频1",
                "https://assets.example/trans/fanfan-starter/frames/001/mirror_l.mp4" to "璃音视频2",
                "https://assets.example/trans/fanfan-starter/frames/001/mirror_r.mp4" to "璃音视频3"
            )

            // Each pair is destructured into the URL to request and the label used both as the map
            // key and in log lines.
            linVideoTests.forEach { (url, name) ->
                results[name] = testUrl(client, url, name)
            }

            // 测试千织视频
            val qianzhiVideoTests = listOf(
                "https://assets.example/trans/fanfan-starter/frames/002/oragin.mp4" to "千织视频1",
                "https://assets.example/trans/fanfan-starter/frames/002/mirror_l.mp4" to "千织视频2",
                "https://assets.example/trans/fanfan-starter/frames/002/mirror_r.mp4" to "千织视频3"
            )

            qianzhiVideoTests.forEach { (url, name) ->
                results[name] = testUrl(client, url, name)
            }

            // 测试铃菜视频
            val regengVideoTests = listOf(
                "https://assets.example/trans/fanfan-starter/frames/003/oragin.mp4" to "铃菜视频1",
                "https://assets.example/trans/fanfan-starter/frames/003/mirror_l.mp4" to "铃菜视频2",
                "https://assets.example/trans/fanfan-starter/frames/003/mirror_r.mp4" to "铃菜视频3"
            )

            regengVideoTests.forEach { (url, name) ->
                results[name] = testUrl(client, url, name)
            }

        } catch (e: Exception) {
            Log.e(TAG, "测试角色视频失败", e)
        }

        return@withContext results
    }

    /**
     * 测试单个URL是否可访问
     */
    private suspend fun testUrl(client: OkHttpClient, url: String, name: String): Boolean = withContext(Dispatchers.IO) {
        // Any exception becomes false, including a malformed URL rejected by Request.Builder.url,
        // so callers always get a boolean for every URL tested.
        return@withContext try {
            val request = Request.Builder()
                .url(url)
                .head() // 只获取头部信息，不下载内容
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    Log.d(TAG, "$name 测试成功")
                    true
                } else {
                    Log.e(TAG, "$name 测试失败，HTTP状态码: ${response.code}")
                    false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "$name 测试异常", e)
            false
        }
    }

    /**
     * 简单的诊断测试，包含更详细的错误信息
     */
    suspend fun testOssConnectionWithDiagnosis(context: Context): Map<String, Any> = withContext(Dispatchers.IO) {
        // Keys are only added as steps complete, so the map's contents show how far the check got.
        // For example, a timeout leaves base_url, test_url, success=false and error, but no
        // http_code.
        val diagnosis = mutableMapOf<String, Any>()
        
        try {
            Log.d(TAG, "开始详细OSS连接测试...")
            
            // 1. 检查配置
            diagnosis["base_url"] = "https://assets.example"
            if ("https://assets.example" == "https://your-oss-domain.com") {
                diagnosis["error"] = "OSS基础URL未配置"
                return@withContext diagnosis
            }
            // 2. 测试基础连接 - 使用已知存在的文件
            val testUrl = "https://assets.example/trans/fanfan-starter/frames/001/oragin.png"

            diagnosis["test_url"] = testUrl
            val client = OkHttpClientProvider.client
            
            // Unlike the other checks, this is a GET (the builder's default) with a User-Agent
            // header. The body is never read and is released when use closes the response.
            val request = Request.Builder()
                .url(testUrl)
                .addHeader("User-Agent", "DanmakuApp/1.0")
                .build()
            
            client.newCall(request).execute().use { response ->
                diagnosis["http_code"] = response.code
                diagnosis["http_message"] = response.message
                val headers = mutableMapOf<String, String>()
                // Headers iterate as name/value pairs, and a repeated header name keeps only its
                // last value. For example, two Set-Cookie lines leave one entry.
                for (header in response.headers) {
                    headers[header.first] = header.second
                }
                diagnosis["response_headers"] = headers
                
                if (response.isSuccessful) {
                    diagnosis["success"] = true
                    diagnosis["message"] = "OSS连接测试成功"
                    Log.d(TAG, "OSS连接测试成功")
                } else {
                    diagnosis["success"] = false
                    // Only 401, 403 and 404 get tailored explanations. Any other non-2xx code
                    // records the raw code and message.
                    when (response.code) {
                        403 -> {
                            diagnosis["error"] = "访问被拒绝(403) - 可能原因：1.OSS Bucket权限设置 2.文件不存在 3.需要认证"
                            Log.e(TAG, "OSS访问被拒绝(403)，请检查Bucket权限设置")
                        }
                        404 -> {
                            diagnosis["error"] = "文件不存在(404) - 请检查文件路径是否正确"
                            Log.e(TAG, "OSS文件不存在(404)，请检查文件路径")
                        }
                        401 -> {
                            diagnosis["error"] = "未授权(401) - 需要认证信息"
                            Log.e(TAG, "OSS需要认证(401)")
                        }
                        else -> {
                            diagnosis["error"] = "HTTP错误: ${response.code} ${response.message}"
                            Log.e(TAG, "OSS连接失败，HTTP状态码: ${response.code}")
                        }
                    }
                }
            }
        } catch (e: IOException) {
            diagnosis["success"] = false
            // e.message can be null, in which case the stored text ends with the word null.
            diagnosis["error"] = "网络异常: ${e.message}"
            Log.e(TAG, "OSS连接网络异常", e)
        } catch (e: Exception) {
            diagnosis["success"] = false
            diagnosis["error"] = "未知异常: ${e.message}"
            Log.e(TAG, "OSS连接测试异常", e)
        }
        
        return@withContext diagnosis
    }
}
