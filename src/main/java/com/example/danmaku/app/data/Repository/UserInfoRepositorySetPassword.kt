package com.example.danmaku.app.data.Repository

import com.example.danmaku.app.data.model.LoggedInUser
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.data.model.SetPasswordRequest
import com.example.danmaku.app.utils.EncryptionUtils

import java.io.IOException

/**
 * 设置密码
 */
suspend fun UserInfoRepository.setPassword(password: String, currentUser: LoggedInUser): Result<Boolean> =
    try {
        val md5 = EncryptionUtils.md5Encrypt(password)
        val request = SetPasswordRequest(password = md5)

        val response = authApi.setPassword(currentUser.token, request)
        if (response.code == 200) {
            // 设置密码成功后，获取最新用户信息并保存
            val userInfo = authApi.getUserInfo(currentUser.token)
            val userInfoModel = convertToUserInfo(userInfo)
            insertUserInfo(userInfoModel)

            // 在数据库中标记已设置密码
            userInfoDao.updateIsSetPwd(currentUser.userId, 1)

            Result.Success(true)
        } else {
            Result.Error(Exception("设置密码失败: ${response.message}"))
        }
    } catch (e: Throwable) {
        Result.Error(IOException("设置密码失败", e))
    }
