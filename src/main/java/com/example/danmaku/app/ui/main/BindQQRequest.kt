package com.example.danmaku.app.ui.main

import com.example.danmaku.app.data.Repository.UserInfoRepository
import com.example.danmaku.app.data.model.Result

internal suspend fun bindQQRequest(
    repository: UserInfoRepository,
    token: String,
    openId: String?,
    accessToken: String?
): Result<Unit> {
    // Both openId and accessToken must be non-null here, or !! throws NullPointerException.
    return repository.bindQQ(token, openId!!, accessToken!!)
}
