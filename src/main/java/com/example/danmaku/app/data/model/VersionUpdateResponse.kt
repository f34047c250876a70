/*
 * Holds a response code, a message and an untyped data payload that may be null.
 */
package com.example.danmaku.app.data.model

data class VersionUpdateResponse(
    val code: Int,
    val message: String,
    val data: Any? = null
)
