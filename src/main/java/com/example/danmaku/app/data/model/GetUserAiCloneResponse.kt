/*
 * Carries a status code plus optional AiCloneData and message, both defaulting to null.
 */
package com.example.danmaku.app.data.model

data class GetUserAiCloneResponse(
    val code: Int,
    val data: AiCloneData? = null,
    val message: String? = null
)
