package com.example.danmaku.app.data.api

import android.os.Build
import android.util.Log
import com.example.danmaku.app.data.model.LoginRegisterResponse
import com.example.danmaku.app.data.model.LoginResponse
import com.example.danmaku.app.data.model.RegisterRequest
import com.example.danmaku.app.data.model.RegisterResponse
import com.example.danmaku.app.data.model.ResetPasswordRequest
import com.example.danmaku.app.data.model.ResetPasswordResponse
import com.example.danmaku.app.utils.SystemDetector
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class AuthApiImpl(
    private val client: OkHttpClient,
    private val baseUrl: String
) : AuthApi {

    override suspend fun resetPassword(request: ResetPasswordRequest): ResetPasswordResponse {
        // 确定平台类型
        val platform = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val systemVersion = if (platform == "HarmonyOS") {
            val harmonyOSVersion = SystemDetector.getHarmonyOSVersion()
            harmonyOSVersion ?: Build.VERSION.RELEASE // 默认值
        } else {
            Build.VERSION.RELEASE
        }
        
        // 确保手机号包含 +86 前缀
        val phoneNumber = if (!request.phone_number.startsWith("+86")) {
            "+86${request.phone_number}"
        } else {
            request.phone_number
        }
        
        // 对密码进行MD5加密
        val encryptedPassword = com.example.danmaku.app.utils.EncryptionUtils.md5Encrypt(request.new_password)
        
        // ⭐ 调试日志：打印原始手机号和添加前缀后的手机号
        Log.d("AuthApiImpl", "重置密码 - 原始手机号: ${request.phone_number}")
        Log.d("AuthApiImpl", "重置密码 - 添加前缀后手机号: $phoneNumber")
        // 验证码和密码不写入日志
        Log.d("AuthApiImpl", "重置密码 - 验证码: ***")
        Log.d("AuthApiImpl", "重置密码 - 加密后密码: ***")
        
        val requestFields = linkedMapOf(
            "code" to request.code,
            "phone_number" to phoneNumber,
            "new_password" to encryptedPassword
        )
        // 由Gson生成JSON，用户输入会被正确转义
        val requestBody = Gson().toJson(requestFields)
        
        Log.d("AuthApiImpl", "重置密码请求体: ${Gson().toJson(requestFields + mapOf("code" to "***", "new_password" to "***"))}")
        
        val body = requestBody.toRequestBody("application/json".toMediaType())
        val httpRequest = Request.Builder()
            .url("$baseUrl/auth/change_password/")
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$platform/$systemVersion")
            .addHeader("X-Platform", platform)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", "${Build.MODEL}")
            .addHeader("X-Device-Brand", "${Build.BRAND}")
            .build()

        Log.d("AuthApiImpl", "重置密码请求URL: ${httpRequest.url}")

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(httpRequest).execute()
                // 记录响应信息
                Log.d("AuthApiImpl", "重置密码响应状态码: ${response.code}")
                Log.d("AuthApiImpl", "重置密码响应消息: ${response.message}")
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    Log.d("AuthApiImpl", "重置密码后端返回的完整JSON响应: ${responseBody}")
                    val resetPasswordResponse = Gson().fromJson(responseBody, ResetPasswordResponse::class.java)
                    Log.d("AuthApiImpl", "解析后的重置密码响应: $resetPasswordResponse")
                    
                    if (resetPasswordResponse.code == 200) {
                        Log.d("AuthApiImpl", "密码重置成功")
                        resetPasswordResponse
                    } else {
                        Log.e("AuthApiImpl", "密码重置失败: ${resetPasswordResponse.message}")
                        // 使用parseVerificationErrorMessage处理错误信息，以便提取后端返回的自定义消息
                        val errorMessage = parseVerificationErrorMessage(resetPasswordResponse.message)
                        // 如果解析出来的错误信息是"登录失败"（默认fallback），则使用"密码重置失败"
                        val finalMessage = if (errorMessage == "登录失败") "密码重置失败" else errorMessage
                        throw IOException(finalMessage)
                    }
                } else {
                    val errorBody = response.body?.string()
                    // 记录错误响应
                    Log.e("AuthApiImpl", "重置密码失败，错误响应: $errorBody")
                    // 使用parseVerificationErrorMessage处理错误信息
                    val errorMessage = parseVerificationErrorMessage(errorBody)
                    val finalMessage = if (errorMessage == "登录失败") "重置密码失败" else errorMessage
                    throw IOException(finalMessage)
                }
            } catch (e: IOException) {
                // e.message已经是处理过的，直接let it propagate
                throw e
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "重置密码过程中发生异常", e)
                // 使用parseVerificationErrorMessage处理异常消息
                val errorMessage = parseVerificationErrorMessage(e.message)
                // 如果解析出来的是默认错误信息，则使用"重置密码异常"
                val finalMessage = if (errorMessage == "登录失败") "重置密码异常" else errorMessage
                throw IOException(finalMessage, e)
            }
        }
    }

    override suspend fun register(request: RegisterRequest): RegisterResponse {
        // 确定平台类型
        val platform = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val systemVersion = if (platform == "HarmonyOS") {
            val harmonyOSVersion = SystemDetector.getHarmonyOSVersion()
            harmonyOSVersion ?: Build.VERSION.RELEASE // 默认值
        } else {
            Build.VERSION.RELEASE
        }
        
        // 确保手机号包含 +86 前缀
        val phoneNumber = if (!request.phone_number.startsWith("+86")) {
            "+86${request.phone_number}"
        } else {
            request.phone_number
        }
        
        // 对密码进行MD5加密
        val encryptedPassword = com.example.danmaku.app.utils.EncryptionUtils.md5Encrypt(request.password)
        
        // ⭐ 调试日志：打印原始手机号和添加前缀后的手机号
        Log.d("AuthApiImpl", "注册 - 原始手机号: ${request.phone_number}")
        Log.d("AuthApiImpl", "注册 - 添加前缀后手机号: $phoneNumber")
        // 验证码和密码不写入日志
        Log.d("AuthApiImpl", "注册 - 验证码: ***")
        Log.d("AuthApiImpl", "注册 - 加密后密码: ***")
        
        val requestFields = linkedMapOf(
            "code" to request.code,
            "phone_number" to phoneNumber,
            "password" to encryptedPassword
        )
        // 由Gson生成JSON，用户输入会被正确转义
        val requestBody = Gson().toJson(requestFields)
        
        Log.d("AuthApiImpl", "注册请求体: ${Gson().toJson(requestFields + mapOf("code" to "***", "password" to "***"))}")
        
        val body = requestBody.toRequestBody("application/json".toMediaType())
        val httpRequest = Request.Builder()
            .url("$baseUrl/auth/register/")
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$platform/$systemVersion")
            .addHeader("X-Platform", platform)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", "${Build.MODEL}")
            .addHeader("X-Device-Brand", "${Build.BRAND}")
            .build()

        Log.d("AuthApiImpl", "注册请求URL: ${httpRequest.url}")

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(httpRequest).execute()
                // 记录响应信息
                Log.d("AuthApiImpl", "注册响应状态码: ${response.code}")
                Log.d("AuthApiImpl", "注册响应消息: ${response.message}")
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    Log.d("AuthApiImpl", "注册后端返回的完整JSON响应: ${responseBody}")
                    val registerResponse = Gson().fromJson(responseBody, RegisterResponse::class.java)
                    Log.d("AuthApiImpl", "解析后的注册响应: $registerResponse")
                    
                    if (registerResponse.code == 200) {
                        Log.d("AuthApiImpl", "注册成功")
                        registerResponse
                    } else {
                        Log.e("AuthApiImpl", "注册失败: ${registerResponse.message}")
                        throw IOException("注册失败: ${registerResponse.message}")
                    }
                } else {
                    val errorBody = response.body?.string()
                    // 记录错误响应
                    Log.e("AuthApiImpl", "注册失败，错误响应: $errorBody")
                    throw IOException("注册失败: ${response.message}")
                }
            } catch (e: Exception) {
                // 记录异常
                Log.e("AuthApiImpl", "注册过程中发生异常", e)
                throw IOException("注册异常", e)
            }
        }
    }

    private fun parseLoggedInUser(json: String): LoginResponse {
        return Gson().fromJson(json, LoginResponse::class.java)
    }

    private fun parseLoggedInUser(response: Response): LoginResponse {
        val json = response.body?.string()
        return Gson().fromJson(json, LoginResponse::class.java)
    }

    private fun parseLoginRegisterResponse(json: String): LoginRegisterResponse {
        return Gson().fromJson(json, LoginRegisterResponse::class.java)
    }
}
