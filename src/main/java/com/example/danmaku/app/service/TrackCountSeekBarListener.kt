/*
 * Turns the track count seek bar's progress into a number of danmaku rows and stores it in the
 * shared style config. It then applies the count live, either to the HarmonyOS compact container
 * or to the regular danmaku view, depending on the device.
 */
package com.example.danmaku.app.service

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView
import com.example.danmaku.app.utils.DanmakuStyleManager

class TrackCountSeekBarListener(
    private val tvTrackCountValue: TextView,
    private val service: DanmakuService
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress is offset by 2, so progress 0 gives 2 rows and progress 6 gives 8 rows; there
        // are always at least two rows.
        val count = progress + 2
        tvTrackCountValue.text = "${count}行"

        // 一次性更新样式配置
        var newStyle = DanmakuStyleManager.getCurrentStyleConfig().copy(
            trackCount = count
        )
        DanmakuStyleManager.updateStyleConfig(newStyle)

        // 直接更新轨道数量
        if (service.isHarmonyOS) {
            // 鸿蒙设备：更新鸿蒙弹幕容器
            service.harmonyCompactManager?.danmakuContainer?.updateTrackCount(count)
            Log.d(service.TAG, "鸿蒙弹幕行数已更新: ${count}行")
        } else if (service.isDanmakuViewAdded) {
            // danmakuView 尚未初始化时跳过
            val danmakuView = try {
                service.danmakuView
            } catch (e: UninitializedPropertyAccessException) {
                null
            }
            if (danmakuView != null) {
                danmakuView.updateTrackCount(count)
                Log.d(service.TAG, "弹幕行数已更新: ${count}行")
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
