/*
 * Sealed result of a WeChat login, so a when over it needs no else branch.
 */
package com.example.danmaku.app.data.model

sealed class WeChatLoginApiResult {
    data class Success(val user: LoggedInUser) : WeChatLoginApiResult()

    /**
     * Carries the code, appId and token for the phone-binding step.
     */
    data class NeedBindPhone(
        val code: String,
        val appId: String,
        val token: String
    ) : WeChatLoginApiResult()
}
