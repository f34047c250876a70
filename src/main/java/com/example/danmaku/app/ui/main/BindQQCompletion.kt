package com.example.danmaku.app.ui.main

import com.example.danmaku.app.data.Repository.UserInfoRepository
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.utils.FixedToast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun PersonalCenterActivity.completeBindQQ(
    repository: UserInfoRepository,
    token: String,
    openId: String?,
    accessToken: String?
) {
    // The request runs on the IO dispatcher; the toast and reload below run back on the caller's
    // context.
    withContext(Dispatchers.IO) {
        bindQQRequest(repository, token, openId, accessToken)
    }.let { result ->
        when (result) {
            is com.example.danmaku.app.data.model.Result.Success -> {
                FixedToast.showShort(this, "绑定 QQ 成功")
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
