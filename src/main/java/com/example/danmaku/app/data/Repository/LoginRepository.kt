/*
 * Wraps UserInfoRepository's sign-in flows and keeps the most recently signed-in user in memory.
 * Each sign-in method (password, phone code, WeChat, QQ, phone binding and auto-login) forwards to
 * UserInfoRepository. Only when that call succeeds does it store the returned user, which makes
 * isLoggedIn true. A failed call leaves any earlier cached user in place, and nothing here clears
 * the cache. Sending a verification code, setting a password and fetching user info pass straight
 * through without touching the cache.
 */
package com.example.danmaku.app.data.Repository

import com.example.danmaku.app.data.database.UserInfo
import com.example.danmaku.app.data.model.LoggedInUser
import com.example.danmaku.app.data.model.QQLoginResult
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.data.model.WeChatLoginResult

class LoginRepository(val userInfoRepository: UserInfoRepository) {

    // in-memory cache of the loggedInUser object
    var user: LoggedInUser? = null
        /**
         * Only setLoggedInUser writes this value, so outside code can read the cached user but
         * cannot replace or clear it.
         */
        private set

    /**
     * Once any sign-in succeeds this stays true for the life of the repository, even if later
     * attempts fail.
     */
    val isLoggedIn: Boolean
        get() = user != null


    suspend fun login(username: String, password: String, autoLoginStatus: Boolean): Result<LoggedInUser> {
        val result = userInfoRepository.login(username, password, autoLoginStatus)
        if (result is Result.Success) {
            setLoggedInUser(result.data)
        }
        return result
    }

    suspend fun loginRegister(phone: String, verification: String): Result<LoggedInUser> {
        val result = userInfoRepository.loginRegister(phone, verification)
        if (result is Result.Success) {
            setLoggedInUser(result.data)
        }
        return result
    }

    suspend fun wechatLogin(code: String): WeChatLoginResult {
        val result = userInfoRepository.wechatLogin(code)
        // WeChat and QQ have their own result types, and their success case holds the user in a
        // field named user rather than data.
        if (result is WeChatLoginResult.Success) {
            setLoggedInUser(result.user)
        }
        return result
    }

    suspend fun bindPhoneNumber(
        token: String,
        phoneNumber: String,
        code: String
    ): Result<LoggedInUser>{
        val result = userInfoRepository.bindPhoneNumber(token, phoneNumber, code)
        if (result is Result.Success) {
            setLoggedInUser(result.data)
        }
        return result
    }

    suspend fun qqLogin(accessToken: String, openId: String): QQLoginResult {
        val result = userInfoRepository.qqLogin(accessToken, openId)
        if (result is QQLoginResult.Success) {
            setLoggedInUser(result.user)
        }
        return result
    }

    suspend fun sendVerification(phone: String): Result<Boolean> {
        return userInfoRepository.sendVerification(phone)
    }

    /**
     * A failed auto-login leaves any user cached by an earlier sign-in in place.
     */
    suspend fun autoLogin(): Result<LoggedInUser> {
        val result = userInfoRepository.autoLogin()
        if (result is Result.Success) {
            setLoggedInUser(result.data)
        }
        return result
    }

    suspend fun setPassword(password: String): Result<Boolean> {
        return userInfoRepository.setPassword(password)
    }

    suspend fun getUserInfo(token: String): UserInfo? {
        // Any exception from the API lookup is swallowed, so a null result can mean either that no
        // info exists or that the request failed.
        return try {
            userInfoRepository.getUserInfoFromApi(token)
        } catch (e: Exception) {
            null
        }
    }

    private fun setLoggedInUser(loggedInUser: LoggedInUser) {
        this.user = loggedInUser
    }
}
