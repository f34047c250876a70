/*
 * Describes one AI character: its identity, personality, introduction, sex and image, plus enabled
 * and default flags.
 */
package com.example.danmaku.app.data.model

/**
 * Only isEnabled is a var, so it can be toggled on an existing instance, while every other field
 * stays fixed.
 */
data class AiCharacterInfo(
    val id: String,
    val name: String,
    val personality: String,
    val description: String, // 介绍
    var isEnabled: Boolean = true, // 是否启用
    val isDefault: Boolean = false, // 是否为默认角色
    val sex: String? = null, // 性别
    val imageUrl: String? = null // AI角色图片URL
)
