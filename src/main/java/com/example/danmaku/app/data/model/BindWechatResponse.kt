/*
 * Holds an integer code with a nullable message and no data field.
 */
package com.example.danmaku.app.data.model

data class BindWechatResponse(
    val code: Int,
    val message: String?
)
