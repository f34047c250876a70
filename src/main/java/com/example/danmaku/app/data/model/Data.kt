/*
 * Holds a phone and token, with nullable user or tourist identity fields.
 */
package com.example.danmaku.app.data.model

data class Data(
    val phone: String,
    val token: String,
    val touristName: String?,
    val userId: Int?,
    val userName: String?
)
