package com.example.danmaku.app.ui.login

/**
 * 登录请求的结果
 */
data class LoginResult(
    val success: LoggedInUserView? = null,
    val error: Int? = null,
    val errorMessage: String? = null
)
