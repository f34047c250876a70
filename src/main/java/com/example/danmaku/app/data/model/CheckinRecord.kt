/*
 * Holds one date string with a flag telling whether it was checked.
 */
package com.example.danmaku.app.data.model

data class CheckinRecord(
    val date: String,
    val is_checked: Boolean
)
