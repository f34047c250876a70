/*
 * Stores the user's cota on DanmakuDataManager, treating null as zero.
 */
package com.example.danmaku.app.ui.danmaku

import android.util.Log

internal fun DanmakuDataManager.applyUserCota(cota: Int?) {
    userCota = cota ?: 0
    Log.d(TAG, "用户cota: $userCota")
}
