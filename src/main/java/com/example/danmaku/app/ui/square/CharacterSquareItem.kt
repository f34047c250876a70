package com.example.danmaku.app.ui.square

/**
 * 角色广场数据模型
 */
data class CharacterSquareItem(
    val id: String,
    val name: String,
    val description: String,
    val tag: String = "", // 可选标签
    val imageUrl: String? = null, // 角色图片URL
    val sex: String? = null, // 性别
    var isFavorite: Boolean = false,
    var isAdded: Boolean = false, // 是否已添加
    val isDefault: Boolean = false // 是否是默认角色
)
