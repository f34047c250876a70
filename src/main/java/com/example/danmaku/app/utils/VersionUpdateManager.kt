/*
 * Checks a remote service for a newer build of the app and, when one is found, leads the user
 * through a chain of dialogs that downloads and installs the APK. checkUpdate fetches version info
 * off the main thread, needUpdate compares it with hard-coded current values, and showUpdateDialog
 * hands off to downloadApp. downloadApp either parks the request in the pending fields while the
 * user grants the install-unknown-apps permission, or calls downloadApkWithDownloadManager. That
 * method enqueues a DownloadManager job and starts both a 500 ms progress poll and a completion
 * broadcast receiver; either one may call installApk, which uses lastInstallDownloadId so the
 * installer starts once per download. The host activity is expected to call checkPendingDownload
 * on return from settings to resume or abandon a parked download. The onDismiss callback and the
 * force-update flag are passed down the whole chain, and under force update many failure paths
 * withhold the callback.
 */
package com.example.danmaku.app.utils

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.example.danmaku.R
import com.example.danmaku.app.data.api.VersionUpdateApiImpl

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

/**
 * 版本更新检查管理器
 */
object VersionUpdateManager {

    private const val TAG = "VersionUpdateManager"

    /**
     * Built on first use and shared with versionUpdateApi. The 30 s connect, read and write
     * timeouts limit how long the IO step in checkUpdate can hang on a slow server.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * 内部版本更新API实现
     */
    private val versionUpdateApi: VersionUpdateApiImpl by lazy {
        // Created the first time checkUpdate runs, wrapping the shared okHttpClient.
        VersionUpdateApiImpl(okHttpClient)
    }

    /**
     * 检查版本更新
     *
     * @param context 上下文
     * @param showNoUpdateDialog 是否显示"已是最新版本"对话框（默认false）
     * @param onUpdateAvailable 检测到新版本时的回调
     * @param onUpdateDismissed 用户取消更新或更新失败时的回调
     * @param onNoUpdate 没有新版本或检查失败时的回调
     */
    fun checkUpdate(
        context: Context,
        showNoUpdateDialog: Boolean = false,
        onUpdateAvailable: (() -> Unit)? = null,
        onUpdateDismissed: (() -> Unit)? = null,
        onNoUpdate: (() -> Unit)? = null
    ) {
        // A fresh scope with no parent job, so nothing cancels this coroutine when the calling
        // activity closes. For that reason the dialog helpers re-check isFinishing/isDestroyed
        // before showing anything.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                Log.d(TAG, "开始检查版本更新...")

                // 获取最新版本信息
                val latestVersion = withContext(Dispatchers.IO) {
                    // The blocking network call runs on IO and the result comes back on Main,
                    // where dialogs may be shown. Any exception thrown here goes to the catch
                    // below.
                    versionUpdateApi.getLatestVersion()
                }

                Log.d(TAG, "获取到最新版本信息: versionCode=${latestVersion.versionCode}, versionName=${latestVersion.versionName}")
                // These values are hard-coded, and the same literals appear in needUpdate,
                // showUpdateDialog, buildUpdateMessage and getCurrentVersionInfo, so all of them
                // must change together.
                Log.d(TAG, "当前应用版本: versionCode=5, versionName=3.8.5")

                // 比较版本号（逻辑：只要任一不同，就发现新版本）
                if (needUpdate(latestVersion)) {
                    // onUpdateAvailable runs before the dialog. If showUpdateDialog then bails out
                    // because the context is not a live Activity, onUpdateDismissed follows
                    // immediately.
                    Log.d(TAG, "检测到新版本，显示更新提示")
                    // 回调：检测到新版本
                    onUpdateAvailable?.invoke()
                    // 显示更新对话框
                    showUpdateDialog(context, latestVersion, onUpdateDismissed)
                } else {
                    // onNoUpdate fires whether or not the "up to date" dialog is requested.
                    Log.d(TAG, "当前已是最新版本")
                    // 回调通知外部没有新版本（即使不显示"已是最新版本"对话框）
                    onNoUpdate?.invoke()

                    // 仅在需要时显示"已是最新版本"对话框
                    if (showNoUpdateDialog) {
                        showNoUpdateDialog(context)
                    }
                }
            } catch (e: Exception) {
                // Network errors, parse errors and exceptions thrown by the callbacks or the
                // dialog code inside the try all end here and are reported as onNoUpdate. The
                // caller cannot tell a failed check from "no update", and onNoUpdate can even
                // follow an onUpdateAvailable that threw.
                Log.e(TAG, "检查版本更新失败", e)
                // 静默失败，不影响用户使用
                // 回调：检查失败
                onNoUpdate?.invoke()
            }
        }
    }

    /**
     * 判断是否需要更新
     * 逻辑：两种版本号有一个不同的，就可以判断有更新
     * - versionCode 不同
     * - versionName 不同
     */
    private fun needUpdate(latestVersion: com.example.danmaku.app.data.model.VersionInfo): Boolean {
        // 当前应用版本
        val currentCode = 5
        val currentName = "3.8.5"

        // 将服务器返回的字符串版本号转换为整数
        val latestCode = try {
            // versionCode arrives as a String. A non-numeric value such as "5a" throws, is logged,
            // and makes the whole check return false, even when versionName differs.
            latestVersion.versionCode.toInt()
        } catch (e: Exception) {
            Log.e(TAG, "解析版本号失败: ${latestVersion.versionCode}", e)
            return false
        }

        // 比较版本号和版本名
        val codeChanged = latestCode != currentCode
        // Plain inequality, not an ordering. For example, a server code of 4 against the current 5
        // gives codeChanged true. A server code of 5 with name "3.9.0" gives codeChanged false and
        // nameChanged true, and the result is still true.
        val nameChanged = latestVersion.versionName != currentName

        Log.d(TAG, "版本比较 - versionCode: $currentCode -> $latestCode, 变化: $codeChanged")
        Log.d(TAG, "版本比较 - versionName: $currentName -> ${latestVersion.versionName}, 变化: $nameChanged")

        // 只要任一不同，就可以判断有更新
        return codeChanged || nameChanged
    }

    /**
     * 显示"已是最新版本"对话框
     */
    private fun showNoUpdateDialog(context: Context) {
        // A dialog needs an Activity window. With any other context this returns silently, and no
        // callback is involved.
        if (context !is Activity) {
            return
        }

        // Showing a dialog on a finishing or destroyed activity can fail, so the dialog is
        // skipped.
        if (context.isFinishing || context.isDestroyed) {
            return
        }

        // Inflated with no parent, so the root view's layout params are dropped. The width comes
        // from setLayout after show() instead.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_no_update, null)
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btnConfirm)

        // Cancelable, so back or an outside tap closes it as well as btnConfirm.
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        btnConfirm.setOnClickListener {
            dialog.dismiss()
        }

        // Window attributes are applied after show(), overriding the default dialog size. On a
        // 1080 px wide screen the width becomes 1080 × 0.85 = 918 px.
        dialog.show()

        // 设置对话框窗口属性
        dialog.window?.apply {
            // 移除默认背景
            setBackgroundDrawableResource(android.R.color.transparent)
            // 设置Dim效果（背景阴影）
            setDimAmount(0.6f)
            // 设置对话框大小
            setLayout(
                (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
                android.view.WindowManager.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * 显示更新对话框
     */
    private fun showUpdateDialog(
        context: Context,
        versionInfo: com.example.danmaku.app.data.model.VersionInfo,
        onDismiss: (() -> Unit)? = null  // 对话框关闭回调
    ) {
        // Unlike showNoUpdateDialog, this path invokes onDismiss when it cannot show anything, so
        // the caller still gets an outcome.
        if (context !is Activity) {
            Log.e(TAG, "Context不是Activity，无法显示对话框")
            onDismiss?.invoke()  // Context无效也要触发回调
            return
        }

        if (context.isFinishing || context.isDestroyed) {
            Log.e(TAG, "Activity已销毁，无法显示对话框")
            onDismiss?.invoke()  // Activity已销毁也要触发回调
            return
        }

        // 加载自定义布局
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_version_update, null)
        
        // 获取视图引用
        val tvCurrentVersion = dialogView.findViewById<TextView>(R.id.tvCurrentVersion)
        val tvNewVersion = dialogView.findViewById<TextView>(R.id.tvNewVersion)
        val tvForceUpdateBadge = dialogView.findViewById<TextView>(R.id.tvForceUpdateBadge)
        val tvUpdateLog = dialogView.findViewById<TextView>(R.id.tvUpdateLog)
        val btnLater = dialogView.findViewById<TextView>(R.id.btnLater)
        val btnUpdate = dialogView.findViewById<TextView>(R.id.btnUpdate)
        
        // 设置版本信息
        tvCurrentVersion.text = "3.8.5"
        // The new version name is shown as given. Below, the changelog falls back to fixed text
        // when updateIntro is null or empty.
        tvNewVersion.text = versionInfo.versionName
        
        // 设置更新日志
        tvUpdateLog.text = versionInfo.updateIntro?.takeIf { it.isNotEmpty() } 
            ?: "本次更新包含性能优化和问题修复"
        
        // 强制更新和普通更新不同处理
        if (versionInfo.isForceUpdate) {
            // For a force update, "later" is hidden and the dialog is not cancelable, so btnUpdate
            // is the only way out.
            tvForceUpdateBadge.visibility = View.VISIBLE
            btnLater.visibility = View.GONE
        } else {
            tvForceUpdateBadge.visibility = View.GONE
            btnLater.visibility = View.VISIBLE
        }
        
        // 创建并显示对话框
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        
        // 设置按钮点击事件
        btnUpdate.setOnClickListener {
            // onDismiss is not invoked here. It travels on through downloadApp and fires only on
            // later cancel or failure paths. setUpdating(true) marks SplashActivity as busy with
            // an update before the download starts.
            dialog.dismiss()
            // 标记为下载开始，Splash页面不关闭
            (context as? com.example.danmaku.app.ui.splash.SplashActivity)?.setUpdating(true)
            downloadApp(context, versionInfo.downloadUrl, onDismiss, versionInfo.isForceUpdate)
        }
        
        btnLater.setOnClickListener {
            // Only reachable for a normal update, since btnLater is hidden otherwise. Closing ends
            // the flow through onDismiss.
            dialog.dismiss()
            // 普通更新，关闭后不标记为下载中
            onDismiss?.invoke()
        }
        
        dialog.show()
        
        // 设置对话框窗口属性
        dialog.window?.apply {
            // 移除默认背景
            setBackgroundDrawableResource(android.R.color.transparent)
            // 设置Dim效果（背景阴影）
            setDimAmount(0.6f)
            // 设置对话框大小
            setLayout(
                (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
                android.view.WindowManager.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * 构建更新对话框消息
     */
    private fun buildUpdateMessage(versionInfo: com.example.danmaku.app.data.model.VersionInfo): String {
        val sb = StringBuilder()

        // 版本信息
        sb.append("当前版本: 3.8.5\n")
        sb.append("最新版本: ${versionInfo.versionName}\n")

        // 更新内容
        if (!versionInfo.updateIntro.isNullOrEmpty()) {
            sb.append("\n更新内容:\n${versionInfo.updateIntro}")
        }

        // 强制更新提示
        if (versionInfo.isForceUpdate) {
            sb.append("\n\n⚠️ 此版本为强制更新")
        }

        return sb.toString()
    }

    // 等待安装权限时挂起的下载任务
    private var pendingDownloadUrl: String? = null
    /**
     * Together with pendingDownloadUrl and pendingOnDismiss, this holds a download parked while
     * the user is in the unknown-apps settings screen. The values are set in downloadApp and
     * cleared by the permission dialog's cancel button or by checkPendingDownload. They live in
     * this singleton, so they outlast the activity's pause.
     */
    private var isPendingForceUpdate: Boolean = false
    private var pendingOnDismiss: (() -> Unit)? = null

    /**
     * 下载并安装应用
     */
    private fun downloadApp(
        context: Context,
        downloadUrl: String,
        onDismiss: (() -> Unit)? = null,
        isForceUpdate: Boolean = false
    ) {
        Log.d(TAG, "========== downloadApp() 被调用 ==========")
        Log.d(TAG, "downloadUrl: $downloadUrl")
        Log.d(TAG, "isForceUpdate: $isForceUpdate")
        // The Exception is only created to log the current call path. It is never thrown.
        Log.d(TAG, "调用堆栈: ", Exception("调用堆栈跟踪"))
        
        // 仅在 Activity 上下文中执行安装流程
        if (context !is Activity) {
            Log.e(TAG, "Context不是Activity，无法下载")
            // 非强制更新时，触发回调
            if (!isForceUpdate) {
                onDismiss?.invoke()
            }
            return
        }
        
        try {
            Log.d(TAG, "准备下载应用: $downloadUrl")
            
            // 检查是否有安装未知来源应用的权限
            val packageManager = context.packageManager
            // canRequestPackageInstalls reflects the per-app "install unknown apps" setting.
            // Without it, the request is stored in the pending fields before the permission dialog
            // opens.
            if (!packageManager.canRequestPackageInstalls()) {
                Log.w(TAG, "没有安装未知来源应用的权限")
                
                // 保存挂起的任务
                pendingDownloadUrl = downloadUrl
                isPendingForceUpdate = isForceUpdate
                pendingOnDismiss = onDismiss
                
                // 显示权限提示对话框
                showInstallPermissionDialog(context, downloadUrl, onDismiss, isForceUpdate)
                // Returns without any callback. The outcome is decided later by the permission
                // dialog's cancel button or by checkPendingDownload.
                return
            }

            Log.d(TAG, "✅ 权限检查通过，开始下载")
            // 使用 DownloadManager 下载
            downloadApkWithDownloadManager(context, downloadUrl, onDismiss, isForceUpdate)
        } catch (e: Exception) {
            // Also catches the exception that downloadApkWithDownloadManager rethrows, so a
            // failure to enqueue the download ends in the error dialog here. If the activity is
            // already finishing, neither a dialog nor onDismiss follows.
            Log.e(TAG, "下载应用失败", e)
            
            // 强制更新不允许取消和跳过，显示错误后可以重试
            (context as? com.example.danmaku.app.ui.splash.SplashActivity)?.setUpdating(false)
            if (!context.isFinishing && !context.isDestroyed) {
                showInstallErrorDialog(
                    context,
                    "无法下载更新包，请检查网络连接或手动访问官网下载\n\n错误信息: ${e.message}",
                    onDismiss,
                    isForceUpdate
                )
            }
            // 如果 Activity 已结束，不调用回调
        }
    }

    /**
     * 显示安装权限请求对话框
     */
    private fun showInstallPermissionDialog(
        context: Activity,
        downloadUrl: String,
        onDismiss: (() -> Unit)? = null,
        isForceUpdate: Boolean = false
    ) {
        // Same guard as the other dialogs, except that a force update gets no callback.
        if (context.isFinishing || context.isDestroyed) {
            // 非强制更新时，触发回调
            if (!isForceUpdate) {
                onDismiss?.invoke()
            }
            return
        }
        
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_install_permission, null)
        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancel)
        val btnGoSettings = dialogView.findViewById<TextView>(R.id.btnGoSettings)
        
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(false)  // 不能点击外部取消
            .create()

        // 强制更新时，不显示「暂不」按钮
        if (isForceUpdate) {
            // With cancel hidden and the dialog not cancelable, a force update can only proceed to
            // settings.
            btnCancel.visibility = View.GONE
        }

        // 点击「去设置」
        btnGoSettings.setOnClickListener {
            try {
                Log.d(TAG, "用户点击【去设置】，关闭对话框并打开设置页")
                // The pending fields stay set across this jump, so checkPendingDownload can pick
                // the download up when the activity resumes. The package: URI opens this app's own
                // toggle.
                dialog.dismiss()  // 先关闭对话框

                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                )
                context.startActivity(intent)
            } catch (e: Exception) {
                // If the settings screen cannot be opened, a normal update ends through onDismiss.
                // A force update does nothing further here.
                Log.e(TAG, "打开设置页面失败", e)
                // 关闭对话框，非强制更新时触发回调
                if (!isForceUpdate) {
                    dialog.dismiss()
                    onDismiss?.invoke()
                }
            }
        }

        // 点击「暂不」
        btnCancel.setOnClickListener {
            // Clearing the pending fields makes a later checkPendingDownload return at once.
            dialog.dismiss()
            (context as? com.example.danmaku.app.ui.splash.SplashActivity)?.setUpdating(false)

            // 清除挂起的任务
            pendingDownloadUrl = null
            isPendingForceUpdate = false
            pendingOnDismiss = null

            // 触发回调
            onDismiss?.invoke()
        }

        dialog.show()

        // 设置对话框窗口属性
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setDimAmount(0.6f)
            setLayout(
                (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
                android.view.WindowManager.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * 使用 DownloadManager 下载 APK
     */
    private fun downloadApkWithDownloadManager(
        context: Activity,
        downloadUrl: String,
        onDismiss: (() -> Unit)? = null,
        isForceUpdate: Boolean = false
    ) {
        Log.d(TAG, "========== downloadApkWithDownloadManager() 被调用 ==========")
        Log.d(TAG, "downloadUrl: $downloadUrl")
        Log.d(TAG, "isForceUpdate: $isForceUpdate")
        Log.d(TAG, "调用堆栈: ", Exception("调用堆栈跟踪"))
        
        try {
            // 标记为正在等待下载和安装
            (context as? com.example.danmaku.app.ui.splash.SplashActivity)?.setUpdating(true)

            // 获取 DownloadManager
            val downloadManager =
                context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            
            // 获取下载目录
            val downloadDir = android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS
            )
            // This path is only inspected for logging, and nothing removes an earlier file.
            // installApk reads the finished file back by download ID, not by this path.
            val apkFile = File(downloadDir, "app_update.apk")
            
            // 检查文件是否已存在
            if (apkFile.exists()) {
                Log.d(TAG, "⚠️ 检测到APK文件已存在: ${apkFile.absolutePath}")
                Log.d(TAG, "文件大小: ${apkFile.length()} bytes")
                Log.d(TAG, "最后修改时间: ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(apkFile.lastModified())}")
            } else {
                Log.d(TAG, "✅ APK文件不存在，将开始全新下载")
            }
            
            // 创建下载请求
            val request = DownloadManager.Request(Uri.parse(downloadUrl)).apply {
                // The notification stays visible after completion. The package-archive MIME type
                // is attached to the download, and both mobile and Wi-Fi networks are allowed.
                setTitle("正在下载更新")
                setDescription("正在下载新版本安装包...")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(
                    android.os.Environment.DIRECTORY_DOWNLOADS,
                    "app_update.apk"
                )
                // 设置 MIME 类型
                setMimeType("application/vnd.android.package-archive")
                // 允许通过移动数据和WiFi下载
                setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI
                )
            }

            // 开始下载
            val downloadId = downloadManager.enqueue(request)
            // downloadId identifies this job to both the progress poll and the broadcast receiver.
            // It is also the key installApk uses to start the installer only once.
            Log.d(TAG, "开始下载，下载ID: $downloadId")

            // 显示下载进度对话框（不允许取消和关闭）
            showDownloadProgressDialog(context, downloadManager, downloadId, onDismiss, isForceUpdate)

            // 注册广播接收器来监听下载完成
            registerDownloadCompleteReceiver(context, downloadId, onDismiss, isForceUpdate)
        } catch (e: Exception) {
            Log.e(TAG, "启动下载失败", e)
            // Rethrown so downloadApp's catch shows the error. When this is called from
            // checkPendingDownload, nothing catches it before the caller of checkPendingDownload.
            throw e
        }
    }

    /**
     * 显示下载进度对话框
     */
    private fun showDownloadProgressDialog(
        context: Activity,
        downloadManager: DownloadManager,
        downloadId: Long,
        onDismiss: (() -> Unit)? = null,
        isForceUpdate: Boolean = false
    ) {
        // Same guard as the other dialogs. If it returns, neither the poll nor the receiver is
        // started, because control goes back to downloadApkWithDownloadManager. That method still
        // registers the receiver afterwards.
        if (context.isFinishing || context.isDestroyed) {
            // 非强制更新时，触发回调
            if (!isForceUpdate) {
                onDismiss?.invoke()
            }
            return
        }

        // 创建自定义的无法关闭的进度对话框
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_download_progress, null)
        val progressBar = dialogView.findViewById<android.widget.ProgressBar>(R.id.progressBar)
        val tvProgress = dialogView.findViewById<TextView>(R.id.tvProgress)

        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(false) // 不允许按返回键关闭
            .create()

        // 显示对话框
        dialog.show()

        // 设置对话框窗口属性
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setDimAmount(0.6f)
            setLayout(
                (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
                android.view.WindowManager.LayoutParams.WRAP_CONTENT
            )
        }

        // 在主线程轮询进度
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        // Runs on the main looper, so it can touch progressBar and tvProgress directly. Each run
        // re-posts itself until the download succeeds, fails or the dialog goes away.
        val progressRunnable = object : Runnable {
            override fun run() {
                var cursor: android.database.Cursor? = null
                try {
                    // 查询下载状态
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    cursor = downloadManager.query(query)
                    
                    // An empty cursor, for example when the download was removed, updates nothing
                    // and falls through to the re-post check.
                    if (cursor != null && cursor.moveToFirst()) {
                        val totalBytesIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        val downloadedBytesIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        
                        val totalBytes = cursor.getLong(totalBytesIndex)
                        val downloadedBytes = cursor.getLong(downloadedBytesIndex)
                        
                        // The total size is unknown (not positive) early on, and this guard avoids
                        // dividing by it. For example, 3,500,000 of 7,000,000 bytes gives
                        // 350,000,000 / 7,000,000 = 50%. Multiplying first keeps integer precision
                        // in Long arithmetic.
                        if (totalBytes > 0) {
                            val progress = (downloadedBytes * 100 / totalBytes).toInt()
                            progressBar.progress = progress
                            tvProgress.text = "${progress}%"
                            Log.d(TAG, "下载进度: ${progress}% (${downloadedBytes} / ${totalBytes})")
                        }
                        
                        // 获取下载状态
                        val statusIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                        val status = cursor.getInt(statusIndex)
                        cursor.close()

                        // 检查是否下载完成
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            Log.d(TAG, "========== 检测到下载成功 ==========")
                            Log.d(TAG, "下载ID: $downloadId")
                            Log.d(TAG, "总大小: $totalBytes bytes")
                            Log.d(TAG, "已下载: $downloadedBytes bytes")
                            
                            // 关闭进度对话框
                            Log.d(TAG, "关闭下载对话框...")
                            dialog.dismiss()
                            
                            // 安装 APK
                            Log.d(TAG, "对话框已关闭，准备安装APK...")
                            installApk(context, downloadId, onDismiss, isForceUpdate)
                            
                            Log.d(TAG, "installApk() 调用完成")
                            return
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            // 下载失败
                            Log.e(TAG, "========== 检测到下载失败 ==========")
                            Log.e(TAG, "状态码: $status")
                            dialog.dismiss()
                            // The poll stops on failure and the error dialog takes over, carrying
                            // onDismiss and the force flag.
                            showInstallErrorDialog(context, "下载失败，请检查网络连接", onDismiss, isForceUpdate)
                            return
                        }
                    }

                    // 每500ms更新一次进度
                    if (dialog.isShowing && !context.isFinishing && !context.isDestroyed) {
                        handler.postDelayed(this, 500)
                    }
                } catch (e: Exception) {
                    // Any query error closes the dialog and ends polling, with no callback.
                    Log.e(TAG, "更新下载进度失败", e)
                    dialog.dismiss()
                } finally {
                    cursor?.close()
                }
            }
        }

        // 开始进度查询
        handler.post(progressRunnable)
    }

    /**
     * 注册下载完成广播接收器
     */
    private fun registerDownloadCompleteReceiver(
        context: Activity,
        downloadId: Long,
        onDismiss: (() -> Unit)? = null,
        isForceUpdate: Boolean = false
    ) {
        Log.d(TAG, "注册下载完成广播接收器，下载ID: $downloadId")
        
        val receiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                Log.d(TAG, "收到下载完成广播")
                
                // A missing extra yields -1L and a null intent yields null. Only an ID equal to
                // downloadId passes. Other downloads' broadcasts are ignored, and the receiver
                // stays registered.
                val receivedDownloadId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                Log.d(TAG, "广播中的下载ID: $receivedDownloadId, 期望的下载ID: $downloadId")
                
                if (receivedDownloadId == downloadId) {
                    Log.d(TAG, "下载ID匹配，准备安装")
                    
                    try {
                        // 取消注册接收器
                        ctx?.unregisterReceiver(this)
                        Log.d(TAG, "已取消注册广播接收器")

                        // 安装 APK
                        installApk(ctx as Activity, downloadId, onDismiss, isForceUpdate)
                    } catch (e: Exception) {
                        Log.e(TAG, "处理下载完成时发生异常", e)
                        // Covers the unregister call and installApk; the error dialog is shown
                        // only when ctx really is an Activity.
                        if (ctx is Activity) {
                            showInstallErrorDialog(ctx, "处理下载完成失败: ${e.message}", onDismiss, isForceUpdate)
                        }
                    }
                } else {
                    Log.d(TAG, "下载ID不匹配，忽略此广播")
                }
            }
        }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Android 13+需要指定导出标志
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From TIRAMISU on, the overload that takes an export flag is used so that the system
            // download service's broadcast can reach this receiver.
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        Log.d(TAG, "广播接收器注册完成")
    }

    // 已发起安装的下载ID，同一下载只启动一次安装
    private var lastInstallDownloadId: Long = -1L

    /**
     * 安装 APK
     */
    private fun installApk(
        context: Activity,
        downloadId: Long,
        onDismiss: (() -> Unit)? = null,
        isForceUpdate: Boolean = false
    ) {
        // The poll and the receiver can both reach installApk for one download, and the first call
        // claims the ID. The ID is recorded before the checks below, so even when this attempt
        // fails, later calls for the same ID do nothing.
        if (lastInstallDownloadId == downloadId) return
        lastInstallDownloadId = downloadId
        Log.d(TAG, "========== 开始安装APK ==========")
        Log.d(TAG, "下载ID: $downloadId")
        Log.d(TAG, "Context: ${context.javaClass.simpleName}")
        Log.d(TAG, "isForceUpdate: $isForceUpdate")

        try {
            // 获取 DownloadManager 实例
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            // 从 DownloadManager 获取文件 URI
            val uri = downloadManager.getUriForDownloadedFile(downloadId)

            // getUriForDownloadedFile gives null when the download did not succeed or its entry is
            // gone.
            if (uri == null) {
                Log.e(TAG, "❌ 获取下载文件URI失败，下载ID: $downloadId")
                // 通知UI清除安装中状态
                (context as? com.example.danmaku.app.ui.splash.SplashActivity)?.setInstallingApk(false)
                // 强制更新不允许取消和跳过，显示错误后可以重试
                showInstallErrorDialog(context, "无法获取下载文件", onDismiss, isForceUpdate)
                return
            }

            Log.d(TAG, "✅ 成功获取下载文件URI: $uri")

            // 创建安装Intent
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // The content URI comes from DownloadManager. The read grant lets the installer
                // open it, and NEW_TASK starts the installer in its own task.
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)  // 授予读取权限
            }

            // 验证Intent是否可处理
            val resolveInfoList = context.packageManager.queryIntentActivities(intent, 0)
            Log.d(TAG, "可处理安装的应用数量: ${resolveInfoList.size}")

            // An empty match list means no installer activity can handle the URI, so the flow ends
            // in the error dialog.
            if (resolveInfoList.isEmpty()) {
                Log.e(TAG, "❌ 没有应用可以处理APK安装")
                // 通知UI清除安装中状态
                (context as? com.example.danmaku.app.ui.splash.SplashActivity)?.setInstallingApk(false)
                // 强制更新不允许取消和跳过，显示错误后可以重试
                showInstallErrorDialog(context, "您的设备不支持直接安装APK", onDismiss, isForceUpdate)
                return
            }

            // 记录可用的安装应用
            resolveInfoList.forEach { resolveInfo ->
                Log.d(TAG, "可用安装器: ${resolveInfo.activityInfo.packageName}")
            }

            // 启动安装Activity
            Log.d(TAG, "🚀 准备启动安装Activity...")
            // 通知UI标记为正在安装
            (context as? com.example.danmaku.app.ui.splash.SplashActivity)?.setInstallingApk(true)
            // Marked before startActivity, so SplashActivity can tell on return that the installer
            // was launched. If startActivity throws, the catch resets the flag to false.
            context.startActivity(intent)
            Log.d(TAG, "✅ startActivity() 调用成功")
            Log.d(TAG, "✅ 已标记 isInstallingApk = true，等待用户操作...")

        } catch (e: Exception) {
            Log.e(TAG, "❌ 安装APK时发生异常", e)
            e.printStackTrace()
            // 通知UI清除安装中状态
            (context as? com.example.danmaku.app.ui.splash.SplashActivity)?.setInstallingApk(false)
            // 强制更新不允许取消和跳过，显示错误后可以重试
            showInstallErrorDialog(
                context,
                "安装失败: ${e.message}",
                onDismiss,
                isForceUpdate
            )
        }
    }

    /**
     * 从 URI 获取 APK 文件
     */
    private fun getApkFileFromUri(context: Context, uri: Uri): File? {
        return try {
            // 从 Downloads 目录查找文件
            val downloadDir = android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS
            )
            val apkFile = File(downloadDir, "app_update.apk")
            
            if (apkFile.exists()) {
                Log.d(TAG, "找到APK文件: ${apkFile.absolutePath}, 大小: ${apkFile.length()} 字节")
                apkFile
            } else {
                Log.e(TAG, "APK文件不存在: ${apkFile.absolutePath}")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取APK文件失败", e)
            null
        }
    }

    /**
     * 显示安装错误信息
     */
    private fun showInstallErrorDialog(
        context: Activity,
        message: String,
        onDismiss: (() -> Unit)? = null,
        isForceUpdate: Boolean = false
    ) {
        // A force update gets no callback when the activity is gone.
        if (context.isFinishing || context.isDestroyed) {
            // 非强制更新时，触发回调
            if (!isForceUpdate) {
                onDismiss?.invoke()
            }
            return
        }
        
        // 清除 Activity 的更新中标记
        (context as? com.example.danmaku.app.ui.splash.SplashActivity)
            ?.setUpdating(false)
        
        // The updating flag has just been cleared above, before the dialog is shown.
        val dialogView = android.view.LayoutInflater.from(context).inflate(R.layout.dialog_error, null)
        val tvErrorTitle = dialogView.findViewById<TextView>(R.id.tvErrorTitle)
        val tvErrorMessage = dialogView.findViewById<TextView>(R.id.tvErrorMessage)
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btnConfirm)
        
        // The title is always this fixed text, whether the failure came from the download or the
        // install. Only the message varies.
        tvErrorTitle.text = "安装失败"
        tvErrorMessage.text = message
        
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        
        // Under force update, confirming just closes the dialog, and this chain invokes no
        // callback.
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            // 错误对话框关闭后，非强制更新时触发回调
            if (!isForceUpdate) {
                onDismiss?.invoke()
            }
        }
        
        dialog.show()
        
        // 设置对话框窗口属性
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setDimAmount(0.6f)
            setLayout(
                (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
                android.view.WindowManager.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * 检查是否有待处理的下载任务
     */
    fun checkPendingDownload(context: Context) {
        // Resume point after the settings screen. It returns at once when nothing is parked or the
        // context is not an Activity.
        if (pendingDownloadUrl == null) return

        if (context !is Activity) return

        // The values are copied and the pending fields cleared before downloading, so a repeated
        // call, such as a second resume, cannot enqueue the same download twice.
        if (context.packageManager.canRequestPackageInstalls()) {
            Log.d(TAG, "✅ 权限已授予，从待处理任务中继续下载")

            val url = pendingDownloadUrl
            val forceUpdate = isPendingForceUpdate
            val callback = pendingOnDismiss

            // 清除待处理任务，避免重复执行
            pendingDownloadUrl = null
            isPendingForceUpdate = false
            pendingOnDismiss = null

            // 继续下载流程
            if (url != null) {
                Log.d(TAG, "调用 downloadApkWithDownloadManager: url=$url, forceUpdate=$forceUpdate")
                downloadApkWithDownloadManager(context, url, callback, forceUpdate)
            }
        } else {
            Log.d(TAG, "用户未授予权限")

            // 清除待处理任务
            if (!isPendingForceUpdate) {
                (context as? com.example.danmaku.app.ui.splash.SplashActivity)?.setUpdating(false)
                val callback = pendingOnDismiss
                pendingDownloadUrl = null
                isPendingForceUpdate = false
                pendingOnDismiss = null
                callback?.invoke()
            }
            // 如果是强制更新，保留挂起任务
        }
    }

    /**
     * 获取当前应用版本信息
     */
    fun getCurrentVersionInfo(): String {
        // Hard-coded as "name (code)". It must match the values used in needUpdate and
        // showUpdateDialog.
        return "版本: 3.8.5 (5)"
    }
}
