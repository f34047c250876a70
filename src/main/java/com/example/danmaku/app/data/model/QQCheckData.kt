/*
 * Wraps the single need_phone flag carried inside a QQCheckResponse.
 */
package com.example.danmaku.app.data.model

data class QQCheckData(val need_phone: Boolean)
