/*
 * Checks and requests the overlay and screen-capture permissions that hasAllPermissions needs
 * together. Overlay state is read from the system on each call, while screen-capture consent is
 * only the Intent held in screenCaptureIntent. That consent counts as granted only after
 * saveScreenCaptureIntent runs, and it is lost when the process ends.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher

object PermissionUtils {
    
    private const val PREF_NAME = "screen_capture_pref"
    private const val KEY_SCREEN_CAPTURE = "screen_capture_intent"
    
    private var screenCaptureIntent: Intent? = null
    
    /**
     * Keeps the screen capture consent once the user has granted it.
     */
    fun saveScreenCaptureIntent(intent: Intent) {
        screenCaptureIntent = intent
    }
    
    /**
     * 检查悬浮窗权限
     */
    fun hasOverlayPermission(context: Context): Boolean {
        return Settings.canDrawOverlays(context)
    }
    
    /**
     * 检查屏幕录制权限
     */
    fun hasScreenCapturePermission(): Boolean {
        return screenCaptureIntent != null
    }
    
    /**
     * 检查所有必要权限
     */
    fun hasAllPermissions(context: Context): Boolean {
        return hasOverlayPermission(context) && hasScreenCapturePermission()
    }
    
    /**
     * 请求悬浮窗权限
     */
    fun requestOverlayPermission(context: Context, requestLauncher: ActivityResultLauncher<Intent>) {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${context.packageName}")
        )
        // The settings screen returns no grant status, so hasOverlayPermission has to be checked
        // again when the launcher's callback runs.
        requestLauncher.launch(intent)
    }
    
    /**
     * 请求屏幕录制权限
     */
    fun requestScreenCapturePermission(context: Context, requestLauncher: ActivityResultLauncher<Intent>) {
        val mediaProjectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val captureIntent = mediaProjectionManager.createScreenCaptureIntent()
        // The consent result arrives in the launcher's callback, and hasScreenCapturePermission
        // stays false until its data Intent is passed to saveScreenCaptureIntent.
        requestLauncher.launch(captureIntent)
    }
}
