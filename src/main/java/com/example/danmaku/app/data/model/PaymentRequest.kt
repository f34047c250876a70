/*
 * Holds a postscript string and an integer pack_id; neither field has a default.
 */
package com.example.danmaku.app.data.model

data class PaymentRequest(
    val postscript: String,
    val pack_id: Int
)
