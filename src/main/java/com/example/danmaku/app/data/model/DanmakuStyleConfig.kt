/*
 * Holds immutable danmaku style settings with defaults; its alpha is a Float here, unlike the Int
 * alpha on DanmakuItem.
 */
package com.example.danmaku.app.data.model

/**
 * 弹幕样式配置
 */
data class DanmakuStyleConfig(
    val fontSize: Float = 12f,
    val textColor: Int = 0xFFFFFFFF.toInt(),
    val textColors: List<Int> = emptyList(),
    val speed: Float = 1f,
    val alpha: Float = 0.8f,
    val isBold: Boolean = true,
    val fontFamily: String = "sans-serif",
    val trackCount: Int = 4,
    val maxActiveDanmaku: Int = 20,
    val sendInterval: Long = 500
) {
    companion object {
        /**
         * Builds a new config with every field at its default value.
         */
        fun default() = DanmakuStyleConfig()
    }
}
