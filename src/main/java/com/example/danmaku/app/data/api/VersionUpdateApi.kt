/*
 * Declares two suspending calls: one fetches the latest version info, the other submits an update
 * request and returns the response.
 */
package com.example.danmaku.app.data.api

import com.example.danmaku.app.data.model.VersionInfo
import com.example.danmaku.app.data.model.VersionUpdateRequest
import com.example.danmaku.app.data.model.VersionUpdateResponse

/**
 * 版本更新接口
 */
interface VersionUpdateApi {
    suspend fun getLatestVersion(): VersionInfo

    suspend fun updateVersion(request: VersionUpdateRequest): VersionUpdateResponse
}
