package com.example.danmaku.app.service

import android.util.Log
import android.widget.ImageView
import com.example.danmaku.R

/**
 * 恢复发送按钮为 sendnew 图标
 * 
 * @param sendButtonIcon 发送按钮图标 ImageView
 */
internal fun DanmakuService.restoreSendNewIcon(sendButtonIcon: ImageView?) {
    Log.d(TAG, "切换回sendnew图标")
    // With a null icon nothing changes, though the log still prints.
    sendButtonIcon?.setImageResource(R.drawable.sendnew)
}
