/*
 * Holds an operation's outcome: Success with non-null data, or Error with an exception, typed
 * Result<Nothing> so it fits any Result<T>.
 */
package com.example.danmaku.app.data.model

/**
 * 一个简单的密封类，用于表示操作的成功或失败
 */
sealed class Result<out T : Any> {
    data class Success<out T : Any>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()

    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error -> "Error[exception=$exception]"
        }
    }
}
