/*
 * Carries out the app's account traffic: password, phone-code, WeChat and QQ login, registration,
 * password set and reset, profile and file uploads, phone and social binding, logout, check-ins,
 * point logging and AI clone lookups. Each endpoint method builds its request by hand, mostly from
 * baseUrl, a JSON or multipart body and a block of platform headers derived from SystemDetector
 * and Build. It then runs the blocking OkHttp call inside withContext(Dispatchers.IO) and reads
 * the body once as a string. Success usually needs both a 2xx status and a code of 200 in the
 * Gson-parsed body. The four login flows pass the token they receive to getUserInfo and build a
 * LoggedInUser from its uuid and nickname, while parseVerificationErrorMessage turns server text
 * into fixed user-facing messages for loginRegister and resetPassword.
 */
package com.example.danmaku.app.data.api

import android.os.Build
import android.util.Log
import com.example.danmaku.BuildConfig
import com.example.danmaku.app.data.model.AddPointLogResponse
import com.example.danmaku.app.data.model.AvatarUploadResponse
import com.example.danmaku.app.data.model.BindPhoneNumberRequest
import com.example.danmaku.app.data.model.BindPhoneNumberResponse
import com.example.danmaku.app.data.model.BindQQRequest
import com.example.danmaku.app.data.model.BindQQResponse
import com.example.danmaku.app.data.model.BindWechatRequest
import com.example.danmaku.app.data.model.BindWechatResponse
import com.example.danmaku.app.data.model.CheckinMonthRequest
import com.example.danmaku.app.data.model.CheckinMonthResponse
import com.example.danmaku.app.data.model.CheckinResponse
import com.example.danmaku.app.data.model.DeleteUserResponse
import com.example.danmaku.app.data.model.GetAiCloneByShareCodeRequest
import com.example.danmaku.app.data.model.GetAiCloneByShareCodeResponse
import com.example.danmaku.app.data.model.GetUserAiCloneResponse
import com.example.danmaku.app.data.model.InfoResponse
import com.example.danmaku.app.data.model.LoggedInUser
import com.example.danmaku.app.data.model.LoginRegisterResponse
import com.example.danmaku.app.data.model.LoginRequest
import com.example.danmaku.app.data.model.LoginResponse
import com.example.danmaku.app.data.model.LoginVerificationRequest
import com.example.danmaku.app.data.model.LogoutResponse
import com.example.danmaku.app.data.model.PointLogRequest
import com.example.danmaku.app.data.model.QQLoginApiResult
import com.example.danmaku.app.data.model.QQLoginRequest
import com.example.danmaku.app.data.model.QQLoginResponse
import com.example.danmaku.app.data.model.RegisterRequest
import com.example.danmaku.app.data.model.RegisterResponse
import com.example.danmaku.app.data.model.ResetPasswordRequest
import com.example.danmaku.app.data.model.ResetPasswordResponse
import com.example.danmaku.app.data.model.SetPasswordRequest
import com.example.danmaku.app.data.model.SetPasswordResponse
import com.example.danmaku.app.data.model.UpdateUserInfoResponse
import com.example.danmaku.app.data.model.UploadResult
import com.example.danmaku.app.data.model.UpsertAiCloneRequest
import com.example.danmaku.app.data.model.UpsertAiCloneResponse
import com.example.danmaku.app.data.model.UserInfoApi
import com.example.danmaku.app.data.model.WeChatLoginApiResult
import com.example.danmaku.app.data.model.WeChatLoginRequest
import com.example.danmaku.app.data.model.WeChatLoginResponse
import com.example.danmaku.app.utils.EncryptionUtils
import com.example.danmaku.app.utils.SystemDetector
import com.google.gson.Gson
import java.io.IOException
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import org.json.JSONObject
import retrofit2.http.Part

/**
 * 认证API实现类
 *
 * Implements AuthApi over the shared OkHttp client. Every call logs its traffic and turns any
 * failure, including a non-2xx status, into an IOException; the point-log and AI clone calls
 * (addPointLog, getUserAiClone, upsertUserAiClone, getAiCloneByShareCode) fall back to an error
 * response instead.
 */
class AuthApiImpl(private val client: OkHttpClient) : AuthApi {
    /**
     * Tag used by the WeChat and QQ login logs; the other methods write the same text as a
     * literal.
     */
    private val TAG = "AuthApiImpl"

    /**
     * Every branch evaluates to BuildConfig.BASE_URL, so the BuildConfig.APP_VERSION check only
     * picks which log line is written. The value is computed once when the instance is built and
     * then reused by the endpoint methods, most of which append a path beginning with a slash.
     */
    private val baseUrl: String = run {
        val appVersion = BuildConfig.APP_VERSION
        if (appVersion.contains("杰尼龟")) {
            Log.d("AuthApiImpl", "🐢 检测到 appVersion 包含 \"杰尼龟\"，使用 0.0.2 基础域名")
            BuildConfig.BASE_URL
        } else if (appVersion == "1.0.1") {
            Log.d("AuthApiImpl", "🔍 检测到 appVersion=1.0.1，使用 0.0.2 基础域名")
            BuildConfig.BASE_URL
        } else {
            Log.d("AuthApiImpl", "📱 使用 0.0.3 基础域名")
            BuildConfig.BASE_URL
        }
    }

    /**
     * Returns the baseUrl resolved at construction.
     */
    fun getBaseUrl(): String {
        return baseUrl
    }

    @Throws(NoSuchAlgorithmException::class)
    override suspend fun login(loginRequest: LoginRequest): LoggedInUser {
        val md5password = EncryptionUtils.md5Encrypt(loginRequest.password)
        // The username goes through JSONObject.quote, which adds the surrounding quotes and
        // escapes quotes and backslashes, so a name such as a"b still yields valid JSON; the hash
        // is placed between literal quotes as it stands.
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
        // On HarmonyOS the version comes from SystemDetector and falls back to the Android release
        // when that lookup returns null; the same value feeds the User-Agent header below.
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
        
        // This header block (User-Agent DanmakuApp-platform/version, X-Platform, X-App-Version,
        // device model and brand) is repeated in most requests of this class; X-App-Version is a
        // constant and does not follow BuildConfig.APP_VERSION.
        val request = Request.Builder()
            .url("$baseUrl/auth/login/")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$platformName/$systemVersion")
            .addHeader("X-Platform", platformName)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL)
            .addHeader("X-Device-Brand", Build.BRAND)
            .build()

        // execute() blocks, so the call and every body read run on the IO dispatcher; the
        // suspended caller resumes only with the LoggedInUser or an exception.
        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                Log.d("AuthApiImpl", "登录响应状态码: ${response.code}")
                Log.d("AuthApiImpl", "登录响应消息: ${response.message}")
                
                // The error body is read only for the log; the thrown message carries the HTTP
                // reason phrase, so a 500 with reason Internal Server Error becomes 登录失败: Internal
                // Server Error.
                if (!response.isSuccessful) {
                    val errorBody = response.body?.string()
                    Log.e("AuthApiImpl", "登录失败，HTTP状态码: ${response.code}, 错误响应: $errorBody")
                    throw IOException("登录失败: ${response.message}")
                }

                val responseBody = response.body?.string()
                Log.d("AuthApiImpl", "登录后端返回响应长度: ${responseBody?.length ?: 0}")
                
                // A missing or empty body is rejected here, before parseLoginResponse runs, so
                // Gson never receives an empty string on this path.
                if (responseBody.isNullOrEmpty()) {
                    Log.e("AuthApiImpl", "登录响应体为空")
                    throw IOException("登录失败: 服务器返回空响应")
                }
                
                // 解析响应以获取token
                val loginResponse = try {
                    // A malformed body makes Gson throw; it is converted to an IOException so the
                    // outer IOException catch passes it through unchanged instead of adding a
                    // second 登录失败 prefix.
                    parseLoginResponse(responseBody)
                } catch (e: Exception) {
                    Log.e("AuthApiImpl", "解析登录响应失败", e)
                    Log.e("AuthApiImpl", "响应内容: $responseBody")
                    throw IOException("登录失败: 响应数据格式错误 - ${e.message}")
                }
                Log.d("AuthApiImpl", "解析后的登录响应: code=${loginResponse.code}, message=${loginResponse.message}, token=${if(loginResponse.token != null) "存在" else "null"}")

                // 检查业务逻辑上的成功与否
                if (loginResponse.code != 200) {
                    // A 2xx reply can still carry a failing code in its JSON. When message is null
                    // the text falls back to 登录失败, giving the full message 登录失败: 登录失败.
                    val errorMessage = loginResponse.message ?: "登录失败"
                    Log.e("AuthApiImpl", "登录失败，业务错误码: ${loginResponse.code}, 错误信息: $errorMessage")
                    throw IOException("登录失败: $errorMessage")
                }

                val token = loginResponse.token
                // Both a null and an empty token stop the login here, since getUserInfo needs it
                // for the Authorization header.
                if (token.isNullOrEmpty()) {
                    Log.e("AuthApiImpl", "Token为空或缺失")
                    throw IOException("登录失败: 未获取到登录凭证")
                }

                // getUserInfo runs its own withContext on the same IO dispatcher. Its message ends
                // up nested, e.g. 登录失败: 获取用户信息失败 - 获取用户信息失败: Unauthorized.
                val userInfo = try {
                    getUserInfo(token)
                } catch (e: Exception) {
                    Log.e("AuthApiImpl", "获取用户信息失败", e)
                    throw IOException("登录失败: 获取用户信息失败 - ${e.message}")
                }
                Log.d("AuthApiImpl", "获取到的用户信息: uuid=${userInfo.uuid}, nickname=${userInfo.nickname}")
                
                // A null uuid becomes an empty userId rather than an error; wechatLogin and
                // qqLogin reject that case, while this flow and loginRegister accept it.
                val finalUuid = userInfo.uuid ?: ""

                val finalResult = LoggedInUser(
                    userId = finalUuid,
                    displayName = userInfo.nickname,
                    token = token
                )

                Log.d("AuthApiImpl", "最终构建的LoggedInUser: $finalResult")
                return@withContext finalResult
            } catch (e: IOException) {
                // 重新抛出IOException，保持原始错误信息
                throw e
            } catch (e: Exception) {
                // Only non-IO exceptions reach here, such as a runtime failure in a library call;
                // they are logged and rewrapped with the original as cause, so IOException stays
                // the single failure type of the network block.
                Log.e("AuthApiImpl", "登录过程中发生未知异常", e)
                Log.e("AuthApiImpl", "异常类型: ${e.javaClass.name}")
                Log.e("AuthApiImpl", "异常消息: ${e.message}")
                e.printStackTrace()

                val displayMessage = e.message ?: "未知错误"
                throw IOException("登录失败: $displayMessage", e)
            }
        }
    }

    /**
     * Logs in or registers with a phone number and SMS code. The number gets a +86 prefix when
     * missing, the server's token is exchanged through getUserInfo for the user's uuid and
     * nickname, and HTTP or business failures go through parseVerificationErrorMessage so the
     * caller sees a short code-related message.
     */
    override suspend fun loginRegister(loginVerificationRequest: LoginVerificationRequest): LoggedInUser {
        // 动态检测平台
        val isHarmonyOS = SystemDetector.isHarmonyOS()
        val platformName = if (isHarmonyOS) "HarmonyOS" else "Android"
        val systemVersion = if (isHarmonyOS) {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }
        
        // Prefixing only checks the start of the string: 12345678 becomes +8612345678, +8612345678
        // stays as it is, and a number with another country code such as +1555 becomes +86+1555.
        val formattedPhone = if (!loginVerificationRequest.phone.startsWith("+86")) {
            "+86${loginVerificationRequest.phone}"
        } else {
            loginVerificationRequest.phone
        }
        
        Log.d("AuthApiImpl", "原始手机号: ${loginVerificationRequest.phone}")
        Log.d("AuthApiImpl", "添加前缀后手机号: $formattedPhone")
        
        // The phone is quoted by JSONObject.quote, but the verification value is inserted without
        // quotes, so its text becomes a bare JSON literal; 123456 arrives as the number 123456.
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
            .addHeader("X-Device-Model", Build.MODEL)
            .addHeader("X-Device-Brand", Build.BRAND)
            .build()
        // The request is logged before sending; no Authorization header exists on this request, so
        // nothing secret appears in the header log.
        Log.d("AuthApiImpl", "请求URL: ${request.url}")
        Log.d("AuthApiImpl", "请求头: ${request.headers}")

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                Log.d("AuthApiImpl", "响应状态码: ${response.code}")
                Log.d("AuthApiImpl", "响应消息: ${response.message}")
                Log.d("AuthApiImpl", "响应头: ${response.headers}")
                // On a non-2xx status the body is turned into a message by
                // parseVerificationErrorMessage; for example a 400 with {"detail": "code expired"}
                // surfaces as 验证码已过期.
                if (!response.isSuccessful) {
                    val errorResponse = response.body?.string()
                    Log.e("AuthApiImpl", "登录失败，错误响应: $errorResponse")
                    // 从错误响应中解析详细的错误信息
                    val errorMessage = parseVerificationErrorMessage(errorResponse)
                    throw IOException(errorMessage)
                }
                val responseBody = response.body?.string()
                Log.d("AuthApiImpl", "后端返回响应长度: ${responseBody?.length ?: 0}")

                // A null body is passed on to the parser as an empty string.
                val loginRegisterResponse = parseLoginRegisterResponse(responseBody ?: "")
                Log.d("AuthApiImpl", "解析后的登录注册响应: code=${loginRegisterResponse.code}")

                // 检查业务逻辑上的成功与否
                if (loginRegisterResponse.data == null || loginRegisterResponse.code != "200") {
                    // Here the code is compared as the string 200, not a number. A missing data
                    // object or any other code is treated like an HTTP error, and the same parser
                    // maps the body to a message.
                    val errorMessage = parseVerificationErrorMessage(responseBody)
                    throw IOException(errorMessage)
                }
                val data = loginRegisterResponse.data!!
                // A missing token throws the plain text Token is missing!, which the IOException
                // catch below passes through unchanged.
                val token = data.token ?: throw IOException("Token is missing!")
                Log.d("AuthApiImpl", "获取到的用户ID: ${data.userId}")
                Log.d("AuthApiImpl", "获取到的用户名: ${data.userName}")
                // 使用getUserInfo获取完整的用户信息
                val userInfo = getUserInfo(token)
                Log.d("AuthApiImpl", "获取到的用户信息: $userInfo")
                val finalUuid = userInfo.uuid ?: "" // 如果uuid为null，提供默认值

                val finalResult = LoggedInUser(
                    userId = finalUuid,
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


    /**
     * Maps a server error body to the message shown to the user. Null or blank input gives 登录失败,
     * which resetPassword treats as a signal to use its own fallback text. JSON input is reduced
     * to its message, detail or msg field, in that order of preference; text that is not a JSON
     * object is matched as a whole in the catch branch.
     */
    private fun parseVerificationErrorMessage(errorBody: String?): String {
        if (errorBody.isNullOrBlank()) {
            return "登录失败"
        }
        return try {
            val json = JSONObject(errorBody)
            // When none of the three keys exists the whole body is matched, so {"error":"wrong"}
            // still reaches the keyword checks through its raw text and gives 验证码错误.
            val rawMessage =
                if (json.has("message")) json.optString("message")
                else if (json.has("detail")) json.optString("detail")
                else if (json.has("msg")) json.optString("msg")
                else errorBody

            // Branches are tried top to bottom, so order settles overlaps: Invalid code also
            // contains invalid but matches the second branch first and yields 验证码已过期. A message
            // with no keyword is returned unchanged, e.g. {"message":"too many requests"} gives
            // too many requests.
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
            // Reached when the text is not a JSON object. The same keywords are checked against
            // the whole text, but unmatched text gives 登录失败 instead of being returned, so a
            // plain-text body such as Service Unavailable becomes 登录失败.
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

    /**
     * Asks the server to send an SMS code, with the same +86 prefix rule as loginRegister. Returns
     * true only when the status is 2xx and the parsed code is 200; every other outcome throws.
     */
    override suspend fun sendVerification(phone: String): Boolean {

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
                    Log.e("AuthApiImpl", "发送验证码失败，错误响应: ${response.body?.string()}")
                    throw IOException("Failed to send verification: ${response.message}")
                }

                val responseBody = response.body?.string()

                Log.d("AuthApiImpl", "发送验证码后端返回的完整JSON响应: $responseBody")

                // The reply is read into LoginResponse only for its code and message. A null body
                // makes Gson return null, and the property access that follows then fails into the
                // catch below.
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
                // Every exception, including the IOExceptions thrown above, is replaced by the
                // fixed text Error sending verification without a cause, so the caller gets the
                // same message for a network failure and a rejected request; the details exist
                // only in the log.
                Log.e("AuthApiImpl", "发送验证码过程中发生异常", e)
                throw IOException("Error sending verification")
            }
        }
    }

    /**
     * Binds a phone number to the account identified by token. The number is normalised to a +86
     * form unless it carries another country code, the request is re-serialised by Gson, and the
     * HTTP status decides the thrown message before the body's own code is checked.
     */
    override suspend fun bindPhoneNumber(token: String, request: BindPhoneNumberRequest): BindPhoneNumberResponse {
        // trim runs before the prefix is removed, so surrounding spaces go, and the regex removes
        // a +86 only at the start.
        val cleaned = request.phone_number.trim().replace(Regex("^\\+86"), "")

        // Examples: +8612345 gives cleaned 12345 and is sent as +8612345; 12345 is also sent as
        // +8612345; +1555 still starts with a plus after cleaning, so the untrimmed original
        // phone_number is sent.
        val phoneNumber = if (cleaned.startsWith("+")) request.phone_number else "+86$cleaned"

        val finalRequest = BindPhoneNumberRequest(
            username = request.username,
            phone_number = phoneNumber,
            code = request.code
        )

        // Gson writes the rebuilt request object, so the normalised number replaces the caller's
        // value while username and code are sent unchanged.
        val json = Gson().toJson(finalRequest)
        val requestBody = json.toRequestBody("application/json".toMediaType())
        // The token is sent exactly as given, with no Bearer prefix added, unlike bindWechat and
        // bindQQ.
        val httpRequest = Request.Builder()
            .url("$baseUrl/auth/bind_phone_number/")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", token)
            .build()

        return withContext(Dispatchers.IO) {
            val response = client.newCall(httpRequest).execute()
            // A null body becomes {}, which Gson parses into a response with a null message, so
            // the fallback texts below apply.
            val responseBody = response.body?.string() ?: "{}"

            val resp = try {
                // An unparseable body becomes code 0 with no message instead of an exception, so
                // the status checks still run and choose their own fallback text.
                Gson().fromJson(responseBody, BindPhoneNumberResponse::class.java)
            } catch (e: Exception) {
                BindPhoneNumberResponse(code = 0, message = null)
            }

            when {
                // 未登录
                response.code == 401 -> {
                    // Statuses are checked before the body code: 401, 400 and 500 each have their
                    // own fallback text, any other non-2xx uses the HTTP reason phrase, and only a
                    // 2xx reply with code 200 is returned. A message in the body always takes
                    // precedence over these fallbacks.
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


                resp.code != 200 -> {
                    throw IOException(resp.message ?: "绑定失败")
                }

                else -> {
                    resp
                }
            }
        }
    }

    /**
     * Binds a WeChat account with a Bearer-prefixed token. The body is parsed before the status is
     * checked so a server message is preferred; a 2xx reply must carry code 200 to be returned,
     * otherwise the fallback text is 绑定微信失败.
     */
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

    /**
     * Same flow as bindWechat against the QQ binding endpoint. A failed parse gives a response
     * with code 0 and no message, which on a 2xx status then fails the code check with 绑定QQ失败.
     */
    override suspend fun bindQQ(token: String, request: BindQQRequest): BindQQResponse {
        val authHeader = if (token.startsWith("Bearer ")) token else "Bearer $token"
        val json = Gson().toJson(request)
        val body = json.toRequestBody("application/json".toMediaType())
        
        val httpRequest = okhttp3.Request.Builder()
            .url("${baseUrl}/qqchat/app_bind_qq/")
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", authHeader)
            .build()
        
        return withContext(Dispatchers.IO) {
            val response = client.newCall(httpRequest).execute()
            val responseBody = response.body?.string() ?: "{}"
            
            // 先解析响应体，再检查HTTP状态码
            val apiResponse = try {
                Gson().fromJson(responseBody, BindQQResponse::class.java)
            } catch (e: Exception) {
                BindQQResponse(0, null, null)
            }
            
            // HTTP 4xx/5xx 错误会抛出异常，但优先使用响应体中的错误信息
            if (!response.isSuccessful) {
                // 如果响应体有错误信息，优先使用；否则使用HTTP状态码错误
                throw IOException(apiResponse.message ?: response.message)
            }
            
            // 检查业务状态码
            if (apiResponse.code != 200) {
                throw IOException(apiResponse.message ?: "绑定QQ失败")
            }
            
            apiResponse
        }
    }
    /**
     * Fetches the profile behind a token and returns its info object; every login flow in this
     * class calls it as its second step. The token gets a Bearer prefix when missing, both a 2xx
     * status and a code of 200 are required, and every failure of the call is an IOException whose
     * message starts with 获取用户信息失败.
     */
    override suspend fun getUserInfo(token: String): UserInfoApi {
        // 确保 Authorization header 格式正确
        val authHeader = if (token.startsWith("Bearer ")) {
            token
        } else {
            "Bearer $token"
        }
        
        val platform = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        // 鸿蒙系统优先使用鸿蒙版本号，取不到时使用 Android 版本号
        val systemVersion = if (platform == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }
        
        // The path is appended to baseUrl with no slash between them, while most endpoints here
        // insert one, so the resulting address depends on how baseUrl ends.
        val request = okhttp3.Request.Builder()
            .url("${baseUrl}auth/info/")
            .addHeader("Authorization", authHeader)
            .addHeader("User-Agent", "DanmakuApp-$platform/$systemVersion")
            .addHeader("X-Platform", platform)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL)
            .addHeader("X-Device-Brand", Build.BRAND)
            .build()
        
        Log.d("AuthApiImpl", "获取用户信息请求URL: ${request.url}")
        // 日志中隐藏令牌
        Log.d("AuthApiImpl", "获取用户信息请求头: ${request.headers.newBuilder().set("Authorization", "<redacted>").build()}")
        
        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                Log.d("AuthApiImpl", "获取用户信息响应状态码: ${response.code}")
                Log.d("AuthApiImpl", "获取用户信息响应消息: ${response.message}")
                
                // 检查HTTP响应状态码
                if (!response.isSuccessful) {
                    val errorBody = response.body?.string()
                    Log.e("AuthApiImpl", "获取用户信息失败，HTTP状态码: ${response.code}, 错误响应: $errorBody")
                    throw IOException("获取用户信息失败: ${response.message}")
                }
                
                // 读取响应体（完整打印）
                val responseBody = response.body?.string()
                // 完整打印后端返回的 JSON 响应
                Log.d("AuthApiImpl", "获取用户信息后端返回的完整JSON响应: $responseBody")
                
                // An empty body is rejected before parsing, since Gson yields null for empty input
                // rather than throwing.
                if (responseBody.isNullOrEmpty()) {
                    Log.e("AuthApiImpl", "获取用户信息响应体为空")
                    throw IOException("获取用户信息失败: 服务器返回空响应")
                }
                
                // 解析JSON
                val apiResponse = try {
                    Gson().fromJson(responseBody, InfoResponse::class.java)
                } catch (e: Exception) {
                    Log.e("AuthApiImpl", "解析InfoResponse失败", e)
                    Log.e("AuthApiImpl", "响应内容: $responseBody")
                    throw IOException("获取用户信息失败: 响应数据格式错误 - ${e.message}", e)
                }
                
                // 打印解析后的响应结构
                Log.d("AuthApiImpl", "解析后的InfoResponse: code=${apiResponse.code}, message=${apiResponse.message}")
                
                // 检查业务状态码
                if (apiResponse.code != 200) {
                    // A 2xx reply with another code fails here with the server's message, which
                    // appears as the text null when the body has none.
                    Log.e("AuthApiImpl", "获取用户信息失败，业务错误码: ${apiResponse.code}, 错误信息: ${apiResponse.message}")
                    throw IOException("获取用户信息失败: ${apiResponse.message}")
                }
                
                // 获取用户信息
                val userInfo = try {
                    apiResponse.info
                } catch (e: Exception) {
                    Log.e("AuthApiImpl", "获取info字段失败", e)
                    throw IOException("获取用户信息失败: 用户信息数据解析错误 - ${e.message}", e)
                }
                
                // 打印解析后的用户信息
                Log.d("AuthApiImpl", "解析后的UserInfoApi: uuid=${userInfo.uuid}, nickname=${userInfo.nickname}, cota=${userInfo.cota}")
                Log.d("AuthApiImpl", "解析后的isSetPwd字段值: ${userInfo.isSetPwd}")
                
                // The two catches keep IOExceptions as they are and wrap any other exception once,
                // so callers such as login prefix a message that already starts with 获取用户信息失败.
                userInfo
            } catch (e: IOException) {
                // IOException直接抛出，保持错误信息
                throw e
            } catch (e: Exception) {
                // 其他异常包装为IOException
                Log.e("AuthApiImpl", "获取用户信息过程中发生未知异常", e)
                Log.e("AuthApiImpl", "异常类型: ${e.javaClass.name}")
                Log.e("AuthApiImpl", "异常消息: ${e.message}")
                e.printStackTrace()
                throw IOException("获取用户信息失败: ${e.message ?: "未知错误"}", e)
            }
        }
    }
    /**
     * Deletes the account behind the token with an empty POST. A 2xx reply whose code is 200 is
     * returned; any other outcome, including the IOExceptions raised inside, is rewrapped by the
     * catch as Error deleting user with the original as cause.
     */
    override suspend fun deleteUser(token: String): DeleteUserResponse {
        // 确保 Authorization header 格式正确
        val authHeader = if (token.startsWith("Bearer ")) {
            token
        } else {
            "Bearer $token"
        }

        // OkHttp requires a body for POST, so an empty string with a JSON media type is sent; like
        // getUserInfo, the path is joined to baseUrl without a slash.
        val request = okhttp3.Request.Builder()
            .url("${baseUrl}auth/del_user/")
            .post("".toRequestBody("application/json".toMediaType()))
            .addHeader("Authorization", authHeader)
            .build()

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    Log.d("AuthApiImpl", "Delete user response: $responseBody")
                    val deleteResponse = Gson().fromJson(responseBody, DeleteUserResponse::class.java)
                    if (deleteResponse.code == 200) {
                        deleteResponse
                    } else {
                        throw IOException("Delete user failed: ${deleteResponse.message}")
                    }
                } else {
                    response.close()
                    throw IOException("Delete user failed: ${response.message}")
                }
            } catch (e: Exception) {
                throw IOException("Error deleting user", e)
            }
        }
    }
    override suspend fun uploadUserDanmakuFile(
        @Part file: MultipartBody.Part,
        @Part("up_filename") filename: RequestBody
    ): UploadResult {
        // toMediaTypeOrNull returns null only for a malformed type string; this one is well
        // formed, so the !! below does not throw.
        val mediaType = "multipart/form-data".toMediaTypeOrNull()
        // 读取文件名请求体的文本内容
        val filenameBuffer = Buffer()
        // writeTo copies the filename body's bytes into the buffer, and readUtf8 turns them back
        // into the text used for the up_filename field.
        filename.writeTo(filenameBuffer)
        // The built body's content type includes a generated boundary. OkHttp sets the request's
        // Content-Type from the body's own type when one exists, so that boundary is what gets
        // sent even though the request also adds a bare multipart/form-data header.
        val multipartBody = MultipartBody.Builder()
            .setType(mediaType!!)
            .addPart(file)
            .addFormDataPart("up_filename", filenameBuffer.readUtf8())
            .build()

        // Manual OkHttp call to essentially replicate POST /dialogue/app_upload_files/
        val request = okhttp3.Request.Builder()
            .url("${baseUrl}/dialogue/app_upload_files/")
            .post(multipartBody)
            .addHeader("Content-Type", "multipart/form-data")
            .build()

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                // On a non-2xx status the response is closed before throwing, since its body is
                // never read on that path; the catch then rewraps the IOException.
                if (!response.isSuccessful) {
                     response.close()
                     throw IOException("Upload Failed: ${response.message}")
                }
                val responseBody = response.body?.string()
                Gson().fromJson(responseBody, UploadResult::class.java)
            } catch (e: Exception) {
                throw IOException("Error uploading file", e)
            }
        }
    }

    /**
     * Uploads one image part as multipart form data and parses the JSON reply into
     * AvatarUploadResponse. It sends no Authorization header and checks no code field; a non-2xx
     * status or a parse error surfaces as Error uploading avatar with the cause attached.
     */
    suspend fun uploadAvatarImage(filePart: MultipartBody.Part): AvatarUploadResponse {
        val requestBody = MultipartBody.Builder()
            .setType("multipart/form-data".toMediaType())
            .addPart(filePart)
            .build()
        val request = Request.Builder()
            .url("$baseUrl/dialogue/upload_image/")
            .post(requestBody)
            .addHeader("Content-Type", "multipart/form-data")
            .build()
        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    response.close()
                    throw IOException("Upload avatar failed: ${response.message}")
                }
                val json = response.body?.string()
                Gson().fromJson(json, AvatarUploadResponse::class.java)
            } catch (e: Exception) {
                throw IOException("Error uploading avatar", e)
            }
        }
    }

    /**
     * Updates the profile with a Bearer-prefixed token. Only the given fields are sent: icon and
     * introduce are left out when null or blank, while nickname is always put in the map. A 2xx
     * reply is parsed and returned without checking its code.
     */
    suspend fun updateUserInfo(
        token: String,
        nickname: String?,
        icon: String?,
        introduce: String?
    ): UpdateUserInfoResponse {
        val authHeader = if (token.startsWith("Bearer ")) token else "Bearer $token"
        // Gson drops map entries whose value is null by default, so a null nickname is not sent
        // while an empty one is; nickname a, icon null and introduce x serialise as
        // {"nickname":"a","introduce":"x"}.
        val payloadMap = mutableMapOf<String, String?>("nickname" to nickname)
        if (!icon.isNullOrBlank()) payloadMap["icon"] = icon
        if (!introduce.isNullOrBlank()) payloadMap["introduce"] = introduce
        val jsonBody = Gson().toJson(payloadMap)
        val body = jsonBody.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$baseUrl/auth/update_user_info/")
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", authHeader)
            .build()
        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    response.close()
                    throw IOException("Update user info failed: ${response.message}")
                }
                val json = response.body?.string()
                Gson().fromJson(json, UpdateUserInfoResponse::class.java)
            } catch (e: Exception) {
                throw IOException("Error updating user info", e)
            }
        }
    }

    /**
     * Sets a password for the account behind the token. The password is sent as given, without the
     * md5Encrypt step that register and resetPassword apply. A 2xx reply is parsed and returned
     * without checking its code, and every failure of the call becomes 设置密码异常 with the cause
     * attached.
     */
    override suspend fun setPassword(
        token: String,
        request: SetPasswordRequest
    ): SetPasswordResponse {
        val authHeader = if (token.startsWith("Bearer ")) token else "Bearer $token"

        // 获取设备信息用于User-Agent
        val deviceType = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val systemVersion = if (deviceType == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }

        // 构建请求体
        val jsonBody = Gson().toJson(mapOf("password" to request.password))

        val body = jsonBody.toRequestBody("application/json".toMediaType())

        val httpRequest = Request.Builder()
            .url("$baseUrl/auth/set_password/")
            .post(body)
            .addHeader("Authorization", authHeader)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$deviceType/$systemVersion")
            .addHeader("X-Platform", deviceType)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL)
            .addHeader("X-Device-Brand", Build.BRAND)
            .build()

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(httpRequest).execute()

                if (!response.isSuccessful) {
                    response.close()
                    throw IOException("设置密码失败: ${response.message}")
                }

                val json = response.body?.string()
                Log.d("AuthApiImpl", "设置密码响应: $json")
                Gson().fromJson(json, SetPasswordResponse::class.java)
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "设置密码异常", e)
                throw IOException("设置密码异常", e)
            }
        }
    }

    /**
     * Resets a password with a phone number, an SMS code and a new password that is hashed with
     * md5Encrypt before sending. Success needs a 2xx status and a code of 200. Failures go through
     * parseVerificationErrorMessage, and its fallback 登录失败 is swapped for reset-specific text on
     * each failure path.
     */
    override suspend fun resetPassword(request: ResetPasswordRequest): ResetPasswordResponse {
        // 确定平台类型
        val platform = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val systemVersion = if (platform == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE // 默认值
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
        
        // linkedMapOf keeps insertion order, so the JSON fields come out as code, phone_number,
        // new_password.
        val requestFields = linkedMapOf(
            "code" to request.code,
            "phone_number" to phoneNumber,
            "new_password" to encryptedPassword
        )
        // 由Gson生成JSON，用户输入会被正确转义
        val requestBody = Gson().toJson(requestFields)
        
        // Adding a map with the same keys replaces their values while keeping their positions, so
        // the log shows the real phone number and *** for the code and password.
        Log.d("AuthApiImpl", "重置密码请求体: ${Gson().toJson(requestFields + mapOf("code" to "***", "new_password" to "***"))}")
        
        val body = requestBody.toRequestBody("application/json".toMediaType())
        val httpRequest = Request.Builder()
            .url("$baseUrl/auth/change_password/")
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$platform/$systemVersion")
            .addHeader("X-Platform", platform)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL)
            .addHeader("X-Device-Brand", Build.BRAND)
            .build()

        Log.d("AuthApiImpl", "重置密码请求URL: ${httpRequest.url}")

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(httpRequest).execute()
                // 记录响应信息
                Log.d("AuthApiImpl", "重置密码响应状态码: ${response.code}")
                Log.d("AuthApiImpl", "重置密码响应消息: ${response.message}")
                // The body is read and parsed only on a 2xx status, and the parsed code then
                // decides success.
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
                        // A plain-text message fails JSON parsing, so the parser takes its
                        // non-JSON branch: 验证码错误 contains 错误 and stays 验证码错误, while text without
                        // any keyword, such as 用户不存在, or a null message maps to 登录失败 and is shown
                        // as 密码重置失败.
                        throw IOException(finalMessage)
                    }
                } else {
                    val errorBody = response.body?.string()
                    // 记录错误响应
                    Log.e("AuthApiImpl", "重置密码失败，错误响应: $errorBody")
                    // 使用parseVerificationErrorMessage处理错误信息
                    val errorMessage = parseVerificationErrorMessage(errorBody)
                    // A non-2xx body gets the same mapping with 重置密码失败 as the fallback; for
                    // example a 404 with an empty body gives 重置密码失败.
                    val finalMessage = if (errorMessage == "登录失败") "重置密码失败" else errorMessage
                    throw IOException(finalMessage)
                }
            } catch (e: IOException) {
                // e.message已经是处理过的，直接let it propagate
                throw e
            } catch (e: Exception) {
                // Non-IO exceptions, such as a Gson parse error, have their message passed through
                // the same mapping; unmatched text ends up as 重置密码异常 with the original as cause.
                Log.e("AuthApiImpl", "重置密码过程中发生异常", e)
                // 使用parseVerificationErrorMessage处理异常消息
                val errorMessage = parseVerificationErrorMessage(e.message)
                // 如果解析出来的是默认错误信息，则使用"重置密码异常"
                val finalMessage = if (errorMessage == "登录失败") "重置密码异常" else errorMessage
                throw IOException(finalMessage, e)
            }
        }
    }

    /**
     * Registers with a phone number, an SMS code and a password hashed by md5Encrypt. A 2xx reply
     * with code 200 is returned. The final catch takes every exception, including the IOExceptions
     * thrown inside, so each failure of the call reaches the caller as 注册异常 and the server's
     * reason is only in the cause.
     */
    override suspend fun register(request: RegisterRequest): RegisterResponse {
        // 确定平台类型
        val platform = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val systemVersion = if (platform == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE // 默认值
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
        
        // Masked like the resetPassword log: the code and password show as *** while the phone
        // number is logged.
        Log.d("AuthApiImpl", "注册请求体: ${Gson().toJson(requestFields + mapOf("code" to "***", "password" to "***"))}")
        
        val body = requestBody.toRequestBody("application/json".toMediaType())
        val httpRequest = Request.Builder()
            .url("$baseUrl/auth/register/")
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$platform/$systemVersion")
            .addHeader("X-Platform", platform)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL)
            .addHeader("X-Device-Brand", Build.BRAND)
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

    /**
     * Parses a login reply body; login calls it only after rejecting null and empty bodies, so
     * Gson is not given an empty string on that path.
     */
    private fun parseLoginResponse(json: String): LoginResponse {
        return Gson().fromJson(json, LoginResponse::class.java)
    }

    private fun parseLoginResponse(response: Response): LoginResponse {
        val json = response.body?.string()
        return Gson().fromJson(json, LoginResponse::class.java)
    }

    /**
     * Parses the phone login reply; Gson returns null rather than throwing for an empty string,
     * which is what loginRegister passes for a missing body.
     */
    private fun parseLoginRegisterResponse(json: String): LoginRegisterResponse {
        return Gson().fromJson(json, LoginRegisterResponse::class.java)
    }

    /**
     * 微信登录
     */
    override suspend fun wechatLogin(
        wechatLoginRequest: WeChatLoginRequest
    ): WeChatLoginApiResult {
        // Exchanges a WeChat authorization code for a session. The request carries appid and code,
        // plus a +86-prefixed phone_number and a mobile_code when they are given. The reply either
        // asks for phone binding, returning NeedBindPhone with the code and appid, or yields a
        // token that getUserInfo turns into a LoggedInUser; every failure of the call is an
        // IOException starting with 微信登录失败.
        val platform = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val version = if (platform == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }
        
        // 调试日志：查看发送给后端的 appid
        Log.d(TAG, "微信登录 - appid: ${wechatLoginRequest.appid}")
        
        // 构建请求体，只包含需要的字段
        val requestMap = mutableMapOf<String, String>(
            "appid" to wechatLoginRequest.appid,
            "code" to wechatLoginRequest.code
        )
        
        // phone_number 需带 +86 前缀
        wechatLoginRequest.phone_number?.let { phone ->
            val normalizedPhone = if (phone.startsWith("+86")) phone else "+86$phone"
            // Prefixing follows loginRegister: 12345678 becomes +8612345678 and an already
            // prefixed number is kept. mobile_code below is added whenever it is non-null, even
            // when empty.
            requestMap["phone_number"] = normalizedPhone
        }
        
        // 如果提供了验证码，添加到请求中
        wechatLoginRequest.mobile_code?.let { requestMap["mobile_code"] = it }
        
        // Only non-null fields were put in the map, so absent values are missing from the JSON
        // rather than sent as null.
        val jsonBody = Gson().toJson(requestMap)
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
        
        val request = Request.Builder()
            .url("$baseUrl/wxchat/wechat_login/")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$platform/$version")
            .addHeader("X-Platform", platform)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL)
            .addHeader("X-Device-Brand", Build.BRAND)
            .build()
        
        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                // The body is read once, before the status check, because the error path also
                // needs it for its message.
                val body = response.body?.string()
                Log.d(TAG, "微信登录响应: code=${response.code}")
                
                // For a non-2xx status the body's message field is preferred; a missing body,
                // unparseable text or a null message falls back to the HTTP reason phrase.
                if (!response.isSuccessful) {
                    val errorBody = try {
                        Gson().fromJson(body ?: "{}", WeChatLoginResponse::class.java)
                    } catch (_: Exception) { null }
                    val errorMsg = errorBody?.message ?: response.message
                    throw IOException("微信登录失败: $errorMsg")
                }
                
                if (body.isNullOrEmpty()) {
                    throw IOException("微信登录失败: 服务器返回空响应")
                }
                
                val loginResponse = try {
                    Gson().fromJson(body, WeChatLoginResponse::class.java)
                } catch (e: Exception) {
                    throw IOException("微信登录失败: 响应格式错误 - ${e.message}")
                }
                
                if (loginResponse.code != 200) {
                    throw IOException("微信登录失败: ${loginResponse.message ?: "操作异常"}")
                }
                
                // A 200 code without data is treated as an error, since both the phone binding
                // flag and the token live in data.
                val loginData = loginResponse.data ?: throw IOException("微信登录失败: 服务器返回数据为空")
                
                // 检查是否需要绑定手机号
                val hasPhoneNumber = !wechatLoginRequest.phone_number.isNullOrBlank() && !wechatLoginRequest.mobile_code.isNullOrBlank()
                // Only asks for phone binding when the request lacks a phone number or a mobile
                // code. When both are supplied, the flag is ignored and login continues. The token
                // (or "" when absent) is passed on as token.
                if (loginData.need_bind_phone == 1 && !hasPhoneNumber) {
                    return@withContext WeChatLoginApiResult.NeedBindPhone(
                        code = wechatLoginRequest.code,
                        appId = wechatLoginRequest.appid,
                        token = loginData.token ?: ""
                    )
                }
                
                // 登录成功，构造用户信息
                val token = loginData.token
                
                // A null or blank token fails here, so a token of only spaces is rejected as well,
                // which login does not do.
                if (token.isNullOrBlank()) {
                    throw IOException("微信登录失败: 未获取到登录凭证")
                }
                
                // 使用 token 调用用户信息接口获取真实 user_id
                val userInfo = try {
                    // The nested IOException's message is kept only as text after the prefix; the
                    // cause is not attached.
                    getUserInfo(token)
                } catch (e: Exception) {
                    throw IOException("微信登录失败: 获取用户信息失败 - ${e.message}")
                }
                
                // Unlike login and loginRegister, an absent uuid is a failure here, so Success
                // always carries a non-empty userId.
                val userId = userInfo.uuid ?: ""
                if (userId.isEmpty()) {
                    throw IOException("微信登录失败: 未获取到用户ID")
                }
                
                // 优先使用 data.wx_member.nickname，如果没有再使用 userInfo.nickname
                val nickname = loginData.wx_member?.nickname 
                    ?: userInfo.nickname 
                    ?: ""
                
                // With wx_member nickname A and profile nickname B the display name is A; with no
                // wx_member or a null nickname there it is B, and an empty string when both are
                // null.
                val user = LoggedInUser(
                    userId = userId,
                    displayName = nickname,
                    token = token
                )
                WeChatLoginApiResult.Success(user)
            } catch (e: IOException) {
                throw e
            } catch (e: Exception) {
                throw IOException("微信登录失败: ${e.message ?: "未知错误"}", e)
            }
        }
    }

    /**
     * QQ 登录（后端：/qqchat/app_qq_login/）
     */
    override suspend fun qqLogin(
        qqLoginRequest: QQLoginRequest
    ): QQLoginApiResult {
        // Exchanges a QQ access_token and openid for a session by the same steps as wechatLogin.
        // Here the phone binding branch triggers whenever the server sets need_bind_phone to 1,
        // since the request carries no phone data, and NeedBindPhone holds only the token, or an
        // empty string when there is none.
        val endpoint = "$baseUrl/qqchat/app_qq_login/"
        android.util.Log.i(TAG, "[QQ登录] 调后端 app_qq_login: $endpoint")

        val platform = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val version = if (platform == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }

        // 构建请求体，只包含需要的字段
        val requestMap = mutableMapOf<String, String>(
            "access_token" to qqLoginRequest.access_token,
            "openid" to qqLoginRequest.openid
        )

        val jsonBody = Gson().toJson(requestMap)
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
        
        val request = Request.Builder()
            .url(endpoint)
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$platform/$version")
            .addHeader("X-Platform", platform)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL)
            .addHeader("X-Device-Brand", Build.BRAND)
            .build()
        
        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                val body = response.body?.string()
                Log.d(TAG, "QQ登录响应: code=${response.code}")
                
                if (!response.isSuccessful) {
                    val errorBody = try {
                        Gson().fromJson(body ?: "{}", QQLoginResponse::class.java)
                    } catch (_: Exception) { null }
                    val errorMsg = errorBody?.message ?: response.message
                    throw IOException("QQ登录失败: $errorMsg")
                }
                
                if (body.isNullOrEmpty()) {
                    throw IOException("QQ登录失败: 服务器返回空响应")
                }
                
                val qqLoginResponse = try {
                    Gson().fromJson(body, QQLoginResponse::class.java)
                } catch (e: Exception) {
                    throw IOException("QQ登录失败: 响应格式错误 - ${e.message}")
                }
                
                if (qqLoginResponse.code != 200) {
                    throw IOException("QQ登录失败: ${qqLoginResponse.message ?: "操作异常"}")
                }
                
                val loginData = qqLoginResponse.data ?: throw IOException("QQ登录失败: 服务器返回数据为空")
                
                // 检查是否需要绑定手机号：后端返回需要绑手机号的标识
                if (loginData.need_bind_phone == 1) {
                    return@withContext QQLoginApiResult.NeedBindPhone(
                        token = loginData.token ?: ""
                    )
                }
                
                // 登录成功，构造用户信息
                val token = loginData.token
                
                if (token.isNullOrBlank()) {
                    throw IOException("QQ登录失败: 未获取到登录凭证")
                }
                
                // 使用 token 调用用户信息接口获取真实 user_id
                val userInfo = try {
                    getUserInfo(token)
                } catch (e: Exception) {
                    throw IOException("QQ登录失败: 获取用户信息失败 - ${e.message}")
                }
                
                // As in wechatLogin, a missing uuid fails the login, and the display name prefers
                // qq_member's nickname, then the profile nickname, then an empty string.
                val userId = userInfo.uuid ?: ""
                if (userId.isEmpty()) {
                    throw IOException("QQ登录失败: 未获取到用户ID")
                }
                
                // 优先使用 data.qq_member.nickname，如果没有再使用 userInfo.nickname
                val nickname = loginData.qq_member?.nickname 
                    ?: userInfo.nickname 
                    ?: ""
                
                val user = LoggedInUser(
                    userId = userId,
                    displayName = nickname,
                    token = token
                )
                
                QQLoginApiResult.Success(user)
            } catch (e: IOException) {
                throw e
            } catch (e: Exception) {
                throw IOException("QQ登录失败: ${e.message ?: "未知错误"}", e)
            }
        }
    }

    /**
     * Records a logout on the server with an empty POST. The token goes into Authorization exactly
     * as given, without a Bearer prefix. The parsed reply is returned without checking its code,
     * and every failure of the call becomes 退出登录异常 with the cause attached.
     */
    override suspend fun logout(token: String): LogoutResponse {
        val platform = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val osVersion = if (platform == "HarmonyOS") {
            // On HarmonyOS a missing version is sent as Unknown here, whereas the other methods
            // fall back to the Android release.
            SystemDetector.getHarmonyOSVersion() ?: "Unknown"
        } else {
            Build.VERSION.RELEASE
        }
        val requestBody = "".toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$baseUrl/auth/add_logout_log/")
            .post(requestBody)
            .addHeader("Authorization", token)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$platform/$osVersion")
            .addHeader("X-Platform", platform)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL)
            .addHeader("X-Device-Brand", Build.BRAND)
            .build()
        Log.d("AuthApiImpl", "退出登录请求URL: ${request.url}")
        // Authorization 值不写入日志
        val loggedHeaders = request.headers.newBuilder().set("Authorization", "***").build()
        Log.d("AuthApiImpl", "退出登录请求头: $loggedHeaders")
        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                Log.d("AuthApiImpl", "退出登录响应状态码: ${response.code}")
                Log.d("AuthApiImpl", "退出登录响应消息: ${response.message}")
                if (!response.isSuccessful) {
                    Log.e("AuthApiImpl", "退出登录失败，错误响应: ${response.body?.string()}")
                    throw IOException("退出登录失败: ${response.message}")
                }
                val responseBody = response.body?.string()
                Log.d("AuthApiImpl", "退出登录后端返回的完整JSON响应: $responseBody")
                val gson = Gson()
                val logoutResponse = gson.fromJson(responseBody, LogoutResponse::class.java)
                Log.d("AuthApiImpl", "解析后的退出登录响应: $logoutResponse")
                logoutResponse
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "退出登录过程中发生异常", e)
                throw IOException("退出登录异常", e)
            }
        }
    }

    /**
     * Fetches check-in records for the month described by the request, sent as Gson JSON with a
     * Bearer-prefixed token. A 2xx reply is parsed and returned without checking its code, and
     * every failure of the call becomes 获取签到记录异常 with the cause attached.
     */
    override suspend fun getCheckinsMonth(token: String, request: CheckinMonthRequest): CheckinMonthResponse {
        val correctedToken = if (token.startsWith("Bearer ")) token else "Bearer $token"

        // 根据系统版本动态设置 User-Agent
        val platform = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val osVersion = if (platform == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }

        val jsonBody = Gson().toJson(request)
        Log.d("AuthApiImpl", "获取签到记录请求体: $jsonBody")
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
        val httpRequest = Request.Builder()
            .url("${baseUrl}trans/checkins_month/") // 注意：这里使用不带开头斜杠的路径
            .post(requestBody)
            .addHeader("Authorization", correctedToken)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$platform/$osVersion")
            .addHeader("X-Platform", platform)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL)
            .addHeader("X-Device-Brand", Build.BRAND)
            .build()
        Log.d("AuthApiImpl", "获取签到记录请求URL: ${httpRequest.url}")

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(httpRequest).execute()
                Log.d("AuthApiImpl", "获取签到记录响应状态码: ${response.code}")
                if (!response.isSuccessful) {
                    Log.e("AuthApiImpl", "获取签到记录失败，错误响应: ${response.body?.string()}")
                    throw IOException("获取签到记录失败: ${response.message}")
                }
                val responseBody = response.body?.string()
                Log.d("AuthApiImpl", "获取签到记录后端返回的完整JSON响应: $responseBody")
                val gson = Gson()
                val result = gson.fromJson(responseBody, CheckinMonthResponse::class.java)
                Log.d("AuthApiImpl", "解析后的签到记录响应: code=${result.code}, data size=${result.data.size}")
                result
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "获取签到记录过程中发生异常", e)
                throw IOException("获取签到记录异常", e)
            }
        }
    }

    /**
     * Checks the user in for the day with an empty JSON object as the body. The address is a fixed
     * absolute URL rather than one built from baseUrl, so baseUrl does not affect this call. The
     * parsed reply is returned whatever its code, and every failure becomes 每日打卡异常 with the cause
     * attached.
     */
    override suspend fun dailyCheckIn(token: String): CheckinResponse {
        val correctedToken = if (token.startsWith("Bearer ")) token else "Bearer $token"

        // 根据系统版本动态设置 User-Agent
        val platform = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val osVersion = if (platform == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }

        // 请求体为空JSON对象
        val jsonBody = "{}"
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("https://danmaku-api.example/trans/daily_check_in/")
            .post(requestBody)
            .addHeader("Authorization", correctedToken)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$platform/$osVersion")
            .addHeader("X-Platform", platform)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL)
            .addHeader("X-Device-Brand", Build.BRAND)
            .build()
        Log.d("AuthApiImpl", "每日打卡请求URL: ${request.url}")

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                Log.d("AuthApiImpl", "每日打卡响应状态码: ${response.code}")
                if (!response.isSuccessful) {
                    Log.e("AuthApiImpl", "每日打卡失败，错误响应: ${response.body?.string()}")
                    throw IOException("每日打卡失败: ${response.message}")
                }
                val responseBody = response.body?.string()
                Log.d("AuthApiImpl", "每日打卡后端返回的完整JSON响应: $responseBody")
                val gson = Gson()
                val result = gson.fromJson(responseBody, CheckinResponse::class.java)
                Log.d("AuthApiImpl", "解析后的打卡响应: code=${result.code}, message=${result.message}")
                result
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "每日打卡过程中发生异常", e)
                throw IOException("每日打卡异常", e)
            }
        }
    }

    /**
     * Reports a point log entry without throwing from the network block: a 2xx reply is parsed, a
     * non-2xx reply becomes a response holding the HTTP status and reason, and any exception
     * becomes code -1 with its message. For example a 403 Forbidden yields code 403 with message
     * Forbidden, and a connection failure yields code -1.
     */
    override suspend fun addPointLog(token: String, request: PointLogRequest): AddPointLogResponse {
        val authToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
        
        // 检测系统类型
        val systemType = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val systemVersion = if (systemType == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }
        
        // One Gson instance serves both the request body and the reply parsing.
        val gson = Gson()
        val jsonBody = gson.toJson(request)
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

        val httpRequest = Request.Builder()
            .url("$baseUrl/auth/add_point_log/")
            .post(requestBody)
            .addHeader("Authorization", authToken)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$systemType/$systemVersion")
            .addHeader("X-Platform", systemType)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL)
            .addHeader("X-Device-Brand", Build.BRAND)
            .build()

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(httpRequest).execute()
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    gson.fromJson(responseBody, AddPointLogResponse::class.java)
                } else {
                    // The body is not read on this path, so the response is closed before the
                    // fallback result is built.
                    response.close()
                    AddPointLogResponse(
                        code = response.code,
                        message = response.message
                    )
                }
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "埋点上报异常", e)
                AddPointLogResponse(
                    code = -1,
                    message = e.message ?: "埋点上报异常"
                )
            }
        }
    }

    /**
     * Fetches the caller's AI clone with an empty JSON object as body and a Bearer-prefixed token.
     * Every failure, including the IOException raised for a non-2xx status, ends in the catch and
     * is returned as code -1. The parsed code is not checked, so a 2xx reply with any code, or
     * code 0 from an unparseable body, is returned as it is.
     */
    override suspend fun getUserAiClone(token: String): GetUserAiCloneResponse {
        val authToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
        
        // 检测系统类型
        val systemType = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val systemVersion = if (systemType == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }
        val gson = Gson()

        val jsonBody = "{}"
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

        val httpRequest = Request.Builder()
            .url("$baseUrl/auth/get_user_aiclone/")
            .post(requestBody)
            .addHeader("Authorization", authToken)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$systemType/$systemVersion")
            .addHeader("X-Platform", systemType)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL)
            .addHeader("X-Device-Brand", Build.BRAND)
            .build()

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(httpRequest).execute()
                val body = response.body?.string() ?: "{}"
                // The body is parsed before the status check so an error reply's message can be
                // used; unparseable text gives code 0 with no data or message.
                val parsed = try {
                    gson.fromJson(body, GetUserAiCloneResponse::class.java)
                } catch (e: Exception) {
                    GetUserAiCloneResponse(code = 0, data = null, message = null)
                }

                // This throw only routes to the catch below, which turns it into a code -1 result;
                // a 500 whose body has message busy returns code -1 with message busy.
                if (!response.isSuccessful) {
                    throw IOException(parsed.message ?: response.message)
                }
                parsed
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "getUserAiClone 异常", e)
                GetUserAiCloneResponse(code = -1, data = null, message = e.message ?: "获取分身失败")
            }
        }
    }

    /**
     * Creates or updates the caller's AI clone from the request, handled like getUserAiClone
     * except that a 2xx reply must also carry code 200. An unparseable 2xx body parses as code 0,
     * fails that check and returns code -1 with 保存分身失败.
     */
    override suspend fun upsertUserAiClone(token: String, request: UpsertAiCloneRequest): UpsertAiCloneResponse {
        val authToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
        
        // 检测系统类型
        val systemType = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val systemVersion = if (systemType == "HarmonyOS") {
            com.example.danmaku.app.utils.SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }
        val gson = Gson()
        val jsonBody = gson.toJson(request)
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

        val httpRequest = Request.Builder()
            .url("$baseUrl/auth/upsert_user_aiclone/")
            .post(requestBody)
            .addHeader("Authorization", authToken)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$systemType/$systemVersion")
            .addHeader("X-Platform", systemType)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL)
            .addHeader("X-Device-Brand", Build.BRAND)
            .build()

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(httpRequest).execute()
                val body = response.body?.string() ?: "{}"
                val parsed = try {
                    gson.fromJson(body, UpsertAiCloneResponse::class.java)
                } catch (e: Exception) {
                    UpsertAiCloneResponse(code = 0, message = null)
                }

                if (!response.isSuccessful) {
                    throw IOException(parsed.message ?: response.message)
                }
                if (parsed.code != 200) {
                    throw IOException(parsed.message ?: "保存分身失败")
                }
                parsed
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "upsertUserAiClone 异常", e)
                UpsertAiCloneResponse(code = -1, message = e.message ?: "保存分身失败")
            }
        }
    }

    /**
     * Looks up an AI clone by share code and sends no Authorization header, unlike the other AI
     * clone calls. Like upsertUserAiClone it returns code -1 with the server message or 分享码无效 on
     * any failure instead of throwing.
     */
    override suspend fun getAiCloneByShareCode(
        request: GetAiCloneByShareCodeRequest
    ): GetAiCloneByShareCodeResponse {
        // 检测系统类型
        val systemType = if (SystemDetector.isHarmonyOS()) "HarmonyOS" else "Android"
        val systemVersion = if (systemType == "HarmonyOS") {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }
        val gson = Gson()
        val jsonBody = gson.toJson(request)
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

        val httpRequest = Request.Builder()
            .url("$baseUrl/auth/get_aiclone_by_share_code/")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$systemType/$systemVersion")
            .addHeader("X-Platform", systemType)
            .addHeader("X-App-Version", "3.8.5")
            .addHeader("X-Device-Model", Build.MODEL)
            .addHeader("X-Device-Brand", Build.BRAND)
            .build()

        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(httpRequest).execute()
                val body = response.body?.string() ?: "{}"
                val parsed = try {
                    gson.fromJson(body, GetAiCloneByShareCodeResponse::class.java)
                } catch (e: Exception) {
                    GetAiCloneByShareCodeResponse(code = 0, data = null, message = null)
                }

                if (!response.isSuccessful) {
                    throw IOException(parsed.message ?: response.message)
                }
                // A 2xx reply with another code ends in the same code -1 result; an unparseable
                // body, read as code 0 with no message, gives 分享码无效.
                if (parsed.code != 200) {
                    throw IOException(parsed.message ?: "分享码无效")
                }
                parsed
            } catch (e: Exception) {
                Log.e("AuthApiImpl", "getAiCloneByShareCode 异常", e)
                GetAiCloneByShareCodeResponse(code = -1, data = null, message = e.message ?: "分享码无效")
            }
        }
    }
}
