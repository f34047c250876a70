package com.example.danmaku.app.data.Repository

import android.util.Log

import com.example.danmaku.app.data.model.CheckinMonthRequest
import com.example.danmaku.app.data.model.CheckinMonthResponse
import com.example.danmaku.app.data.model.Result

import java.io.IOException

/**
 * 获取签到记录
 */
suspend fun UserInfoRepository.getCheckinsMonth(year: Int, month: Int, token: String): Result<CheckinMonthResponse> =
    try {
        val request = CheckinMonthRequest(year, month)
        val response = authApi.getCheckinsMonth(token, request)
        Result.Success(response)
    } catch (e: Exception) {
        Log.e("UserInfoRepository", "获取签到记录失败", e)
        Result.Error(IOException("获取签到记录失败", e))
    }
