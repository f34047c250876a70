package com.example.danmaku.app.data.model

// --- Response Models ---

data class QQLoginResponse(val code: Int, val message: String, val data: QQLoginData?)
