/*
 * Models a QQ login's three outcomes: a logged-in user, a token that still needs phone binding, or
 * an I/O failure.
 */
package com.example.danmaku.app.data.model

import java.io.IOException

sealed class QQLoginResult {
    data class Success(val user: LoggedInUser) : QQLoginResult()
    data class NeedBindPhone(val token: String) : QQLoginResult()
    data class Error(val exception: IOException) : QQLoginResult()
}
