/*
 * Lazily builds one UserInfoRepository backed by an AuthApiImpl over a new OkHttp client and the
 * private "user_prefs" preferences, then caches it so later calls reuse it and ignore their
 * context.
 */
package com.example.danmaku.app.data.Repository

import android.content.Context

import com.example.danmaku.app.data.api.AuthApiImpl
import com.example.danmaku.network.OkHttpClientProvider

object UserInfoRepositorySingleton {
    var userInfoRepository: UserInfoRepository? = null

    fun getInstance(context: Context): UserInfoRepository {
        if (userInfoRepository == null) {
            val okHttpClient = OkHttpClientProvider.createClient()
            val authApi = AuthApiImpl(okHttpClient)
            val sharedPreferences = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
            // The application context is stored rather than the caller's context, so the cached
            // repository does not keep an Activity alive.
            userInfoRepository = UserInfoRepository(authApi, context.applicationContext, sharedPreferences)
        }
        return userInfoRepository!!
    }
}
