/*
 * Holds one user's profile as a flat Kotlin data class whose properties mirror the keys of a JSON
 * object. With Gson, each property annotated with SerializedName reads the snake_case key it
 * names, and the other properties use their own names as keys. The properties up to integral have
 * no default and must be passed to the constructor, while the later ones carry defaults. Data
 * class equality, hashing and copy cover every property.
 */
package com.example.danmaku.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Nullable types mark values that may be absent: uuid, registrationTime, cota, isSetPwd,
 * cotaExpireTime and gender. tanmuEnv holds a list of string-to-string maps and is empty by
 * default.
 */
data class UserInfoApi(
    val uuid: String?,
    val username: String,
    @SerializedName("checkin_number") val checkinNumber: Int,
    @SerializedName("checkin_last_month") val checkinLastMonth: Int,
    @SerializedName("checkin_month") val checkinMonth: Int,
    @SerializedName("checkin_today") val checkinToday: Boolean,
    val nickname: String,
    @SerializedName("registration_time") val registrationTime: String?,
    val birthday: String,
    val volume: Int,
    @SerializedName("mouse_sensitivity") val mouseSensitivity: Int,
    val icon: String,
    @SerializedName("cumulative_duration") val cumulativeDuration: Long,
    val introduce: String,
    val integral: Int,

    // 选填字段
    @SerializedName("cota") val cota: String? = null,
    @SerializedName("is_setpwd") val isSetPwd: Int? = 0,
    @SerializedName("is_verified") val isVerified: Boolean = false,
    val lang: String = "zh",
    @SerializedName("talk_frequency") val talkFrequency: Int = 0,
    @SerializedName("cv_interval") val cvInterval: Int = 0,
    @SerializedName("body_amplitude") val bodyAmplitude: Int = 0,
    @SerializedName("eye_amplitude") val eyeAmplitude: Int = 0,
    val contellation: String = "",
    val animal: String = "",
    val prefix: String = "",
    @SerializedName("phone_number") val phoneNumber: String = "",
    @SerializedName("invitation_code") val invitationCode: String = "",
    val inviter: String = "",
    @SerializedName("she_invitation_code") val sheInvitationCode: String = "",
    @SerializedName("zyb_first_ship") val zybFirstShip: Int = 0,
    @SerializedName("tanmu_env") val tanmuEnv: List<Map<String, String>> = emptyList(),
    @SerializedName("cota_expire_time") val cotaExpireTime: String? = null,
    @SerializedName("wechat_bound") val wechatBound: Boolean = false,
    @SerializedName("is_bind_wx") val isBindWx: Int = 0,
    @SerializedName("qq_bound") val qqBound: Boolean = false,
    @SerializedName("is_bind_qq") val isBindQq: Int = 0,
    @SerializedName("gender") val gender: String? = null
)
