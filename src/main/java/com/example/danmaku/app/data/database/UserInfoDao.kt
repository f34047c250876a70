/*
 * Room queries that read, replace, delete and patch the user_info row keyed by uuid. getUserInfo
 * returns null when no row exists.
 */
package com.example.danmaku.app.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserInfoDao {
    @Query("SELECT * FROM user_info WHERE uuid = :uuid")
    suspend fun getUserInfo(uuid: String): UserInfo?

    // 重新登录时覆盖同一 uuid 的旧记录
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUserInfo(userInfo: UserInfo)

    @Query("DELETE FROM user_info WHERE uuid = :uuid")
    suspend fun deleteUserInfo(uuid: String)

    /**
     * Changes only the is_setpwd column. A uuid with no row updates nothing.
     */
    @Query("UPDATE user_info SET is_setpwd = :isSetPwd WHERE uuid = :uuid")
    suspend fun updateIsSetPwd(uuid: String, isSetPwd: Int)
}
