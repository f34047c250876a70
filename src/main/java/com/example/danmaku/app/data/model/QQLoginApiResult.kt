package com.example.danmaku.app.data.model

/**
 * A sealed class to represent the different outcomes of a QQ login API call at the data layer.
 */
sealed class QQLoginApiResult {
    data class Success(val user: LoggedInUser) : QQLoginApiResult()
    /**
     * Holds a token instead of a user while the phone is still unbound.
     */
    data class NeedBindPhone(val token: String) : QQLoginApiResult()
}
