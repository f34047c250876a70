/*
 * Wraps a version reply with its code, message and a nullable VersionInfo.
 */
package com.example.danmaku.app.data.model

data class VersionInfoResponse(
    val code: Int,
    val message: String,
    val data: VersionInfo? // 可能为空
)
