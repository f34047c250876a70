/*
 * Manages the signed-in user's session and profile using three stores: the remote API behind
 * AuthApiImpl, the local user table reached through AppDatabase's userInfoDao, and
 * SharedPreferences holding the token, auto-login flag and nickname. Every successful login path
 * follows the same order: obtain a LoggedInUser with a token, fetch the profile with that token,
 * convert it, publish the user through currentUser, write the row, then persist the token.
 * deleteUser, setPassword and updateUserInfo read the token from that published user, so a login
 * must have completed first. Network and database work runs on Dispatchers.IO, and failures are
 * returned as Result.Error, a false flag or null rather than thrown, except in getUserCota.
 */
package com.example.danmaku.app.data.Repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.example.danmaku.app.data.api.AuthApiImpl
import com.example.danmaku.app.data.database.AppDatabase
import com.example.danmaku.app.data.database.UserInfo
import com.example.danmaku.app.data.model.BindPhoneNumberRequest
import com.example.danmaku.app.data.model.BindQQRequest
import com.example.danmaku.app.data.model.BindWechatRequest
import com.example.danmaku.app.data.model.CheckinMonthRequest
import com.example.danmaku.app.data.model.CheckinMonthResponse
import com.example.danmaku.app.data.model.CheckinResponse
import com.example.danmaku.app.data.model.GetAiCloneByShareCodeRequest
import com.example.danmaku.app.data.model.GetAiCloneByShareCodeResponse
import com.example.danmaku.app.data.model.GetUserAiCloneResponse
import com.example.danmaku.app.data.model.LoggedInUser
import com.example.danmaku.app.data.model.LoginRequest
import com.example.danmaku.app.data.model.LoginVerificationRequest
import com.example.danmaku.app.data.model.QQLoginApiResult
import com.example.danmaku.app.data.model.QQLoginRequest
import com.example.danmaku.app.data.model.QQLoginResult
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.data.model.SetPasswordRequest
import com.example.danmaku.app.data.model.UpsertAiCloneRequest
import com.example.danmaku.app.data.model.UpsertAiCloneResponse
import com.example.danmaku.app.data.model.UserInfoApi
import com.example.danmaku.app.data.model.WeChatLoginApiResult
import com.example.danmaku.app.data.model.WeChatLoginRequest
import com.example.danmaku.app.data.model.WeChatLoginResult
import com.example.danmaku.app.utils.EncryptionUtils
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Callers supply the API client and preferences; the context is used only to open the database
 * instance and is not kept as a field.
 */
class UserInfoRepository(
    private val authApi: AuthApiImpl,
    context: Context,
    private val sharedPreferences: SharedPreferences
) {
    /**
     * Kept as a field because clearUserInfo asks it for the DAO again instead of using
     * userInfoDao.
     */
    private val db = AppDatabase.getDatabase(context)
    private val userInfoDao = db.userInfoDao()

    /**
     * Null until a login path succeeds, and reset to null only by deleteUser. It is always written
     * with postValue because these methods run on IO threads. postValue delivers on the main
     * thread later, so a .value read right after a login returns may still show the previous user.
     */
    private val _currentUser = MutableLiveData<LoggedInUser?>()
    val currentUser: LiveData<LoggedInUser?> = _currentUser

    suspend fun getUserInfo(uuid: String) {
        userInfoDao.getUserInfo(uuid)
    }

    /**
     * 从本地数据库获取用户信息
     */
    suspend fun getUserInfoSync(uuid: String): UserInfo? {
        // Returns null both when no row exists and when the query throws, so callers cannot tell a
        // missing user from a database failure.
        return withContext(Dispatchers.IO) {
            try {
                userInfoDao.getUserInfo(uuid)
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "从本地数据库获取用户信息失败", e)
                null
            }
        }
    }

    private suspend fun insertUserInfo(userInfo: UserInfo) {
        userInfoDao.insertUserInfo(userInfo)
    }

    /**
     * The password is sent exactly as given. Unlike setPassword, it is not hashed here. The
     * auto-login flag is always stored as true on success.
     */
    suspend fun login(username: String, password: String, autoLoginStatus: Boolean): Result<LoggedInUser> {
        val request = LoginRequest(username, password)
        return withContext(Dispatchers.IO) {
            try {
                Log.d("UserInfoRepository", "开始登录流程")
                val result = authApi.login(request)
                Log.d("UserInfoRepository", "登录API调用成功，获取用户信息...")

                // The profile is fetched with the token from the login response before anything is
                // published. A failed fetch therefore leaves currentUser, the database and the
                // preferences untouched.
                val userInfoApi = authApi.getUserInfo(result.token)
                Log.d("UserInfoRepository", "获取用户信息成功，开始转换数据模型...")

                // Conversion errors are rewrapped here and then wrapped again by the outer catch.
                // The final message reads like "登录失败: 转换用户信息失败: <cause>".
                val userInfo = try {
                    convertToUserInfo(userInfoApi)
                } catch (e: Exception) {
                    Log.e("UserInfoRepository", "转换用户信息失败", e)
                    e.printStackTrace()
                    throw IOException("转换用户信息失败: ${e.message}", e)
                }
                Log.d("UserInfoRepository", "转换用户信息成功: uuid=${userInfo.uuid}, cota=${userInfo.cota}")

                // The user is published before the database write. If the insert below fails,
                // currentUser already holds this user, but no token is saved and the call returns
                // Error.
                _currentUser.postValue(result)
                Log.d("UserInfoRepository", "更新当前用户LiveData成功")

                // 保存用户信息到本地数据库
                try {
                    insertUserInfo(userInfo)
                } catch (e: Exception) {
                    Log.e("UserInfoRepository", "保存用户信息到数据库失败", e)
                    e.printStackTrace()
                    throw IOException("保存用户信息失败: ${e.message}", e)
                }
                Log.d("UserInfoRepository", "保存用户信息到数据库成功")

                // 保存自动登录信息
                saveAutoLoginInfo(result.token, true, result.displayName)
                Log.d("UserInfoRepository", "保存自动登录信息成功")

                Log.d("UserInfoRepository", "登录流程完成，返回成功结果")
                Result.Success(result)
            } catch (e: Throwable) {
                Log.e("UserInfoRepository", "登录过程中发生异常", e)
                Log.e("UserInfoRepository", "异常类型: ${e.javaClass.name}")
                Log.e("UserInfoRepository", "异常消息: ${e.message}")
                e.printStackTrace()
                // Every failure ends up as one IOException prefixed with 登录失败. This includes the
                // wrapped conversion and insert errors as well as API errors. A null message
                // becomes 未知错误.
                Result.Error(IOException("登录失败: ${e.message ?: "未知错误"}", e))
            }
        }
    }

    /**
     * Logs in or registers with a phone number and verification code. It follows the same fetch,
     * publish, insert and save order as login, but without per-step wrapping. An IOException is
     * returned unchanged, and any other Throwable is wrapped with its message kept.
     */
    suspend fun loginRegister(phone: String, verification: String): Result<LoggedInUser> {
        val request = LoginVerificationRequest(phone, verification)
        return withContext(Dispatchers.IO) {
            try {
                val result = authApi.loginRegister(request)
                val userInfoApi = authApi.getUserInfo(result.token)
                val userInfo = convertToUserInfo(userInfoApi)

                _currentUser.postValue(result)

                insertUserInfo(userInfo)
                saveAutoLoginInfo(result.token, true, result.displayName)

                Result.Success(result)
            } catch (e: Throwable) {
                Result.Error(if (e is IOException) e else IOException(e.message ?: "登录失败", e))
            }
        }
    }

    private val wechatAppId: String
        get() = "YOUR_WECHAT_APP_ID"

    /**
     * The API answers with either a finished login or a request to bind a phone. Only the Success
     * branch touches currentUser, the database or the preferences.
     */
    suspend fun wechatLogin(code: String): WeChatLoginResult {
        return withContext(Dispatchers.IO) {
            try {
                val request = WeChatLoginRequest(wechatAppId, code)
                // This when is used as an expression and has no else branch. A new subtype of
                // WeChatLoginApiResult therefore needs its own branch here.
                when (val result = authApi.wechatLogin(request)) {
                    is WeChatLoginApiResult.NeedBindPhone -> {
                        // Nothing is stored locally for this outcome. The code, appId and token
                        // are handed back so the caller can finish the account link, for example
                        // through bindWechat or bindPhoneNumber.
                        WeChatLoginResult.NeedBindPhone(
                            code = result.code,
                            appId = result.appId,
                            token = result.token
                        )
                    }
                    is WeChatLoginApiResult.Success -> {
                        val loggedInUser = result.user
                        val userInfoApi = authApi.getUserInfo(loggedInUser.token)
                        val userInfo = convertToUserInfo(userInfoApi)
                        _currentUser.postValue(loggedInUser)
                        insertUserInfo(userInfo)
                        saveAutoLoginInfo(loggedInUser.token, true, loggedInUser.displayName)
                        WeChatLoginResult.Success(loggedInUser)
                    }
                }
            } catch (e: Throwable) {
                Log.e("UserInfoRepository", "微信登录失败", e)
                WeChatLoginResult.Error(IOException("微信登录失败: ${if (e is IOException) e.message else (e.message ?: "未知错误")}", e))
            }
        }
    }

    /**
     * 绑定QQ
     */
    suspend fun bindQQ(token: String, openid: String, accessToken: String): Result<Unit> {
        // The outcome depends only on whether the call throws. The API's return value is ignored
        // and no local state changes.
        return withContext(Dispatchers.IO) {
            try {
                authApi.bindQQ(token, BindQQRequest(openid = openid, access_token = accessToken))
                Result.Success(Unit)
            } catch (e: Throwable) {
                Log.e("UserInfoRepository", "绑定QQ失败", e)
                Result.Error(if (e is IOException) e else IOException(e.message ?: "绑定QQ失败", e))
            }
        }
    }

    /**
     * 绑定微信
     */
    suspend fun bindWechat(token: String, appId: String, code: String): Result<Unit> {
        // Same pattern as bindQQ: success means only that the call did not throw, and nothing
        // local is updated.
        return withContext(Dispatchers.IO) {
            try {
                authApi.bindWechat(token, BindWechatRequest(appid = appId, code = code))
                Result.Success(Unit)
            } catch (e: Throwable) {
                Log.e("UserInfoRepository", "绑定微信失败", e)
                Result.Error(if (e is IOException) e else IOException(e.message ?: "绑定微信失败", e))
            }
        }
    }

    /**
     * 绑定手机号
     */
    suspend fun bindPhoneNumber(token: String, phoneNumber: String, code: String): Result<LoggedInUser> {
        // The profile is fetched once first because the bind request needs the account's username.
        // It is fetched again after binding so that the stored row and the published user reflect
        // the bound account.
        return withContext(Dispatchers.IO) {
            try {
                val userInfoApi = authApi.getUserInfo(token)
                val username = userInfoApi.username
                authApi.bindPhoneNumber(token, BindPhoneNumberRequest(username = username, phone_number = phoneNumber, code = code))
                val freshUserInfo = authApi.getUserInfo(token)
                val newUserInfo = convertToUserInfo(freshUserInfo)
                // userId falls back to an empty string when the server omits uuid. That matches
                // the uuid default in convertToUserInfo, so the session and the stored row use the
                // same key.
                val loggedInUser = LoggedInUser(
                    userId = freshUserInfo.uuid ?: "",
                    displayName = freshUserInfo.nickname,
                    token = token
                )
                _currentUser.postValue(loggedInUser)
                insertUserInfo(newUserInfo)
                saveAutoLoginInfo(token, true, loggedInUser.displayName)
                Result.Success(loggedInUser)
            } catch (e: Throwable) {
                Log.e("UserInfoRepository", "绑定手机号失败", e)
                Result.Error(if (e is IOException) e else IOException(e.message ?: "绑定失败", e))
            }
        }
    }

    /**
     * As with wechatLogin, a NeedBindPhone answer returns only its token and stores nothing.
     * Success runs the shared fetch, publish, insert and save order.
     */
    suspend fun qqLogin(accessToken: String, openId: String): QQLoginResult {
        return withContext(Dispatchers.IO) {
            try {
                val requestParams = QQLoginRequest(accessToken, openId)

                val apiResult = authApi.qqLogin(requestParams)

                // 根据API返回结果处理不同情况
                when (apiResult) {
                    is QQLoginApiResult.NeedBindPhone -> {
                        // 需要绑定手机，返回待绑定状态
                        QQLoginResult.NeedBindPhone(apiResult.token)
                    }
                    is QQLoginApiResult.Success -> {
                        // 登录成功，处理用户信息和Token
                        val user = apiResult.user

                        // 获取用户基本信息
                        val userInfoApi = authApi.getUserInfo(user.token)

                        // 转换为本地用户模型
                        val userInfo = convertToUserInfo(userInfoApi)

                        // 保存用户信息
                        _currentUser.postValue(user)
                        insertUserInfo(userInfo)

                        // 保存自动登录信息
                        saveAutoLoginInfo(user.token, true, user.displayName)

                        // 返回成功结果
                        QQLoginResult.Success(user)
                    }
                }
            } catch (e: Throwable) {
                // 日志记录错误
                Log.e("UserInfoRepository", "QQ登录失败", e)
                val message = if (e is IOException) e.message else e.message ?: "未知错误"
                // 返回错误结果
                QQLoginResult.Error(IOException("QQ登录失败: $message", e))
            }
        }
    }

    /**
     * Makes the same API call as sendVerificationCode, but catches any Throwable and reports it as
     * Result.Error instead of returning false. Success wraps whatever Boolean the API returned.
     */
    suspend fun sendVerification(phone: String): Result<Boolean> {
        return withContext(Dispatchers.IO) {
            try {
                val result = authApi.sendVerification(phone)
                Result.Success(result)
            } catch (e: Throwable) {
                Result.Error(IOException("Error sending verification", e))
            }
        }
    }

    /**
     * Preferences are read on the caller's thread before switching to IO. The stored token is
     * reused only when it is present and the auto-login flag is true. Otherwise the "Token is
     * out-dated!" error is returned, even when the flag was merely off.
     */
    suspend fun autoLogin(): Result<LoggedInUser> {
        val token = sharedPreferences.getString(TOKEN_KEY, null)
        val autoLogin = sharedPreferences.getBoolean(AUTO_LOGIN_KEY, false)
        if (token != null && autoLogin) {
            return withContext(Dispatchers.IO) {
                try {
                    val userInfoApi = authApi.getUserInfo(token)
                    val userInfo = convertToUserInfo(userInfoApi)
                    // Built from the converted profile rather than a login response, so userId is
                    // an empty string when the server omits uuid.
                    val loggedInUser = LoggedInUser(
                        userId = userInfo.uuid,
                        displayName = userInfo.nickname,
                        token = token
                    )
                    _currentUser.postValue(loggedInUser)
                    insertUserInfo(userInfo)
                    // Rewriting the preferences refreshes the stored nickname with the latest
                    // server value.
                    saveAutoLoginInfo(token, true, userInfo.nickname)
                    Result.Success(loggedInUser)
                } catch (e: Throwable) {
                    Result.Error(IOException("Error Auto Login"))
                }
            }
        }
        return Result.Error(Exception("Token is out-dated!"))
    }

    /**
     * Changes are written asynchronously through apply. A null displayName leaves the previously
     * stored nickname in place. For example, with "Ann" saved, calling this with null keeps "Ann"
     * while replacing the token.
     */
    private fun saveAutoLoginInfo(token: String, autoLogin: Boolean, displayName: String? = null) {
        val editor = sharedPreferences.edit()
        editor.putString(TOKEN_KEY, token)
        editor.putBoolean(AUTO_LOGIN_KEY, autoLogin)
        displayName?.let { editor.putString(NICKNAME_KEY, it) }
        editor.apply()
    }

    /**
     * The server logout is attempted only when a session is known, and its failure is only logged,
     * so local cleanup still runs. The database row is removed only with a known session, while
     * the preference keys are always cleared.
     */
    suspend fun logout(): Result<Boolean> {
        return withContext(Dispatchers.IO) {
            try {
                val loggedInUser = _currentUser.value
                if (loggedInUser != null) {
                    try {
                        val logoutResponse = authApi.logout(loggedInUser.token)
                        Log.d("UserInfoRepository", "退出登录API调用成功: ${logoutResponse.message}")
                    } catch (e: Exception) {
                        Log.e("UserInfoRepository", "退出登录API调用失败", e)
                    }
                    clearUserInfo(loggedInUser.userId)
                }
                clearAutoLoginInfo()
                Result.Success(true)
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "退出登录过程中发生异常", e)
                Result.Error(IOException("退出登录失败", e))
            }
        }
    }

    /**
     * Requires a published session. A response code other than 200 returns an error and leaves the
     * database, the preferences and currentUser untouched. Only after 200 are all three cleared.
     */
    suspend fun deleteUser(): Result<Boolean> {
        val user = _currentUser.value ?: return Result.Error(Exception("用户未登录"))
        return withContext(Dispatchers.IO) {
            try {
                val response = authApi.deleteUser(user.token)
                if (response.code != 200) {
                    return@withContext Result.Error(Exception("注销失败: ${response.message}"))
                }
                clearUserInfo(user.userId)
                clearAutoLoginInfo()
                _currentUser.postValue(null)
                Result.Success(true)
            } catch (e: Throwable) {
                Result.Error(IOException("注销用户失败", e))
            }
        }
    }

    /**
     * The value from EncryptionUtils.md5Encrypt is sent, not the plain password. After a 200
     * response, the profile is refetched and stored. The isSetPwd update runs after that insert,
     * so the flag ends at 1 whatever the fetched profile carried.
     */
    suspend fun setPassword(password: String): Result<Boolean> {
        val currentUser = _currentUser.value ?: return Result.Error(Exception("用户未登录"))
        return withContext(Dispatchers.IO) {
            try {
                val md5 = EncryptionUtils.md5Encrypt(password)
                val request = SetPasswordRequest(password = md5)

                val response = authApi.setPassword(currentUser.token, request)
                if (response.code == 200) {
                    // 设置密码成功后，获取最新用户信息并保存
                    val userInfoApi = authApi.getUserInfo(currentUser.token)
                    val userInfo = convertToUserInfo(userInfoApi)
                    insertUserInfo(userInfo)

                    // 在数据库中标记已设置密码
                    userInfoDao.updateIsSetPwd(currentUser.userId, 1)

                    Result.Success(true)
                } else {
                    Result.Error(Exception("设置密码失败: ${response.message}"))
                }
            } catch (e: Throwable) {
                Result.Error(IOException("设置密码失败", e))
            }
        }
    }

    /**
     * 从API获取用户信息并保存到本地
     */
    suspend fun getUserInfoFromApi(token: String): UserInfo? {
        // Returns null on any Exception, whether it comes from the network, the conversion or the
        // insert. updateUserInfo relies on this to refresh the local row after an edit.
        return withContext(Dispatchers.IO) {
            try {
                val userInfoApi = authApi.getUserInfo(token)
                val userInfo = convertToUserInfo(userInfoApi)
                insertUserInfo(userInfo)
                userInfo
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "从API获取用户信息失败", e)
                null
            }
        }
    }

    /**
     * 获取用户信息API（返回原始API数据，不转换为本地模型）
     */
    suspend fun fetchUserInfoApi(token: String): UserInfoApi? {
        // Performs no conversion and no database write, so the local row is not refreshed by this
        // call.
        return withContext(Dispatchers.IO) {
            try {
                authApi.getUserInfo(token)
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "fetchUserInfoApi失败", e)
                null
            }
        }
    }

    /**
     * 获取用户当前AI分身
     */
    suspend fun getUserAiClone(token: String): GetUserAiCloneResponse? {
        // Any Exception yields null, so callers cannot tell "no clone" apart from a failed
        // request.
        return withContext(Dispatchers.IO) {
            try {
                authApi.getUserAiClone(token)
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "getUserAiClone 失败", e)
                null
            }
        }
    }

    /**
     * 新建或编辑用户AI分身
     * 返回 Result.Success 仅 code=200 时；Result.Error 否则。不吞错。
     */
    suspend fun upsertUserAiClone(token: String, request: UpsertAiCloneRequest): Result<UpsertAiCloneResponse> {
        // A non-200 response becomes an error carrying the server message, or 保存分身失败 when the
        // message is null. A thrown Exception is wrapped with its cause kept.
        return withContext(Dispatchers.IO) {
            try {
                val response = authApi.upsertUserAiClone(token, request)
                if (response.code == 200) {
                    Result.Success(response)
                } else {
                    Result.Error(IOException(response.message ?: "保存分身失败"))
                }
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "upsertUserAiClone 失败", e)
                Result.Error(IOException(e.message ?: "保存分身失败", e))
            }
        }
    }

    /**
     * 通过分享码获取AI分身配置（无 token）
     */
    suspend fun getAiCloneByShareCode(shareCode: String): GetAiCloneByShareCodeResponse? {
        // The request carries no token. A non-200 code and a thrown exception both produce null.
        return withContext(Dispatchers.IO) {
            try {
                val response = authApi.getAiCloneByShareCode(GetAiCloneByShareCodeRequest(shareCode = shareCode))
                if (response.code == 200) response else null
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "getAiCloneByShareCode 失败", e)
                null
            }
        }
    }

    /**
     * 查询月打卡记录
     */
    suspend fun getCheckinsMonth(token: String, year: Int, month: Int): Result<CheckinMonthResponse> {
        // The response is returned as Success without checking its code, unlike upsertUserAiClone.
        // Only a thrown Exception becomes an error.
        return withContext(Dispatchers.IO) {
            try {
                val request = CheckinMonthRequest(year, month)
                val response = authApi.getCheckinsMonth(token, request)
                Result.Success(response)
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "获取签到记录失败", e)
                Result.Error(IOException("获取签到记录失败", e))
            }
        }
    }

    /**
     * 每日打卡
     */
    suspend fun dailyCheckIn(token: String): Result<CheckinResponse> {
        // Same shape as getCheckinsMonth: any response that arrives counts as Success, whatever
        // its code.
        return withContext(Dispatchers.IO) {
            try {
                val response = authApi.dailyCheckIn(token)
                Result.Success(response)
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "每日打卡失败", e)
                Result.Error(IOException("每日打卡失败", e))
            }
        }
    }

    /**
     * 将API返回的UserInfoApi转换为本地数据库的UserInfo实体
     */
    private fun convertToUserInfo(userInfoApi: UserInfoApi): UserInfo {
        // Most fields are copied unchanged. A null uuid becomes an empty string, and a null
        // isSetPwd becomes 0. cota arrives as text and is parsed: "15" gives 15, while "abc" or
        // null gives 0.
        return UserInfo(
            uuid = userInfoApi.uuid ?: "",
            username = userInfoApi.username,
            checkinNumber = userInfoApi.checkinNumber,
            checkinLastMonth = userInfoApi.checkinLastMonth,
            checkinMonth = userInfoApi.checkinMonth,
            checkinToday = userInfoApi.checkinToday,
            nickname = userInfoApi.nickname,
            registrationTime = userInfoApi.registrationTime,
            birthday = userInfoApi.birthday,
            volume = userInfoApi.volume,
            mouseSensitivity = userInfoApi.mouseSensitivity,
            icon = userInfoApi.icon,
            cumulativeDuration = userInfoApi.cumulativeDuration,
            introduce = userInfoApi.introduce,
            integral = userInfoApi.integral,
            cota = userInfoApi.cota?.toIntOrNull() ?: 0,
            isSetPwd= userInfoApi.isSetPwd ?: 0
        )
    }

    /**
     * 清除自动登录相关的本地信息
     */
    private fun clearAutoLoginInfo() {
        // Removes exactly the three keys that saveAutoLoginInfo writes, so autoLogin then finds no
        // token. The write is asynchronous through apply.
        val editor = sharedPreferences.edit()
        editor.remove(TOKEN_KEY)
        editor.remove(AUTO_LOGIN_KEY)
        editor.remove(NICKNAME_KEY)
        editor.apply()
    }

    /**
     * 清除本地数据库中存储的用户信息
     */
    private suspend fun clearUserInfo(uuid: String) {
        // Deletes the row keyed by the same uuid that the login paths store as userId.
        db.userInfoDao().deleteUserInfo(uuid)
    }

    /**
     * 从本地数据库获取用户信息
     */
    suspend fun getUserCota(userId: String): Int {
        // Unlike the other read methods, this runs on the caller's dispatcher and does not catch
        // exceptions, so database errors reach the caller. A missing row or a null cota yields 0.
        val userInfo = userInfoDao.getUserInfo(userId)
        return userInfo?.cota ?: 0
    }

    /**
     * 上传用户头像
     * @param filePath 本地文件路径（file_path）
     * @return 上传成功返回 Result.Success(icon)，失败返回 Result.Error
     */
    suspend fun uploadAvatar(filePath: String): Result<String> {
        // The file is checked locally before any upload. It must exist and be at most 2 * 1024 *
        // 1024 = 2,097,152 bytes. A file of exactly 2,097,152 bytes passes, and one byte more is
        // rejected without a network call.
        return withContext(Dispatchers.IO) {
            try {
                // 检查文件是否存在且大小是否合规
                val file = File(filePath)

                // 验证文件
                if (!file.exists()) {
                    return@withContext Result.Error(IOException("头像文件不存在"))
                }

                // 检查文件大小是否超过2M限制
                if (file.length() > 2 * 1024 * 1024) {
                    return@withContext Result.Error(IOException("头像不能超过2M"))
                }

                // 创建请求体
                val mediaType = "image/*".toMediaTypeOrNull()
                // The file is sent as a multipart field named "file" under its own file name. No
                // token is passed to uploadAvatarImage.
                val requestFile = file.asRequestBody(mediaType)
                val filePart = MultipartBody.Part.createFormData(
                    "file",
                    file.name,
                    requestFile
                )

                // 上传头像
                val response = authApi.uploadAvatarImage(filePart)

                // 处理响应
                if (response.code == 200) {
                    // 成功上传，返回头像URL
                    val avatarUrl = response.data?.url
                    // A 200 response still counts as a failure when the URL is null or blank, so
                    // Success always carries a non-blank URL.
                    if (!avatarUrl.isNullOrBlank()) {
                        Result.Success(avatarUrl)
                    } else {
                        Result.Error(IOException("头像上传成功但未返回URL"))
                    }
                } else {
                    // 上传失败，返回错误信息
                    Result.Error(IOException(response.message))
                }
            } catch (e: Exception) {
                // 记录日志
                Log.e("UserInfoRepository", "上传头像失败", e)
                Result.Error(IOException("上传头像失败", e))
            }
        }
    }

    /**
     * 更新用户信息（昵称、头像、简介）
     * 成功后刷新本地用户信息
     */
    suspend fun updateUserInfo(
        nickname: String,
        icon: String?,
        introduce: String?
    ): Result<Boolean> {
        // The session and a non-blank token are checked before switching threads. Without a
        // session, no request is sent.
        val user = _currentUser.value
        if (user == null || user.token.isBlank()) {
            return Result.Error(Exception("用户未登录"))
        }
        return withContext(Dispatchers.IO) {
            try {
                val response = authApi.updateUserInfo(
                    token = user.token,
                    nickname = nickname,
                    icon = icon,
                    introduce = introduce
                )
                // On 200, the local row is refreshed from the server. getUserInfoFromApi already
                // returns null instead of throwing, so a failed refresh never turns this success
                // into an error.
                if (response.code == 200) {
                    try {
                        getUserInfoFromApi(user.token)
                    } catch (e: Exception) {
                        Log.e("UserInfoRepository", "更新用户信息后刷新本地失败", e)
                    }
                    Result.Success(true)
                } else {
                    Result.Error(IOException(response.message))
                }
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "更新用户信息失败", e)
                Result.Error(IOException("更新用户信息失败", e))
            }
        }
    }

    /**
     * 发送验证码（用于绑定手机号等场景）
     * @param phone 手机号
     * @return 是否发送成功
     */
    suspend fun sendVerificationCode(phone: String): Boolean {
        // Returns false when an Exception is thrown. Otherwise it returns the API's own Boolean,
        // so false can mean either a failed request or the server's answer.
        return withContext(Dispatchers.IO) {
            try {
                authApi.sendVerification(phone)
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "发送验证码失败", e)
                false
            }
        }
    }

    /**
     * These keys are shared by saveAutoLoginInfo, clearAutoLoginInfo and autoLogin. Renaming one
     * would stop existing stored values from being read or cleared.
     */
    companion object {
        const val TOKEN_KEY = "TOKEN"
        const val AUTO_LOGIN_KEY = "AUTO_LOGIN"
        const val NICKNAME_KEY = "NICKNAME"
    }
}
