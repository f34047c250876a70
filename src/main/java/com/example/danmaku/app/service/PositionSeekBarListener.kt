/*
 * Labels the position seek bar in five bands. Only on user drags does it move the overlay window
 * vertically, tell the service the new progress and persist that progress to SharedPreferences.
 */
package com.example.danmaku.app.service

import android.content.Context
import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

class PositionSeekBarListener(
    private val tvPositionValue: TextView,
    private val service: DanmakuService
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Each band spans 20 progress steps, for example 45 falls in the third band.
        val positionText = when {
            progress < 20 -> "顶部"
            progress < 40 -> "中上"
            progress < 60 -> "居中"
            progress < 80 -> "中下"
            else -> "底部"
        }
        tvPositionValue.text = positionText

        // Programmatic setProgress calls (fromUser false) only update the label. Both windowParams
        // and rootView must exist before the window is moved.
        if (fromUser && service.windowParams != null && service.rootView != null) {
            // 确保坐标在屏幕内
            val maxY = (service.resources.displayMetrics.heightPixels - service.windowParams!!.height).coerceAtLeast(0)
            service.windowParams!!.y = (maxY * progress / 100f).toInt()
            service.updateDanmakuPosition(progress)
            
            // 保存弹幕位置到SharedPreferences
            val sharedPreferences = service.getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
            // The raw progress, not the pixel y, is saved under danmaku_position. apply() writes
            // asynchronously.
            sharedPreferences.edit().putInt("danmaku_position", progress).apply()
            Log.d(service.TAG, "弹幕位置已保存到SharedPreferences: $progress")
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
