package com.example.danmaku.app.data.api

import android.os.Build
import android.util.Log
import com.example.danmaku.app.data.model.LoggedInUser
import com.example.danmaku.app.data.model.LoginRequest
import com.example.danmaku.app.data.model.LoginVerificationRequest
import com.example.danmaku.app.utils.EncryptionUtils
import com.example.danmaku.app.utils.SystemDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.security.NoSuchAlgorithmException

class AuthApiImpl(private val client: OkHttpClient) : AuthApi {
    private val baseUrl = "https://danmaku.example/api/"

    @Throws(NoSuchAlgorithmException::class)
    override suspend fun login(loginRequest: LoginRequest): LoggedInUser {
        val md5password = EncryptionUtils.md5Encrypt(loginRequest.password)
        val jsonBody = """
            {
            "username": ${JSONObject.quote(loginRequest.username)},
            "password": "${md5password}"
            }
        """.trimIndent()

        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
        
        // 动态检测平台
        val isHarmonyOS = SystemDetector.isHarmonyOS()
        val platformName = if (isHarmonyOS) "HarmonyOS" else "Android"
        val systemVersion = if (isHarmonyOS) {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }
        
        // 打印平台信息
        Log.d("AuthApiImpl", "平台信息 - 系统平台: $platformName")
        Log.d("AuthApiImpl", "平台信息 - 系统版本: $systemVersion")
        Log.d("AuthApiImpl", "平台信息 - Android版本: ${Build.VERSION.RELEASE}")
        Log.d("AuthApiImpl", "平台信息 - 应用版本: 3.8.5")
        Log.d("AuthApiImpl", "平台信息 - 设备型号: ${Build.MODEL}")
        Log.d("AuthApiImpl", "平台信息 - 设备品牌: ${Build.BRAND}")
        Log.d("AuthApiImpl", "平台信息 - 制造商: ${Build.MANUFACTURER}")
        Log.d("AuthApiImpl", "平台信息 - 版本显示: ${Build.DISPLAY}")
        Log.d("AuthApiImpl", "平台信息 - 构建ID: ${Build.ID}")
        Log.d("AuthApiImpl", "平台信息 - 标签: ${Build.TAGS}")
        
        if (isHarmonyOS) {
            Log.d("AuthApiImpl", "鸿蒙系统详细信息: ${SystemDetector.getSystemInfo()}")
        }
        
        val request = Request.Builder()
            .url("$baseUrl/auth/login/")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$platformName/$systemVersion")
            .addHeader("X-Platform", platformName)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL.toString())
            .addHeader("X-Device-Brand", Build.BRAND.toString())
            .build()

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                Log.d("AuthApiImpl", "登录响应状态码: ${response.code}")
                Log.d("AuthApiImpl", "登录响应消息: ${response.message}")
                
                if (!response.isSuccessful) {
                    val errorBody = response.body?.string()
                    Log.e("AuthApiImpl", "登录失败，HTTP状态码: ${response.code}, 错误响应: $errorBody")
                    throw IOException("登录失败: ${response.message}")
                }

                val responseBody = response.body?.string()
                Log.d("AuthApiImpl", "登录后端返回的完整JSON响应: $responseBody")
                
                if (responseBody.isNullOrEmpty()) {
                    Log.e("AuthApiImpl", "登录响应体为空")
                    throw IOException("登录失败: 服务器返回空响应")
                }
                
                // 解析响应以获取token
                val loginResponse = try {
                    parseLoggedInUser(responseBody)
                } catch (e: Exception) {
                    Log.e("AuthApiImpl", "解析登录响应失败", e)
                    Log.e("AuthApiImpl", "响应内容: $responseBody")
                    throw IOException("登录失败: 响应数据格式错误 - ${e.message}")
                }
                Log.d("AuthApiImpl", "解析后的登录响应: code=${loginResponse.code}, message=${loginResponse.message}, token=${if(loginResponse.token != null) "存在" else "null"}")

                // 检查业务逻辑上的成功与否
                if (loginResponse.code != 200) {
                    val errorMessage = loginResponse.message ?: "登录失败"
                    Log.e("AuthApiImpl", "登录失败，业务错误码: ${loginResponse.code}, 错误信息: $errorMessage")
                    throw IOException("登录失败: $errorMessage")
                }

                val token = loginResponse.token
                if (token.isNullOrEmpty()) {
                    Log.e("AuthApiImpl", "Token为空或缺失")
                    throw IOException("登录失败: 未获取到登录凭证")
                }

                val userInfo = try {
                    getUserInfo(token)
                } catch (e: Exception) {
                    Log.e("AuthApiImpl", "获取用户信息失败", e)
                    throw IOException("登录失败: 获取用户信息失败 - ${e.message}")
                }
                Log.d("AuthApiImpl", "获取到的用户信息: uuid=${userInfo.uuid}, nickname=${userInfo.nickname}")
                
                val finalUuid = userInfo.uuid ?: ""

                val finalResult = LoggedInUser(
                    uuid = finalUuid,
                    displayName = userInfo.nickname,
                    token = token
                )

                Log.d("AuthApiImpl", "最终构建的LoggedInUser: $finalResult")
                return@withContext finalResult
            } catch (e: IOException) {
                // 重新抛出IOException，保持原始错误信息
                throw e
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "登录过程中发生未知异常", e)
                Log.e("AuthApiImpl", "异常类型: ${e.javaClass.name}")
                Log.e("AuthApiImpl", "异常消息: ${e.message}")
                e.printStackTrace()

                val displayMessage = e.message ?: "未知错误"
                throw IOException("登录失败: $displayMessage", e)
            }
        }
    }

    override suspend fun loginRegister(loginVerificationRequest: LoginVerificationRequest): LoggedInUser {
        // 动态检测平台
        val isHarmonyOS = SystemDetector.isHarmonyOS()
        val platformName = if (isHarmonyOS) "HarmonyOS" else "Android"
        val systemVersion = if (isHarmonyOS) {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }
        
        val formattedPhone = if (!loginVerificationRequest.phone.startsWith("+86")) {
            "+86${loginVerificationRequest.phone}"
        } else {
            loginVerificationRequest.phone
        }
        
        Log.d("AuthApiImpl", "原始手机号: ${loginVerificationRequest.phone}")
        Log.d("AuthApiImpl", "添加前缀后手机号: $formattedPhone")
        
        val jsonBody = """
            {
            "phone_number": ${JSONObject.quote(formattedPhone)},
            "code": ${loginVerificationRequest.verification}
            }
        """.trimIndent()
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$baseUrl/auth/login_reg_by_phone/")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$platformName/$systemVersion")
            .addHeader("X-Platform", platformName)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL.toString())
            .addHeader("X-Device-Brand", Build.BRAND.toString())
            .build()
        Log.d("AuthApiImpl", "请求URL: ${request.url}")
        Log.d("AuthApiImpl", "请求头: ${request.headers}")

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                Log.d("AuthApiImpl", "响应状态码: ${response.code}")
                Log.d("AuthApiImpl", "响应消息: ${response.message}")
                Log.d("AuthApiImpl", "响应头: ${response.headers}")
                if (!response.isSuccessful) {
                    val errorResponse = response.body?.string()
                    Log.e("AuthApiImpl", "登录失败，错误响应: $errorResponse")
                    // 从错误响应中解析详细的错误信息
                    val errorMessage = parseVerificationErrorMessage(errorResponse)
                    throw IOException(errorMessage)
                }
                val responseBody = response.body?.string()
                Log.d("AuthApiImpl", "后端返回的完整JSON响应: $responseBody")

                val loginRegisterResponse = parseLoginRegisterResponse(responseBody ?: "")
                Log.d("AuthApiImpl", "解析后的登录注册响应: $loginRegisterResponse")

                // 检查业务逻辑上的成功与否
                if (loginRegisterResponse.data == null || loginRegisterResponse.code != "200") {
                    val errorMessage = parseVerificationErrorMessage(responseBody)
                    throw IOException(errorMessage)
                }
                val data = loginRegisterResponse.data!!
                val token = data.token ?: throw IOException("Token is missing!")
                Log.d("AuthApiImpl", "获取到的用户ID: ${data.userId}")
                Log.d("AuthApiImpl", "获取到的用户名: ${data.userName}")
                // 使用getUserInfo获取完整的用户信息
                val userInfo = getUserInfo(token)
                Log.d("AuthApiImpl", "获取到的用户信息: $userInfo")
                val finalUuid = userInfo.uuid ?: "" // 如果uuid为null，提供默认值

                val finalResult = LoggedInUser(
                    uuid = finalUuid,
                    displayName = userInfo.nickname,
                    token = token // 使用已获取的token
                )
                Log.d("AuthApiImpl", "最终构建的LoggedInUser: $finalResult")
                return@withContext finalResult
            } catch (e: IOException) {
                // 重新抛出IOException，保持原始错误信息
                throw e
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "登录过程中发生异常", e)
                val errorMessage = e.message ?: "登录失败"
                throw IOException(errorMessage, e)
            }
        }
    }

}
