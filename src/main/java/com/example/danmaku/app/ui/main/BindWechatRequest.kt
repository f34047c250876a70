package com.example.danmaku.app.ui.main

import com.example.danmaku.app.data.Repository.UserInfoRepository
import com.example.danmaku.app.data.model.Result

internal suspend fun bindWechatRequest(
    repository: UserInfoRepository,
    token: String,
    appId: String,
    code: String
): Result<Unit> {
    // Unlike the QQ request, all arguments are non-null and passed straight through.
    return repository.bindWechat(token, appId, code)
}
