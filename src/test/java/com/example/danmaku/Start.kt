package com.example.danmaku

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer
import java.io.File
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

/**
 * The start (README): with the stand-in server up, launches the manifest's LAUNCHER activity as a phone would, lets the screens that follow
 * by themselves appear, writes a PNG of each to target/screens/ and prints the texts shown. Not part of the test
 * run (surefire leaves it out); `mvn -B test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
class Start {

    @Test
    fun start() {
        val server = StandInServer.start(Paths.get(System.getProperty("standin.files", "target/standin-files")))
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("start.phone")?.takeIf { it.isNotBlank() }?.let { keepLogin(server, it) }
        val screens = File(System.getProperty("screens.dir", "target/screens")).apply { deleteRecursively(); mkdirs() }
        // the app's own icon: the LAUNCHER entry under the app's name (the other, with a label of its own, is the
        // local-model test)
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)
            .first { it.activityInfo.labelRes == 0 }
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, launcher.activityInfo.name)
        var shown = 0
        while (intent != null && shown < 8) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            runFor(activity, 1500)
            shown++
            save(activity.window.decorView, File(screens, "%02d-%s.png".format(shown, cls.simpleName)), cls.simpleName)
            val dialog: Dialog? = ShadowDialog.getLatestDialog()
            if (dialog != null && dialog.isShowing) {
                save(dialog.window!!.decorView, File(screens, "%02d-%s-dialog.png".format(shown, cls.simpleName)), "${cls.simpleName} dialog")
            }
            intent = null
            for (i in 0 until 60) {
                intent = shadowOf(activity).nextStartedActivity
                if (intent != null && intent.component != null) break
                intent = null
                runFor(activity, 250)
            }
        }
        println("[start] $shown screen(s) written to $screens")
    }

    /**
     * -Dstart.phone=139…: the start is logged in. The phone signs in at the stand-in with an SMS code (an account
     * is made for it if none), and the token is kept as the app keeps a login (TOKEN and AUTO_LOGIN in user_prefs),
     * so SplashActivity goes on to the main screen.
     */
    private fun keepLogin(server: StandInServer, phone: String) {
        val number = if (phone.startsWith("+86")) phone else "+86$phone"
        val client = OkHttpClient()
        fun post(path: String, body: JSONObject): JSONObject = client.newCall(
            Request.Builder().url("https://danmaku.example/api/$path")
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        ).execute().use { JSONObject(it.body!!.string()) }
        post("auth/send_verification_code/", JSONObject().put("phone_number", number))
        val login = post("auth/login_reg_by_phone/", JSONObject().put("phone_number", number).put("code", server.lastCode(number).toLong()))
        RuntimeEnvironment.getApplication().getSharedPreferences("user_prefs", android.content.Context.MODE_PRIVATE).edit()
            .putString("TOKEN", login.getJSONObject("data").getString("token")).putBoolean("AUTO_LOGIN", true).commit()
        println("[start] 已登录 $number")
    }

    /** Lets the main looper and the app's background work run for about [millis] ms. */
    private fun runFor(activity: Activity, millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end && !activity.isFinishing) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        }
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
    }

    private fun save(root: View, file: File, title: String) {
        if (root.width == 0 || root.height == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
            root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] ==== $title (${file.name})")
        texts(root).forEach { println("[start]   $it") }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.toString()?.let { "($it)" })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
