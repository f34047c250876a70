/*
 * Pairs an integer code and nullable message with optional data, null by default.
 */
package com.example.danmaku.app.data.model

data class BindQQResponse(
    val code: Int,
    val message: String?,
    val data: BindQQData? = null
)
