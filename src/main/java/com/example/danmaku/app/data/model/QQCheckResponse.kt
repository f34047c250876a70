/*
 * Holds a code, plus a message and QQCheckData that may each be null.
 */
package com.example.danmaku.app.data.model

data class QQCheckResponse(val code: Int, val message: String?, val data: QQCheckData?)
