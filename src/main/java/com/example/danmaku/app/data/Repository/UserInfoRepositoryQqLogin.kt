package com.example.danmaku.app.data.Repository

import android.util.Log

import com.example.danmaku.app.data.model.QQLoginApiResult
import com.example.danmaku.app.data.model.QQLoginRequest
import com.example.danmaku.app.data.model.QQLoginResult

import java.io.IOException

suspend fun UserInfoRepository.qqLogin(accessToken: String, openId: String): QQLoginResult {
    return try {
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
                    val userInfo = authApi.getUserInfo(user.token)
                    
                    // 转换为本地用户模型
                    val userInfoModel = convertToUserInfo(userInfo)
                    
                    // 保存用户信息
                    _currentUser.postValue(user)
                    insertUserInfo(userInfoModel)
                    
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
