/*
 * Turns the speed seek bar's progress into a speed multiplier, labels it and stores it in the
 * shared style config. When the danmaku view is on screen, it also pushes the speed to that view
 * right away.
 */
package com.example.danmaku.app.service

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView
import com.example.danmaku.app.utils.DanmakuStyleManager

class SpeedSeekBarListener(
    private val tvSpeedValue: TextView,
    private val service: DanmakuService
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress 0 to 100 maps linearly to 0.5x to 2.0x, for example 50 gives 1.25x.
        val speed = 0.5f + (progress / 100f) * 1.5f
        // The label shows one decimal place, while the stored speed keeps full precision.
        tvSpeedValue.text = String.format("%.1fx", speed)

        // 一次性更新样式配置
        var newStyle = DanmakuStyleManager.getCurrentStyleConfig().copy(
            speed = speed
        )
        DanmakuStyleManager.updateStyleConfig(newStyle)

        // 直接更新弹幕速度
        if (service.isDanmakuViewAdded) {
            // danmakuView 尚未初始化时跳过
            val danmakuView = try {
                service.danmakuView
            } catch (e: UninitializedPropertyAccessException) {
                null
            }
            danmakuView?.updateDanmakuSpeed(speed)
        }

        Log.d(service.TAG, "弹幕速度已更新: ${speed}x")
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
