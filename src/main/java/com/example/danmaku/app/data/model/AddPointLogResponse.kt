/*
 * Holds the integer code and message text returned after adding a point log.
 */
package com.example.danmaku.app.data.model

data class AddPointLogResponse(
    val code: Int,
    val message: String
)
