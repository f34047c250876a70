/*
 * Pairs a code and non-null message with a list of CheckinRecord entries.
 */
package com.example.danmaku.app.data.model

data class CheckinMonthResponse(
    val code: Int,
    val message: String,
    val data: List<CheckinRecord>
)
