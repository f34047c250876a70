/*
 * Calls a version server over HTTP through the injected OkHttpClient. One call fetches the latest
 * version record and the other posts a new one. Both run the blocking call on Dispatchers.IO,
 * check the HTTP status, parse the body as JSON and require its numeric "code" to be 200. A
 * non-2xx status, an empty body, a missing code or any other code raises IOException, and every
 * exception is logged and rethrown to the caller.
 */
package com.example.danmaku.app.data.api

import android.util.Log
import com.example.danmaku.app.data.model.VersionInfo
import com.example.danmaku.app.data.model.VersionUpdateRequest
import com.example.danmaku.app.data.model.VersionUpdateResponse
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 版本更新接口的实现类
 */
class VersionUpdateApiImpl(private val client: OkHttpClient) : VersionUpdateApi {
    /**
     * Endpoint paths are appended straight after this prefix, so it must keep its trailing slash.
     */
    private val baseUrl = "https://app.example/api/"
    private val gson = Gson()
    private val TAG = "VersionUpdateApiImpl"

    /**
     * 获取最新版本信息
     */
    override suspend fun getLatestVersion(): VersionInfo = withContext(Dispatchers.IO) {
        // The catch only logs, so the caller receives the same exception, including Gson parse
        // errors that are not IOException.
        try {
            // 构建请求体
            val requestBody = """
                {
                    "from_type": 1
                }
            """.trimIndent()

            val requestBodyJson = requestBody.toRequestBody(
                "application/json".toMediaType()
            )

            val request = Request.Builder()
                .url("${baseUrl}sundry/latest_version/")
                .post(requestBodyJson)
                .addHeader("Content-Type", "application/json")
                .build()

            Log.d(TAG, "获取最新版本请求URL: ${request.url}")
            Log.d(TAG, "请求体: $requestBody")

            // execute() blocks the thread until the response arrives, which is why the body runs
            // inside withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()
            
            // isSuccessful covers statuses 200 to 299. A 404, for example, has its body logged,
            // but only the status code goes into the thrown message.
            if (!response.isSuccessful) {
                val errorBody = response.body?.string() ?: "未知错误"
                Log.e(TAG, "获取最新版本失败: ${response.code}, $errorBody")
                throw IOException("获取最新版本失败: ${response.code}")
            }
            
            // string() consumes the body, so it is read once and the same text is logged and then
            // parsed.
            val json = response.body?.string() ?: throw IOException("响应体为空")
            Log.d(TAG, "获取最新版本响应: $json")
            
            // 解析响应
            val jsonObject = gson.fromJson(json, JsonObject::class.java)
            
            // 检查响应码
            val code = jsonObject.get("code")?.asInt ?: throw IOException("响应格式错误：缺少code字段")
            
            // This code comes from inside the JSON and is separate from the HTTP status. An HTTP
            // 200 carrying {"code":400} still takes the else branch.
            if (code == 200) {
                // 解析 data 对象中的版本信息
                val data = jsonObject.getAsJsonObject("data")
                // Gson maps the fields of the nested "data" object onto VersionInfo by field name.
                val versionInfo = gson.fromJson(data, VersionInfo::class.java)
                Log.d(TAG, "成功获取最新版本: versionCode=${versionInfo.versionCode}, versionName=${versionInfo.versionName}")
                versionInfo
            } else {
                val message = jsonObject.get("message")?.asString ?: "未知错误"
                Log.e(TAG, "获取最新版本失败: code=$code, message=$message")
                throw IOException("获取最新版本失败: $message")
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取最新版本异常", e)
            throw e
        }
    }

    override suspend fun updateVersion(request: VersionUpdateRequest): VersionUpdateResponse = withContext(Dispatchers.IO) {
        try {
            // Gson serializes the request by its field names, so those names must match what the
            // endpoint expects.
            val json = gson.toJson(request)
            val requestBody = json.toRequestBody(
                "application/json".toMediaType()
            )

            val httpRequest = Request.Builder()
                .url("${baseUrl}sundry/add_version/")
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .build()

            Log.d(TAG, "更新版本请求URL: ${httpRequest.url}")
            Log.d(TAG, "请求体: $json")

            val response = client.newCall(httpRequest).execute()
            
            if (!response.isSuccessful) {
                val errorBody = response.body?.string() ?: "未知错误"
                Log.e(TAG, "更新版本失败: ${response.code}, $errorBody")
                throw IOException("更新版本失败: ${response.code}")
            }
            
            val responseBody = response.body?.string() ?: throw IOException("响应体为空")
            Log.d(TAG, "更新版本响应: $responseBody")
            
            // 解析响应
            val jsonObject = gson.fromJson(responseBody, JsonObject::class.java)
            
            // 检查响应码
            val code = jsonObject.get("code")?.asInt ?: throw IOException("响应格式错误：缺少code字段")
            // The message is read before the branch because both the success and the failure paths
            // use it.
            val message = jsonObject.get("message")?.asString ?: "未知错误"
            
            // The result is built only from code and message, so any other fields in the body are
            // dropped.
            if (code == 200) {
                Log.d(TAG, "成功更新版本: $message")
                // 创建一个符合 VersionUpdateResponse 结构的对象
                VersionUpdateResponse(
                    code = code,
                    message = message
                )
            } else {
                Log.e(TAG, "更新版本失败: code=$code, message=$message")
                throw IOException("更新版本失败: $message")
            }
        } catch (e: Exception) {
            Log.e(TAG, "更新版本异常", e)
            throw e
        }
    }
}
