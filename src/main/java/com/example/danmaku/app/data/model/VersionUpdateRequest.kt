/*
 * Holds the fields of a version update request, which Gson writes under the snake_case keys given
 * by SerializedName.
 */
package com.example.danmaku.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only versionCode, versionName and downloadUrl must be passed in; isForceUpdate is an Int flag
 * that defaults to 0.
 */
data class VersionUpdateRequest(
    @SerializedName("from_type")
    val fromType: Int = 1,
    
    @SerializedName("version_code")
    val versionCode: String,
    
    @SerializedName("version_name")
    val versionName: String,
    
    @SerializedName("download_url")
    val downloadUrl: String,
    
    @SerializedName("update_intro")
    val updateIntro: String = "",
    
    @SerializedName("is_force_update")
    val isForceUpdate: Int = 0
)
