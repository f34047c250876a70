package com.example.danmaku.app.data.api

import android.util.Log
import com.example.danmaku.app.data.model.BindPhoneNumberRequest
import com.example.danmaku.app.data.model.BindPhoneNumberResponse
import com.example.danmaku.app.data.model.BindWechatRequest
import com.example.danmaku.app.data.model.BindWechatResponse
import com.example.danmaku.app.data.model.LoginResponse
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AuthApiImpl(
    private val client: OkHttpClient,
    private val baseUrl: String
) : AuthApi {

    private fun parseVerificationErrorMessage(errorBody: String?): String {
        // Null or blank bodies give "登录失败" without any parsing.
        if (errorBody.isNullOrBlank()) {
            return "登录失败"
        }
        return try {
            val json = JSONObject(errorBody)
            // Field priority is message, then detail, then msg. A JSON object with none of them
            // falls back to the whole body text, which can then be returned unchanged.
            val rawMessage =
                if (json.has("message")) json.optString("message")
                else if (json.has("detail")) json.optString("detail")
                else if (json.has("msg")) json.optString("msg")
                else errorBody

            // The first matching branch wins. "提示信息错误" contains "错误" and "Invalid code" contains
            // "invalid", so both must stay above the generic branch to map to "验证码已过期" rather than
            // "验证码错误".
            return when {
                rawMessage.contains("过期", ignoreCase = true) ||
                    rawMessage.contains("expired", ignoreCase = true) -> "验证码已过期"
                rawMessage.contains("提示信息错误") ||
                    rawMessage.contains("Invalid code", ignoreCase = true) -> "验证码已过期"
                rawMessage.contains("提示词错误") ||
                    rawMessage.contains("验证码不对") ||
                    rawMessage.contains("data is missing", ignoreCase = true) ||
                    rawMessage.contains("token is missing", ignoreCase = true) ||
                    rawMessage.contains("错误", ignoreCase = true) ||
                    rawMessage.contains("invalid", ignoreCase = true) ||
                    rawMessage.contains("wrong", ignoreCase = true) ||
                    rawMessage.contains("不正确", ignoreCase = true) ||
                    rawMessage.contains("不对", ignoreCase = true) -> "验证码错误"
                else -> rawMessage
            }
        } catch (_: Exception) {
            // Reached for bodies that are not a JSON object, such as plain text or an array. The
            // same keywords apply, but an unmatched body gives "登录失败" instead of its raw text.
            when {
                errorBody.contains("过期", ignoreCase = true) ||
                    errorBody.contains("expired", ignoreCase = true) ||
                    errorBody.contains("提示信息错误") ||
                    errorBody.contains("Invalid code", ignoreCase = true) -> "验证码已过期"
                errorBody.contains("提示词错误") ||
                    errorBody.contains("验证码不对") ||
                    errorBody.contains("data is missing", ignoreCase = true) ||
                    errorBody.contains("token is missing", ignoreCase = true) ||
                    errorBody.contains("错误", ignoreCase = true) ||
                    errorBody.contains("invalid", ignoreCase = true) ||
                    errorBody.contains("wrong", ignoreCase = true) ||
                    errorBody.contains("不正确", ignoreCase = true) ||
                    errorBody.contains("不对", ignoreCase = true) -> "验证码错误"
                else -> "登录失败"
            }
        }
    }

    override suspend fun sendVerification(phone: String): Boolean {

        // Only a leading "+86" is recognised. Any other input gets "+86" prepended, so
        // "13800000000" becomes "+8613800000000".
        val formattedPhone = if (!phone.startsWith("+86")) "+86$phone" else phone

        Log.d("AuthApiImpl", "发送验证码 - 原始手机号: $phone")
        Log.d("AuthApiImpl", "发送验证码 - 添加前缀后手机号: $formattedPhone")

        // Built with JSONObject so the phone value is escaped properly
        val jsonBody = JSONObject().put("phone_number", formattedPhone).toString()
        Log.d("AuthApiImpl", "发送验证码请求体: $jsonBody")

        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$baseUrl/auth/send_verification_code/")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .build()

        Log.d("AuthApiImpl", "发送验证码请求URL: ${request.url}")

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                Log.d("AuthApiImpl", "发送验证码响应状态码: ${response.code}")
                Log.d("AuthApiImpl", "发送验证码响应消息: ${response.message}")
                //判断是否错误
                if (!response.isSuccessful) {
                    // The error body is read here only for the log. The IOException thrown next
                    // carries just the HTTP status message.
                    Log.e("AuthApiImpl", "发送验证码失败，错误响应: ${response.body?.string()}")
                    throw IOException("Failed to send verification: ${response.message}")
                }

                val responseBody = response.body?.string()

                Log.d("AuthApiImpl", "发送验证码后端返回的完整JSON响应: $responseBody")

                // A success means both a 2xx HTTP status and a JSON code of 200.
                val resp = Gson().fromJson(responseBody, LoginResponse::class.java)
                Log.d("AuthApiImpl", "解析后的验证码响应: $resp")
                //判断是否200
                if (resp.code != 200) {
                    Log.e("AuthApiImpl", "验证码发送失败: ${resp.message}")
                    throw IOException(resp.message.toString())
                }

                Log.d("AuthApiImpl", "验证码发送成功")
                true
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "发送验证码过程中发生异常", e)
                throw IOException("Error sending verification")
            }
        }
    }

    override suspend fun bindPhoneNumber(token: String, request: BindPhoneNumberRequest): BindPhoneNumberResponse {
        // Input is trimmed and a leading "+86" is removed before the prefix is added back. For
        // example, " +8613800000000 " becomes "+8613800000000".
        val cleaned = request.phone_number.trim().replace(Regex("^\\+86"), "")

        // A number that still starts with "+" after stripping keeps the original untrimmed value.
        val phoneNumber = if (cleaned.startsWith("+")) request.phone_number else "+86$cleaned"

        val finalRequest = BindPhoneNumberRequest(
            username = request.username,
            phone_number = phoneNumber,
            code = request.code
        )

        val json = Gson().toJson(finalRequest)
        val requestBody = json.toRequestBody("application/json".toMediaType())
        val httpRequest = Request.Builder()
            .url("$baseUrl/auth/bind_phone_number/")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", token)
            .build()

        return withContext(Dispatchers.IO) {
            val response = client.newCall(httpRequest).execute()
            // A null body parses as "{}". An unparsable body becomes code 0 with a null message,
            // so the fallback texts below are used.
            val responseBody = response.body?.string() ?: "{}"

            val resp = try {
                Gson().fromJson(responseBody, BindPhoneNumberResponse::class.java)
            } catch (e: Exception) {
                BindPhoneNumberResponse(code = 0, message = null)
            }

            when {
                // 未登录
                response.code == 401 -> {
                    throw IOException(resp.message ?: "未登录")
                }

                // 参数格式错误或手机号已绑定
                response.code == 400 -> {
                    throw IOException(resp.message ?: "参数格式错误或手机号已绑定")
                }

                // 验证码错误或无效
                response.code == 500 -> {
                    throw IOException(resp.message ?: "验证码错误或无效，请重新获取验证码")
                }


                !response.isSuccessful -> {
                    throw IOException(resp.message ?: response.message)
                }


                // The JSON code is checked only after the HTTP status is 2xx.
                resp.code != 200 -> {
                    throw IOException(resp.message ?: "绑定失败")
                }

                else -> {
                    resp
                }
            }
        }
    }

    override suspend fun bindWechat(token: String, request: BindWechatRequest): BindWechatResponse {

        // 确保 token 格式正确
        val authToken = if (token.startsWith("Bearer ")) token else "Bearer $token"

        val json = Gson().toJson(request)
        val requestBody = json.toRequestBody("application/json".toMediaType())
        val httpRequest = Request.Builder()
            .url("$baseUrl/wxchat/app_bind_wechat/")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", authToken)
            .build()

        return withContext(Dispatchers.IO) {
            val response = client.newCall(httpRequest).execute()
            val responseBody = response.body?.string() ?: "{}"

            // 尝试解析 JSON，无论状态码如何都解析
            val resp = try {
                Gson().fromJson(responseBody, BindWechatResponse::class.java)
            } catch (e: Exception) {
                // 如果解析失败，创建默认错误响应
                BindWechatResponse(code = 0, message = null)
            }

            // 根据状态码和响应内容决定处理方式
            when {
                // HTTP 状态码不是 2xx
                !response.isSuccessful -> {
                    throw IOException(resp.message ?: response.message)
                }
                // JSON 中的 code 不是 200
                resp.code != 200 -> {
                    throw IOException(resp.message ?: "绑定微信失败")
                }
                // 成功
                else -> {
                    resp
                }
            }
        }
    }


}
