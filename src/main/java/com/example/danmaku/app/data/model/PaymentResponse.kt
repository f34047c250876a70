package com.example.danmaku.app.data.model

// --- API Responses ---

data class PaymentResponse(
    val code: Int,
    val message: String,
    val data: String?
)
