/*
 * Describes one app release, mapping its snake_case JSON keys to camelCase properties through Gson
 * annotations.
 */
package com.example.danmaku.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * When built from Kotlin code, only versionCode, versionName and downloadUrl must be given, and
 * all other fields have defaults.
 */
data class VersionInfo(
    val id: Int? = null,
    @SerializedName("version_code")
    val versionCode: String, // 版本号
    @SerializedName("version_name")
    val versionName: String, // 版本名称（如“1.2.0”）
    @SerializedName("download_url")
    val downloadUrl: String, // 应用下载地址
    @SerializedName("update_intro")
    val updateIntro: String = "", // 更新介绍
    @SerializedName("is_force_update")
    val isForceUpdate: Boolean = false, // 是否强制更新
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("updated_at")
    val updatedAt: String? = null
)
