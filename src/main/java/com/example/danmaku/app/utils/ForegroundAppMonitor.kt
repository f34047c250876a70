/*
 * Polls the system usage statistics on the main thread to find which app is in the foreground, and
 * reports to a single callback whenever that app's mapped game value changes. startMonitoring
 * starts a runnable that reschedules itself, and each run calls checkForegroundApp.
 * checkForegroundApp accepts a new package only after seeing it on three checks in a row, then
 * hands it to confirmAppSwitch. confirmAppSwitch resolves the package through the mapping table,
 * stripping store suffixes as a fallback, and updates the shared current app and game fields. It
 * then switches polling to a faster interval until the foreground has matched the confirmed app on
 * ten checks, so setOnGameChangedCallback must run before monitoring starts to catch the first
 * change.
 */
package com.example.danmaku.app.utils

import android.app.ActivityManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.danmaku.app.service.DanmakuService

class ForegroundAppMonitor(private val context: Context) {
    companion object {
        private const val TAG = "ForegroundAppMonitor"
        private const val CHECK_INTERVAL = 1000L
        /**
         * With the 1000 ms interval a new package is confirmed on its third sighting in a row,
         * about two seconds after it is first seen; at the 500 ms fast interval this takes about
         * one second.
         */
        private const val STABILITY_THRESHOLD = 3 // 确认应用切换所需的连续检测次数

        /**
         * Keys are matched in full and case-sensitively, so each regional or store variant needs
         * its own entry; because several packages share one game value and the callback fires only
         * when that value changes, moving between two packages of one game is not reported.
         */
        private val GAME_PACKAGE_MAPPING = mapOf(
            "com.miHoYo.Yuanshen" to DanmakuService.GameName.yuanshen,
            "com.miHoYo.Yuansheng" to DanmakuService.GameName.yuanshen,
            "com.miHoYo.GenshinImpact" to DanmakuService.GameName.yuanshen,

            "com.miHoYo.hkrpg.android" to DanmakuService.GameName.starrail,
            "com.miHoYo.hkrpg" to DanmakuService.GameName.starrail,
            "com.HoYoverse.hkrpgoversea" to DanmakuService.GameName.starrail,
            "com.miHoYo.zzz.android" to DanmakuService.GameName.zzz,
            "com.miHoYo.zzz" to DanmakuService.GameName.zzz,
            "com.HoYoverse.nap.android" to DanmakuService.GameName.zzz,
            "com.papegames.lysk.cn" to DanmakuService.GameName.lysk,
            "com.papergames.nikkigp" to DanmakuService.GameName.lysk,
            "com.papergames.nikkiglobal" to DanmakuService.GameName.lysk,
            "com.infoldgames.nikkigp" to DanmakuService.GameName.lysk,
            "com.infoldgames.loveanddeepdream" to DanmakuService.GameName.lysk,
            "com.papergames.nnikki" to DanmakuService.GameName.lysk,
            "com.papergames.nikki" to DanmakuService.GameName.lysk,
            "com.infoldgames.nikki" to DanmakuService.GameName.lysk,

            "com.elex.paper.idols.google" to DanmakuService.GameName.evol,
            "com.papergames.evol" to DanmakuService.GameName.evol,
            "com.bluepoch.reverse1999.cn" to DanmakuService.GameName.reverse1999,
            "com.bluepoch.reverse1999" to DanmakuService.GameName.reverse1999,
            "com.bluepoch.reverse1999global" to DanmakuService.GameName.reverse1999,

            // 飞书
            "com.ss.android.lark" to DanmakuService.GameName.feishu,
            "com.ss.android.lark.enterprise" to DanmakuService.GameName.feishu,
            "com.ss.android.lark.work" to DanmakuService.GameName.feishu,
            "com.ss.android.lark.office" to DanmakuService.GameName.feishu,

            "com.bytedance.lark" to DanmakuService.GameName.feishu,
            "com.bytedance.lark.enterprise" to DanmakuService.GameName.feishu,
            "com.bytedance.lark.work" to DanmakuService.GameName.feishu,
            "com.bytedance.lark.office" to DanmakuService.GameName.feishu,
        )
    }

    /**
     * Bound to the main looper, so every scheduled check and every callback invocation it triggers
     * runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var isMonitoring = false
    /**
     * Starts as none, so the first confirmed app that maps to a game triggers the callback, while
     * a first app that maps to none triggers nothing.
     */
    private var currentGameName: DanmakuService.GameName = DanmakuService.GameName.none
    private var onGameChangedCallback: ((DanmakuService.GameName, String) -> Unit)? = null

    /**
     * Null until the first switch is confirmed, so even the first app seen after starting must
     * pass the stability count.
     */
    private var currentForegroundApp: String? = null
    /**
     * Holds a package that differs from the confirmed one and is still being counted; cleared when
     * the confirmed app is seen again or when the switch is confirmed.
     */
    private var pendingAppSwitch: String? = null // 待确认的应用切换
    private var pendingAppSwitchCount = 0
    private var lastStableApp: String? = null
    /**
     * Counts checks where the live app equals the confirmed one since the last confirmation; at 10
     * polling drops back to the normal interval.
     */
    private var consecutiveStableChecks = 0
    private var lastDetectionTime = 0L
    /**
     * Starts false, so polling begins at 1000 ms; only confirmAppSwitch turns it on.
     */
    private var isInFastDetectionMode = false // 快速检测模式

    /**
     * Posts the next run only while isMonitoring is true, so once stopMonitoring clears the flag a
     * run already in progress schedules nothing further and the chain ends.
     */
    private val monitorRunnable = object : Runnable {
        override fun run() {
            if (isMonitoring) {
                checkForegroundApp()

                // 动态调整检测间隔
                val nextInterval = if (isInFastDetectionMode) {
                    500L // 快速模式下每500ms检测一次
                } else {
                    CHECK_INTERVAL // 正常模式每秒检测一次
                }

                handler.postDelayed(this, nextInterval)
            }
        }
    }

    /**
     * The isMonitoring guard stops repeated calls from queuing a second copy of the runnable,
     * which would double the polling rate; the first check runs on the next main-loop pass rather
     * than after a delay.
     */
    fun startMonitoring() {
        if (!isMonitoring) {
            Log.d(TAG, "开始监听前台应用")
            isMonitoring = true
            handler.post(monitorRunnable)
        }
    }

    /**
     * Removes any queued run but keeps the confirmed app, game and pending counters, so a later
     * start compares against that old state and only reports a game that differs from it.
     */
    fun stopMonitoring() {
        if (isMonitoring) {
            Log.d(TAG, "停止监听前台应用")
            isMonitoring = false
            handler.removeCallbacks(monitorRunnable)
        }
    }

    fun setOnGameChangedCallback(callback: (DanmakuService.GameName, String) -> Unit) {
        this.onGameChangedCallback = callback
    }

    /**
     * Exceptions are logged and swallowed here so a failing check still returns normally and the
     * runnable goes on to post its next run.
     */
    private fun checkForegroundApp() {
        try {
            val currentTime = System.currentTimeMillis()
            val foregroundApp = getCurrentForegroundApp()

            // A null reading (no service, no stats, or only filtered packages) leaves all switch
            // and counter state untouched.
            if (foregroundApp == null) {
                lastDetectionTime = currentTime
                return
            }

            // 检测是否有应用切换
            if (pendingAppSwitch != null && pendingAppSwitch == foregroundApp) {
                // 确认是同一个应用，累计稳定性计数
                pendingAppSwitchCount++
                Log.d(TAG, "待切换应用稳定性检查: $foregroundApp (${pendingAppSwitchCount}/${STABILITY_THRESHOLD})")

                // Example: with A confirmed, the first sighting of B sets pending B with count 1
                // in the branch below, the next two raise it to 2 and 3, and the third confirms B;
                // if A shows up in between, pending is cleared and B starts again from 1.
                if (pendingAppSwitchCount >= STABILITY_THRESHOLD) {
                    // 确认应用切换
                    confirmAppSwitch(foregroundApp)
                    return
                }
            } else if (foregroundApp != currentForegroundApp) {
                // 检测到新的应用切换
                if (pendingAppSwitch != foregroundApp) {
                    // A different new package replaces any earlier pending one and restarts at 1,
                    // so flicking between two new apps never reaches the threshold.
                    pendingAppSwitch = foregroundApp
                    pendingAppSwitchCount = 1
                    Log.d(TAG, "检测到新应用，开始稳定性检查: $foregroundApp")
                } else {
                    pendingAppSwitchCount++
                }
            } else {
                // 当前应用保持稳定，重置待切换状态
                if (pendingAppSwitch != null) {
                    Log.d(TAG, "应用状态稳定，重置待切换状态")
                    pendingAppSwitch = null
                    pendingAppSwitchCount = 0
                }
                // Incremented only when the live app equals the confirmed one and reset only on
                // confirmation, so ten such checks in total end fast mode even if pending switches
                // came and went in between.
                consecutiveStableChecks++

                // 如果连续稳定检查达到10次，降低检测频率
                if (consecutiveStableChecks >= 10) {
                    isInFastDetectionMode = false
                }
            }

            lastDetectionTime = currentTime

        } catch (e: Exception) {
            Log.e(TAG, "检查前台应用时出错", e)
        }
    }
    /**
     * Clears the pending state first, so the next check compares against the newly confirmed app
     * rather than the old one.
     */
    private fun confirmAppSwitch(newApp: String) {
        val appName = getAppName(newApp)
        Log.d(TAG, "✅ 应用切换已确认: $currentForegroundApp -> $newApp ($appName)")

        // 重置待切换状态
        pendingAppSwitch = null
        pendingAppSwitchCount = 0

        // 更新当前应用
        currentForegroundApp = newApp
        lastStableApp = newApp

        // 检查游戏状态是否变化
        val gameName = getGameNameFromPackage(newApp)
        val oldGameName = currentGameName

        // Fires for game to other game, game to none, or none to game; moving between two unmapped
        // apps updates currentForegroundApp without invoking the callback.
        if (gameName != oldGameName) {
            Log.d(TAG, "🔄 游戏状态变化: $oldGameName -> $gameName")
            if (gameName != DanmakuService.GameName.none) {
                Log.d(TAG, "✅ 检测到支持的游戏: $gameName ($appName)")
            } else {
                Log.d(TAG, "❌ 非支持游戏: $appName")
            }
            currentGameName = gameName
            onGameChangedCallback?.invoke(gameName, newApp)
        }

        // 切换完成后进入快速检测模式
        isInFastDetectionMode = true
        // Together with fast mode, zeroing the counter means the next ten matching checks run
        // every 500 ms before polling returns to 1000 ms.
        consecutiveStableChecks = 0
    }

    private fun getCurrentForegroundApp(): String? {
        return getCurrentForegroundAppUsingUsageStats()
    }

    // 使用UsageStatsManager
    private fun getCurrentForegroundAppUsingUsageStats(): String? {
        // Queries daily buckets over the last ten seconds and takes the package with the latest
        // lastTimeUsed as the foreground app; returns null when the service is missing, the result
        // is empty, every entry is filtered out, or the query throws.
        return try {
            val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
                ?: return null

            val currentTime = System.currentTimeMillis()
            val startTime = currentTime - 10000 // 从10秒前开始查询

            // 查询最近的应用使用统计
            val usageStats = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                startTime,
                currentTime
            )

            if (usageStats.isNullOrEmpty()) return null

            var mostRecentApp: UsageStats? = null

            // Skips packages starting with the system UI or launcher prefixes and any package
            // containing "launcher" or "home" anywhere in its name.
            for (stats in usageStats) {
                // 过滤掉一些系统应用和启动器
                if (stats.packageName.startsWith("com.android.systemui") ||
                    stats.packageName.startsWith("com.android.launcher") ||
                    stats.packageName.contains("launcher") ||
                    stats.packageName.contains("home")) {
                    continue
                }

                // Strict greater-than keeps the earlier entry when two share the same
                // lastTimeUsed.
                if (mostRecentApp == null || stats.lastTimeUsed > mostRecentApp.lastTimeUsed) {
                    mostRecentApp = stats
                }
            }

            mostRecentApp?.packageName
        } catch (e: Exception) {
            Log.e(TAG, "使用 UsageStatsManager 获取前台应用失败", e)
            null
        }
    }

    // 使用ActivityManager
    private fun getCurrentForegroundAppUsingActivityManager(): String? {
        // Reads the top activity's package from the first running task, returning null for an
        // empty task list, a missing service or any exception.
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return null

            val tasks = activityManager.getRunningTasks(1)
            if (tasks.isNotEmpty()) {
                tasks[0].topActivity?.packageName
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "使用 ActivityManager 获取前台应用失败", e)
            null
        }
    }

    /**
     * Tries an exact lookup first and store-suffix stripping second; null or unmatched packages
     * give none, which isSupportedGame reads as unsupported.
     */
    private fun getGameNameFromPackage(packageName: String?): DanmakuService.GameName {
        if (packageName == null) return DanmakuService.GameName.none

        val exactMatch = GAME_PACKAGE_MAPPING[packageName]
        if (exactMatch != null) {
            Log.d(TAG, "✅ 包名 '$packageName' 精确匹配到游戏: $exactMatch")
            return exactMatch
        }

        val ignoredSuffixResult = findGameByIgnoringStoreSuffix(packageName)
        if (ignoredSuffixResult != null) {
            Log.d(TAG, "✅ 包名 '$packageName' 通过忽略商店后缀匹配到游戏: $ignoredSuffixResult")
            return ignoredSuffixResult
        }

        Log.d(TAG, "❌ 包名 '$packageName' 不在支持列表中")
        Log.d(TAG, "支持的包名列表: ${GAME_PACKAGE_MAPPING.keys}")
        return DanmakuService.GameName.none
    }

    // 去掉游戏商店后缀后再匹配包名
    private fun findGameByIgnoringStoreSuffix(packageName: String): DanmakuService.GameName? {
        // 商店后缀列表
        val storeSuffixes = listOf(
            ".nearme.gamecenter",
            ".vivo.gamecenter",
            ".xiaomi.gamecenter",
            ".huawei.gamecenter",
            ".oppo.gamecenter",
            ".oneplus.gamecenter",
            ".realme.gamecenter",
            ".iqoo.gamecenter",
            ".meizu.gamecenter",
            ".samsung.gamecenter",
            ".lenovo.gamecenter",
            ".zte.gamecenter",
            ".tcl.gamecenter",
            ".honor.gamecenter"
        )

        // Suffixes are tried in list order and the first whose stripped base is a mapping key
        // wins; for example "com.miHoYo.Yuanshen.xiaomi.gamecenter" strips to
        // "com.miHoYo.Yuanshen" and resolves to yuanshen. Only one suffix is removed, and the base
        // must then match exactly.
        for (suffix in storeSuffixes) {
            if (packageName.endsWith(suffix)) {
                val basePackageName = packageName.removeSuffix(suffix)
                val gameName = GAME_PACKAGE_MAPPING[basePackageName]

                if (gameName != null) {
                    Log.d(TAG, "🔍 检测到游戏商店版本: '$packageName' -> 原始包名: '$basePackageName' -> 游戏: $gameName")
                    return gameName
                }
            }
        }

        return null
    }
    /**
     * Counts a non-empty usage list for the last minute as granted; an empty list, a missing
     * service or an exception all give false.
     */
    fun hasUsageStatsPermission(): Boolean {
        return try {
            val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
                ?: return false

            val currentTime = System.currentTimeMillis()
            val usageStats = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                currentTime - 60000,
                currentTime
            )

            // 如果返回的列表不为空，说明有权限
            usageStats.isNotEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "检查UsageStats权限时出错", e)
            false
        }
    }
    /**
     * Falls back to the package name when the package is not installed or the label lookup throws,
     * so log lines and status text always get a value.
     */
    private fun getAppName(packageName: String): String {
        return try {
            val packageManager = context.packageManager
            val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
            packageManager.getApplicationLabel(applicationInfo).toString()
        } catch (e: Exception) {
            packageName // 如果获取失败，返回包名
        }
    }

    // 公共方法
    fun getCurrentGameName(): DanmakuService.GameName = currentGameName

    fun getCurrentForegroundAppPackage(): String? = currentForegroundApp

    fun isSupportedGame(packageName: String?): Boolean {
        return getGameNameFromPackage(packageName) != DanmakuService.GameName.none
    }

    /**
     * Runs one check at once on the caller's thread; it counts toward the stability threshold
     * exactly like a scheduled check, so repeated calls can confirm a switch sooner.
     */
    fun manualCheck() {
        Log.d(TAG, "🔍 手动触发应用检测")
        checkForegroundApp()
    }

    fun getCurrentStatus(): String {
        // Reads the live foreground package, not the confirmed one, so during a pending switch the
        // package shown can differ from currentGameName; a null reading is passed to getAppName as
        // "unknown", which comes back as that text if the lookup fails.
        val foregroundApp = getCurrentForegroundApp()
        val appName = getAppName(foregroundApp ?: "unknown")
        val isSupported = isSupportedGame(foregroundApp)

        return """
            当前前台应用: $appName
            包名: $foregroundApp
            是否支持: ${if (isSupported) "✅" else "❌"}
            当前游戏: $currentGameName
            监听状态: ${if (isMonitoring) "运行中" else "已停止"}
            稳定性状态: ${pendingAppSwitch?.let { "🔄 待确认切换: $it (${pendingAppSwitchCount}/${STABILITY_THRESHOLD})" } ?: "✅ 状态稳定"}
            最后稳定应用: ${lastStableApp ?: "无"}
        """.trimIndent() + if (!isSupported && foregroundApp != null) "\n\n🔧 调试信息:\n如果这是游戏应用，可以添加到支持列表:\n\"$foregroundApp\" to DanmakuService.GameName.游戏名" else ""
    }

    // 获取支持的包名列表
    fun getSupportedPackages(): Map<String, DanmakuService.GameName> {
        // Returns the same map used for matching, exposed through the read-only Map type.
        return GAME_PACKAGE_MAPPING
    }
}
