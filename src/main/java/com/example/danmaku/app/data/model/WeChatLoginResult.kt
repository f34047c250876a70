/*
 * Models a WeChat login outcome as three sealed cases, so a when expression can cover all of them.
 */
package com.example.danmaku.app.data.model

import java.io.IOException

/**
 * 微信登录结果（用于区分是需要绑定手机号还是登录成功）
 */
sealed class WeChatLoginResult {
    data class Success(val user: LoggedInUser) : WeChatLoginResult()
    
    data class NeedBindPhone(
        val code: String,
        val appId: String,
        val token: String
    ) : WeChatLoginResult()
    
    /**
     * Accepts only an IOException; other failures need wrapping.
     */
    data class Error(val exception: IOException) : WeChatLoginResult()
}
