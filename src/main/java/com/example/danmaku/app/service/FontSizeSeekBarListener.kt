/*
 * Turns the font size seek bar's progress into a sp text size, labels it and stores it in the
 * shared DanmakuStyleManager style config.
 */
package com.example.danmaku.app.service

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView
import com.example.danmaku.app.utils.DanmakuStyleManager

class FontSizeSeekBarListener(
    private val tvFontSizeValue: TextView,
    private val service: DanmakuService
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress 0 to 100 maps linearly to 10sp to 24sp, for example 50 gives 17sp.
        val fontSize = 10f + (progress / 100f) * 14f
        // %.0f rounds the label to whole sp, while the stored size keeps its fraction.
        tvFontSizeValue.text = String.format("%.0fsp", fontSize)
        Log.d(service.TAG, "🔤 字体大小改变: ${fontSize}sp, fromUser=$fromUser, progress=$progress")

        // 一次性更新样式配置
        var newStyle = DanmakuStyleManager.getCurrentStyleConfig().copy(
            fontSize = fontSize
        )
        // The config is replaced on every change, including changes with fromUser false.
        DanmakuStyleManager.updateStyleConfig(newStyle)

        Log.d(service.TAG, "📝 字体大小更新: ${fontSize}sp（自动行数调整已禁用）")
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
