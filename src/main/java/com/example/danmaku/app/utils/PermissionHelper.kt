/*
 * Checks and requests the runtime permissions for speech recognition and the usage-access setting.
 * Speech permissions go through the runtime permission dialog under REQUEST_AUDIO_PERMISSION, and
 * checkPermissionResult reads the result that comes back under that code. Usage access has no
 * dialog, so requestUsageStatsPermission opens the system settings page and
 * hasUsageStatsPermission has to be called again afterwards.
 */
package com.example.danmaku.app.utils

import android.app.Activity
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionHelper {
    
    private const val TAG = "PermissionHelper"
    const val REQUEST_AUDIO_PERMISSION = 1001
    
    // 语音识别所需的权限
    private val SPEECH_PERMISSIONS = arrayOf(
        android.Manifest.permission.RECORD_AUDIO,
        android.Manifest.permission.INTERNET,
        android.Manifest.permission.ACCESS_NETWORK_STATE
    )
    
    /**
     * 检查是否有音频录制权限
     */
    fun hasAudioPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * 检查是否有所有语音识别所需的权限
     */
    fun hasSpeechPermissions(context: Context): Boolean {
        // INTERNET and ACCESS_NETWORK_STATE are normal permissions granted at install when
        // declared in the manifest, so in practice the outcome turns on RECORD_AUDIO.
        return SPEECH_PERMISSIONS.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }
    
    /**
     * 请求语音识别所需的权限
     */
    fun requestSpeechPermissions(activity: Activity) {
        Log.d(TAG, "请求语音识别权限")
        
        ActivityCompat.requestPermissions(
            activity,
            SPEECH_PERMISSIONS,
            REQUEST_AUDIO_PERMISSION
        )
    }
    
    /**
     * 检查使用统计权限
     */
    fun hasUsageStatsPermission(context: Context): Boolean {
        return try {
            val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            if (usageStatsManager == null) {
                false
            } else {
                // 尝试获取使用统计数据来检查权限
                val endTime = System.currentTimeMillis()
                // The window is the last 60000 ms. Without usage access, queryUsageStats returns
                // an empty list instead of throwing, so a non-empty list is read as granted and
                // any list that is empty for that window gives false.
                val beginTime = endTime - 1000 * 60 // 1分钟前
                val usageStatsList = usageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, beginTime, endTime
                )
                usageStatsList.isNotEmpty()
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查UsageStats权限时出错", e)
            false
        }
    }
    
    /**
     * 请求使用统计权限
     */
    fun requestUsageStatsPermission(context: Context) {
        Log.d(TAG, "请求UsageStats权限")
        
        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        if (context is Activity) {
            context.startActivity(intent)
        } else {
            // Starting an activity from a non-Activity context, such as a service or the
            // application, requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
    
    /**
     * 检查权限请求结果
     */
    fun checkPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        if (requestCode == REQUEST_AUDIO_PERMISSION) {
            // An empty grantResults means the request was interrupted, so it counts as not
            // granted; any other request code returns false.
            return grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        }
        return false
    }
    
    /**
     * 获取被拒绝的权限列表
     */
    fun getDeniedPermissions(context: Context): List<String> {
        // Returns the denied ones in SPEECH_PERMISSIONS order, and is empty exactly when
        // hasSpeechPermissions is true.
        return SPEECH_PERMISSIONS.filter { permission ->
            ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
        }
    }
}
