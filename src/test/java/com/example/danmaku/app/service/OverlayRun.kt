package com.example.danmaku.app.service

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.HardwareRenderer
import android.graphics.Paint
import android.graphics.RenderNode
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.data.model.DanmakuStyleConfig
import com.example.danmaku.app.ui.danmaku.DanmakuContainerView
import com.example.danmaku.app.ui.main.SignedInApp
import com.example.danmaku.app.utils.DanmakuStyleManager
import com.example.danmaku.app.utils.MediaProjectionSingleton
import com.example.danmaku.app.utils.RolePromptManager
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.StandInServer

/**
 * What the overlay tests share: the stand-in server, the system's part in starting and stopping the service
 * (Robolectric records startForegroundService/stopService; here they are carried out), the screen the
 * projection captures (drawn into the capture surface, since Robolectric renders nothing into a
 * VirtualDisplay) and the danmaku the overlay shows.
 */
class OverlayRun {
    val server: StandInServer = StandInServer.start(null)
    val app = RuntimeEnvironment.getApplication()
    private var running: ServiceController<DanmakuService>? = null

    /** Danmaku texts shown so far (collected while the looper runs). */
    val shown = linkedSetOf<String>()

    init {
        // a new Application per test: singletons must not keep the last test's preferences, database or grant
        SignedInApp.freshProcess()
        MediaProjectionSingleton.getInstance().setMediaProjection(null)
        DanmakuStyleManager.updateStyleConfig(DanmakuStyleConfig())
        ShadowSettings.setCanDrawOverlays(true)
        // frames come as the looper's clock advances (not all at once), so danmaku stay on screen while they fly
        ShadowChoreographer.setPaused(true)
    }

    val service: DanmakuService get() = running!!.get()

    /** The screen-capture consent as the system hands it back: RESULT_OK and the projection binder. */
    fun grantedScreenCaptureData(): Intent {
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

    /** The user grants the screen capture the activity asked for. */
    fun grantScreenCapture(activity: Activity) {
        val request = screenCaptureRequest(activity) ?: error("no screen-capture request")
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, grantedScreenCaptureData())
    }

    /** The screen-capture consent the activity asked for, if it asked (other requests, e.g. permissions, skipped). */
    fun screenCaptureRequest(activity: Activity): Intent? {
        val consent = app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent().component
        while (true) {
            val request = shadowOf(activity).nextStartedActivityForResult ?: return null
            if (request.intent.component == consent) return request.intent
        }
    }

    /** The user moves a seek bar to [progress] with the arrow keys (each press a step, as from the user). */
    fun slide(seekBar: android.widget.SeekBar, progress: Int) {
        repeat(200) {
            if (seekBar.progress == progress) return
            val key = if (seekBar.progress < progress) android.view.KeyEvent.KEYCODE_DPAD_RIGHT else android.view.KeyEvent.KEYCODE_DPAD_LEFT
            seekBar.onKeyDown(key, android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key))
        }
    }

    /** As the system does on startForegroundService: the service the app asked for is created and started. */
    fun startRequestedService(): DanmakuService {
        val intent = shadowOf(app).nextStartedService ?: error("the app started no service")
        check(intent.component?.className == DanmakuService::class.java.name) { "started ${intent.component}" }
        running = Robolectric.buildService(DanmakuService::class.java, intent).create().startCommand(0, 1)
        activityManager().setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, DanmakuService::class.java)
        }))
        return service
    }

    /** As the system does on stopService: the service is destroyed. */
    fun stopRequestedService() {
        val intent = shadowOf(app).nextStoppedService ?: error("the app stopped no service")
        check(intent.component?.className == DanmakuService::class.java.name) { "stopped ${intent.component}" }
        running!!.destroy()
        running = null
        activityManager().setServices(emptyList())
    }

    private fun activityManager() = shadowOf(app.getSystemService(ActivityManager::class.java))

    /** The overlay as HomeFragment starts it with a fresh grant. */
    fun startOverlay(): DanmakuService {
        app.startForegroundService(Intent(app, DanmakuService::class.java).apply {
            putExtra("resultCode", Activity.RESULT_OK)
            putExtra("data", grantedScreenCaptureData())
            putExtra("use_existing_permission", false)
            putExtra("force_harmony_mode", false)
        })
        return startRequestedService()
    }

    fun stopOverlay() {
        screen = null
        running?.destroy()
        running = null
        activityManager().setServices(emptyList())
        display?.join(2_000)
        display = null
    }

    /** Every window on screen. */
    fun allWindows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    /** The overlay's windows (TYPE_APPLICATION_OVERLAY; activities' windows left out). */
    fun windows(): List<View> = allWindows()
        .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    fun <T : View> window(id: Int): T? = windows().firstNotNullOfOrNull { it.findViewById<T>(id) }

    /** The danmaku views on screen now. */
    fun danmakuViews(container: DanmakuContainerView = service.danmakuView): List<View> =
        (0 until container.childCount).map { container.getChildAt(it) }
            .filter { it.findViewById<TextView>(R.id.danmakuTextView)?.text?.isNotEmpty() == true }

    fun textOf(danmaku: View): String = danmaku.findViewById<TextView>(R.id.danmakuTextView).text.toString()

    fun avatarOf(danmaku: View): ImageView = danmaku.findViewById(R.id.danmakuAvatar)

    /** Runs the main looper (its clock 50 ms a step), noting the danmaku shown, until [done] or the time is up. */
    fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            noteShown()
            if (done()) return true
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        noteShown()
        return done()
    }

    private fun noteShown() {
        val view = running?.get()?.takeIf { it.isDanmakuViewAdded }?.danmakuView ?: return
        danmakuViews(view).forEach { shown.add(textOf(it)) }
    }

    @Volatile private var screen: android.graphics.Bitmap? = null
    private var display: Thread? = null

    /**
     * What the screen shows from now on: [lines] of dark text on white, centred around 57% of the height (inside
     * the part ScreenShotRepository.enhanceScreenshot keeps). Robolectric renders nothing into the VirtualDisplay,
     * so the test is the mirrored display: every 200 ms a frame of the screen is rendered (HardwareRenderer, which
     * Robolectric's native graphics carries into an ImageReader) into the surface ScreenShotApiImpl gave the
     * VirtualDisplay, and the reader is told of it as Android tells it of each frame (Robolectric tells it only of
     * frames drawn by Surface.lockCanvas, which carries no pixels into the reader). A frame is one opaque bitmap:
     * Robolectric's reader keeps one buffer that each frame redraws, and a capture while it is drawn sees the same screen.
     */
    fun showOnScreen(vararg lines: String) {
        val repository = service.dataManager!!.screenShotRepository
        val api = repository.javaClass.getDeclaredField("screenShotApi").apply { isAccessible = true }.get(repository)
        val reader = api.javaClass.getDeclaredField("imageReader").apply { isAccessible = true }.get(api) as ImageReader
        screen = frame(lines, reader.width, reader.height)
        if (display != null) return
        val frameArrived = Class.forName("org.robolectric.shadows.ShadowNativeImageReader")
            .getDeclaredMethod("triggerOnImageAvailableCallbacks", ImageReader::class.java).apply { isAccessible = true }
        display = Thread {
            val renderer = HardwareRenderer().apply { setSurface(reader.surface); isOpaque = true }
            try {
                while (true) {
                    val bitmap = screen ?: break
                    val node = RenderNode("screen").apply { setPosition(0, 0, bitmap.width, bitmap.height) }
                    node.beginRecording().drawBitmap(bitmap, 0f, 0f, null)
                    node.endRecording()
                    renderer.setContentRoot(node)
                    renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw()
                    frameArrived.invoke(null, reader)
                    Thread.sleep(200)
                }
            } catch (e: Exception) {
                // the service released the reader
            } finally {
                renderer.destroy()
            }
        }.apply { isDaemon = true; start() }
    }

    private fun frame(lines: Array<out String>, width: Int, height: Int): android.graphics.Bitmap {
        val bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint().apply {
            color = Color.BLACK
            textSize = width / 14f
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }
        lines.forEachIndexed { i, line ->
            canvas.drawText(line, width / 2f, height * 0.57f + i * paint.textSize * 1.4f, paint)
        }
        return bitmap
    }

    /**
     * Native graphics: the first image read from an ImageReader sets up the runtime's JNI class table; done here on
     * the test thread, since on the capture loop's background thread that lookup fails and aborts the JVM.
     */
    fun prepareNativeImages() {
        val reader = ImageReader.newInstance(8, 8, android.graphics.PixelFormat.RGBA_8888, 1)
        val canvas = reader.surface.lockCanvas(null)
        canvas.drawColor(Color.WHITE)
        reader.surface.unlockCanvasAndPost(canvas)
        reader.acquireLatestImage()?.use { image ->
            val plane = image.planes[0]
            android.graphics.Bitmap.createBitmap(plane.rowStride / plane.pixelStride, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsFromBuffer(plane.buffer)
        }
        reader.close()
    }

    /** Characters chosen in character management; their avatars served by the file host. */
    fun enableCharacters(vararg names: String) {
        names.forEach { RolePromptManager.setCharacterEnabled(app, it, true) }
    }

    /** An account at the stand-in, kept as the app keeps a login (TOKEN in user_prefs). */
    fun signIn(): String {
        val token = SignedInApp.newAccount().token
        app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit().putString("TOKEN", token).commit()
        return token
    }

    /** The calls the stand-in answered after [from] (an index into requests()). */
    fun requestsSince(from: Int): List<String> = server.requests().drop(from)
}
