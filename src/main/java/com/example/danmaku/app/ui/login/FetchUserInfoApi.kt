package com.example.danmaku.app.ui.login

import com.example.danmaku.app.data.Repository.UserInfoRepository
import com.example.danmaku.app.data.model.UserInfoApi

/**
 * Returns whatever the repository returns for this token, including null.
 */
suspend fun fetchUserInfoApi(repo: UserInfoRepository, token: String): UserInfoApi? {
    return repo.fetchUserInfoApi(token) // 调用 Repository 的方法
}
