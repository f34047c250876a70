package com.example.danmaku.app.data.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 本地缓存的用户信息（一行一个用户，按 uuid 区分）
 */
@Entity(tableName = "user_info")
data class UserInfo(
    @PrimaryKey val uuid: String,
    val username: String,
    @ColumnInfo(name = "checkin_number") val checkinNumber: Int,
    @ColumnInfo(name = "checkin_last_month") val checkinLastMonth: Int,
    @ColumnInfo(name = "checkin_month") val checkinMonth: Int,
    @ColumnInfo(name = "checkin_today") val checkinToday: Boolean,
    val nickname: String,
    @ColumnInfo(name = "registration_time") val registrationTime: String?,
    val birthday: String,
    val volume: Int,
    @ColumnInfo(name = "mouse_sensitivity") val mouseSensitivity: Int,
    val icon: String,
    @ColumnInfo(name = "cumulative_duration") val cumulativeDuration: Long,
    val introduce: String,
    val integral: Int,
    val cota: Int = 0,
    @ColumnInfo(name = "is_setpwd") val isSetPwd: Int = 0,
    @ColumnInfo(name = "ghost_avatar_id") val ghostAvatarId: Int = 0
)
