package com.example.danmaku.app.ui.main

import com.example.danmaku.app.data.Repository.UserInfoRepository
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.utils.FixedToast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun PersonalCenterActivity.completeBindWechat(
    repository: UserInfoRepository,
    token: String,
    appId: String,
    code: String
) {
    // The network call runs on IO; the UI updates below resume on the caller's dispatcher.
    withContext(Dispatchers.IO) {
        bindWechatRequest(repository, token, appId, code)
    }.let { result ->
        when (result) {
            is com.example.danmaku.app.data.model.Result.Success -> {
                FixedToast.showShort(this, "绑定微信成功")
                // User info is reloaded only after a successful bind.
                loadUserInfo()
            }
            else -> {
                // Any non-Success result shows its error message, or a fixed text when there is
                // none.
                FixedToast.showShort(this, (result as? Result.Error)?.exception?.message ?: "绑定失败")
            }
        }
    }
}
