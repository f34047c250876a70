/*
 * Runs one UserInfo row through the DAO of AppDatabase.getDatabase: it inserts the row, reads it
 * back, sets is_setpwd, then deletes it. Each step is checked by reading the row again.
 */
package com.example.danmaku.app.data.database

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The local user table: a row goes in, comes back, gets is_setpwd set, and is deleted, through AppDatabase. */
@RunWith(RobolectricTestRunner::class)
class UserDatabaseTest {

    @Test
    fun userInfoRoundTrip() = runBlocking {
        val dao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).userInfoDao()
        // The row is compared with assertEquals, so every field must come back exactly as
        // inserted.
        val user = UserInfo(
            "u-1", "13800000000", 3, 2, 1, true, "小明", "2024-01-01", "", 50, 5,
            "https://img.example/a.png", 120L, "hi", 10, cota = 7
        )

        dao.insertUserInfo(user)
        assertEquals(user, dao.getUserInfo("u-1"))

        dao.updateIsSetPwd("u-1", 1)
        // The copy expects only isSetPwd to change, with all other fields left as they were.
        assertEquals(user.copy(isSetPwd = 1), dao.getUserInfo("u-1"))

        dao.deleteUserInfo("u-1")
        // After deletion, getUserInfo returns null instead of throwing.
        assertNull(dao.getUserInfo("u-1"))
    }
}
