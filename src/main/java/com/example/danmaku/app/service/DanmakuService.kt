package com.example.danmaku.app.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * 悬浮弹幕服务（issue 4 正在编写完整实现，稍后替换本文件）
 */
class DanmakuService : Service() {

    /**
     * 支持的游戏。toString() 作为 game_name 上传，并用于选择 R.raw 下的 anchor_/danmaku_ 数据
     */
    enum class GameName {
        none, yuanshen, starrail, zzz, lysk, evol, reverse1999, feishu, sjzw, debug
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
