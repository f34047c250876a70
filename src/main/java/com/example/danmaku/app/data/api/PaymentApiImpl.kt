/*
 * Sends a payment order creation request as JSON to a fixed endpoint and parses the reply into
 * PaymentResponse. createPayment adds the Bearer prefix to the token if it is missing. It tags the
 * request with the detected platform, the OS version and the device model and brand in headers.
 * The blocking OkHttp call then runs on the IO dispatcher. A non-success status and any error
 * during the call or the parsing both reach the caller as an IOException.
 */
package com.example.danmaku.app.data.api

import android.os.Build
import android.util.Log
import com.example.danmaku.app.data.model.PaymentRequest
import com.example.danmaku.app.data.model.PaymentResponse
import com.example.danmaku.app.utils.SystemDetector
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class PaymentApiImpl(private val client: OkHttpClient) {
    private val baseUrl = "https://payments.example/prima/"
    private val gson = Gson()

    suspend fun createPayment(token: String, request: PaymentRequest): PaymentResponse {
        // ✅ 确保 Authorization 头包含 "Bearer " 前缀
        val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"

        // 检测系统信息
        val platform = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        // On HarmonyOS the version falls back to the Android release string when SystemDetector
        // returns null.
        val version = if (platform == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }

        // 将请求对象转换为 JSON
        val jsonBody = gson.toJson(request)
        Log.d("PaymentApiImpl", "支付请求体: $jsonBody")

        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

        val httpRequest = Request.Builder()
            .url("${baseUrl}app_create_trans_order/")
            .post(requestBody)
            .addHeader("Authorization", bearerToken)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$platform/$version")
            .addHeader("X-Platform", platform)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL)
            .addHeader("X-Device-Brand", Build.BRAND)
            .build()

        Log.d("PaymentApiImpl", "支付请求URL: ${httpRequest.url}")
        // Authorization 头不写入日志
        Log.d("PaymentApiImpl", "支付请求头: ${httpRequest.headers.newBuilder().set("Authorization", "<redacted>").build()}")

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(httpRequest).execute()
                Log.d("PaymentApiImpl", "支付响应状态码: ${response.code}")
                Log.d("PaymentApiImpl", "支付响应消息: ${response.message}")

                // isSuccessful holds only for codes 200 to 299. The error body is read for the
                // log, but the thrown message carries only the code and message.
                if (!response.isSuccessful) {
                    val errorBody = response.body?.string()
                    Log.e("PaymentApiImpl", "支付请求失败: ${response.code}, $errorBody")
                    throw IOException("支付请求失败: ${response.code}, ${response.message}")
                }

                val responseBody = response.body?.string()
                Log.d("PaymentApiImpl", "支付响应体: $responseBody")

                val paymentResponse = gson.fromJson(responseBody, PaymentResponse::class.java)
                Log.d("PaymentApiImpl", "解析后的支付响应: $paymentResponse")

                paymentResponse
            } catch (e: Exception) {
                Log.e("PaymentApiImpl", "支付请求异常", e)
                throw IOException("支付请求异常: ${e.message}", e)
            }
        }
    }
}
