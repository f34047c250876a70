package com.example.danmaku.app.ui.login

/**
 * Class exposing authenticated user details to the UI.
 */
data class LoggedInUserView(
    val displayName: String,
    val userId: String,
)
