package com.example.danmaku.app.ui.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.PermissionHelper
import com.example.danmaku.app.utils.PermissionUtils
import com.example.danmaku.databinding.ActivityPermissionSettingsBinding

/**
 * 权限设置：逐项打开系统设置页（悬浮窗、通知、电池优化、自启动、使用情况访问），返回时刷新状态
 */
class PermissionSettingsActivity : BaseActivity() {

    private lateinit var binding: ActivityPermissionSettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        binding = ActivityPermissionSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.ivBack.setOnClickListener { finish() }
        binding.llOverlayPermission.setOnClickListener {
            openSettings(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        binding.llNotificationPermission.setOnClickListener {
            openSettings(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            )
        }
        binding.llPowerOptimization.setOnClickListener {
            openSettings(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
        // 自启动没有统一的系统入口，各厂商都放在应用详情页里
        binding.llAutoStart.setOnClickListener {
            openSettings(appDetailsIntent())
        }
        binding.llBackgroundChart.setOnClickListener {
            PermissionHelper.requestUsageStatsPermission(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // 从系统设置返回后刷新开关状态
        val overlayGranted = PermissionUtils.hasOverlayPermission(this)
        binding.ivOverlayStatus.visibility = if (overlayGranted) View.VISIBLE else View.GONE
        binding.ivOverlaySwitch.setImageResource(if (overlayGranted) R.drawable.seton else R.drawable.unseton)
        binding.ivUsageAccessStatus.visibility =
            if (PermissionHelper.hasUsageStatsPermission(this)) View.VISIBLE else View.GONE
    }

    private fun appDetailsIntent(): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))

    /**
     * 部分厂商系统没有对应的设置页，此时退回应用详情页
     */
    private fun openSettings(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w("PermissionSettings", "无法打开设置页: ${intent.action}", e)
            startActivity(appDetailsIntent())
        }
    }
}
