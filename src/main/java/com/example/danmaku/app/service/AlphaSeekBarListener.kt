/*
 * Turns the alpha seek bar's progress into a danmaku opacity, shows it as a percentage and stores
 * it in the shared DanmakuStyleManager style config.
 */
package com.example.danmaku.app.service

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView
import com.example.danmaku.app.utils.DanmakuStyleManager

class AlphaSeekBarListener(
    private val tvAlphaValue: TextView,
    private val service: DanmakuService
) : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress is scaled linearly from 0.2 to 1.0, so 0 gives 0.2, 50 gives 0.6 and 100 gives 1.0,
     * and opacity never reaches zero.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // 统一使用 0.2f ~ 1.0f 作为透明度范围
        val alpha = 0.2f + (progress / 100f) * 0.8f
        tvAlphaValue.text = String.format("%d%%", (alpha * 100).toInt())

        // 一次性更新样式配置
        var newStyle = DanmakuStyleManager.getCurrentStyleConfig().copy(
            alpha = alpha
        )
        // copy() keeps every other style field, so only alpha changes.
        DanmakuStyleManager.updateStyleConfig(newStyle)

        Log.d(service.TAG, "弹幕透明度已更新: ${(alpha * 100).toInt()}%")
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
