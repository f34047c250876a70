package com.example.danmaku.app.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.example.danmaku.R
import com.example.danmaku.app.ui.widgets.FloatingWheelMenuView
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class DanmakuServiceTest {

    /**
     * The screen-capture consent as the system hands it back to HomeFragment: RESULT_OK and an Intent
     * carrying the projection binder, which MediaProjectionManager.getMediaProjection turns into a
     * MediaProjection.
     */
    private fun grantedScreenCaptureData(): Intent {
        val projection = Proxy.newProxyInstance(
            IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)
        ) { _, method, _ ->
            when (method.returnType) {
                java.lang.Boolean.TYPE -> true
                Integer.TYPE -> 0
                else -> null
            }
        } as IMediaProjection
        val binder = Binder().apply { attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR) }
        return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder) })
    }

    private fun overlayWindows(context: Context): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE)).views

    @Test
    fun startedWithScreenCaptureGrantAddsOverlayWindowsAndStopRemovesThem() {
        val context = RuntimeEnvironment.getApplication()
        // HomeFragment starts the overlay once the overlay permission and the screen-capture consent are granted
        ShadowSettings.setCanDrawOverlays(true)
        val intent = Intent(context, DanmakuService::class.java).apply {
            putExtra("resultCode", Activity.RESULT_OK)
            putExtra("data", grantedScreenCaptureData())
            putExtra("use_existing_permission", false)
            putExtra("force_harmony_mode", false)
        }
        val controller = Robolectric.buildService(DanmakuService::class.java, intent).create().startCommand(0, 1)
        val service = controller.get()

        val windows = overlayWindows(context)
        assertTrue("弹幕窗口", windows.any { it.findViewById<View>(R.id.barrage_container) != null })
        assertTrue("转盘菜单", windows.any { it is FloatingWheelMenuView })
        assertNotNull("前台通知", shadowOf(service).lastForegroundNotification)

        // HomeFragment then asks for the sidebar
        context.sendBroadcast(Intent(DanmakuService.ACTION_SHOW_FLOATING_SIDEBAR).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("侧边悬浮窗", overlayWindows(context).any { it.findViewById<View>(R.id.input_text) != null })

        controller.destroy()
        assertEquals(emptyList<View>(), overlayWindows(context))
    }
}
