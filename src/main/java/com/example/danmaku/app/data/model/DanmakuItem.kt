package com.example.danmaku.app.data.model

/**
 * 弹幕数据模型
 */
data class DanmakuItem(
    val game_name: String,
    val anchor: String,
    val create_time: String,
    val id: Long,
    var like_count: Int,
    val message: String,
    val username: String,
    val avatarUrl: String = "",
    var x: Float = 0f,
    var y: Float = 0f,
    var speed: Float = 1f,
    val textSize: Float = 12f,
    var color: Int = 0xFFFFFFFF.toInt(),
    var trackIndex: Int = -1,
    var isPaused: Boolean = false,
    var alpha: Int = 200,
    var isBold: Boolean = true,
    var fontFamily: String = "default"
)
