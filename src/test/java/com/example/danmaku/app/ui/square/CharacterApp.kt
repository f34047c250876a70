package com.example.danmaku.app.ui.square

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.ui.main.MainActivity
import com.example.danmaku.app.ui.main.SignedInApp
import com.example.danmaku.app.ui.splash.SplashActivity
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

/** What the character tests share: the stand-in, a kept login, the app started from its launcher screen. */
object CharacterApp {
    val server: StandInServer get() = StandInServer.start(null)

    val assetFiles = listOf("character", "huoyinrenzhe", "guimie", "crayon", "onepiece", "guduyaogun", "fulilian")

    /** The characters' image URLs as the asset files name them. */
    fun imageUrls(context: Context): List<String> = assetFiles.flatMap { file ->
        val arr = JSONArray(context.assets.open("raw/$file.json").bufferedReader().use { it.readText() })
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("imageUrl")?.takeIf(String::isNotEmpty) }
    }

    /** Puts a small PNG at the stand-in's file for [url] (filesDir/<host>/<path>). */
    fun servePng(url: String, size: Int = 16): File {
        val u = java.net.URI(url)
        val file = server.filesDir().resolve(u.host + u.path).toFile()
        file.parentFile.mkdirs()
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        val rgb = url.hashCode() and 0xFFFFFF
        for (x in 0 until size) for (y in 0 until size) image.setRGB(x, y, rgb)
        ImageIO.write(image, "png", file)
        return file
    }

    /** Every character image the assets name, served by the stand-in. */
    fun serveCharacterImages(context: Context) = imageUrls(context).forEach { servePng(it) }

    /** Creates the account at the stand-in and keeps the login as the app does (user_prefs TOKEN + AUTO_LOGIN). */
    fun logIn(context: Context) {
        val token = SignedInApp.newAccount().token
        context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
            .putString("TOKEN", token).putBoolean("AUTO_LOGIN", true).commit()
    }

    /** Logs in, starts the app at SplashActivity and follows it to the main screen. */
    fun startApp(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        logIn(app)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        waitFor(20_000, stepMillis = 100) {
            next = shadowOf(splash).nextStartedActivity
            next != null
        }
        check(next?.component?.className == MainActivity::class.java.name) { "启动后到了 ${next?.component}" }
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    /** Opens the Square tab of the main screen. */
    fun openSquare(main: MainActivity): View {
        main.findViewById<View>(R.id.tab_square).performClick()
        idle()
        return main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
    }

    /** Runs the main looper (without moving its clock). */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper and lets background work go on until [done] or the time is up; moves the clock by [stepMillis] each round. */
    fun waitFor(timeoutMillis: Long = 20_000, stepMillis: Long = 0, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            if (stepMillis > 0) ShadowLooper.idleMainLooper(stepMillis, TimeUnit.MILLISECONDS) else idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    /** The started activity the screen asked for next, if any. */
    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** The rows a RecyclerView shows now, laid out. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, list.measuredWidth, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The text of the latest toast (FixedToast shows its own view). */
    fun latestToast(): String? = ShadowToast.getLatestToast()?.let { toast ->
        toast.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString() ?: ShadowToast.getTextOfLatestToast()
    }

    /** The row of the group shown as [name] in a groups container (item_group_expandable). */
    fun group(container: ViewGroup, name: String): View = (0 until container.childCount).map { container.getChildAt(it) }
        .single { it.findViewById<TextView>(R.id.tv_group_name).text.toString() == name }

    fun text(row: View, id: Int): String = row.findViewById<TextView>(id).text.toString()

    /** The TextViews under [root] whose text is [text]. */
    fun findText(root: View, text: String): List<TextView> = when (root) {
        is TextView -> if (root.text.toString() == text) listOf(root) else emptyList()
        is ViewGroup -> (0 until root.childCount).flatMap { findText(root.getChildAt(it), text) }
        else -> emptyList()
    }
}
