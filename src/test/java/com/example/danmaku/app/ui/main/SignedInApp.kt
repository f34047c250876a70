package com.example.danmaku.app.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.database.AppDatabase
import com.example.danmaku.app.ui.profile.ProfileFragment
import com.example.danmaku.app.ui.splash.SplashActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Test support: an account made at the stand-in through its own API calls, kept the way the app keeps a login
 * (UserInfoRepository: TOKEN + AUTO_LOGIN in user_prefs), and the app started at its launcher screen so that
 * SplashActivity's auto-login leads on to MainActivity.
 */
object SignedInApp {
    val server: StandInServer get() = StandInServer.start(null)
    private val http = OkHttpClient()
    private val json = "application/json".toMediaType()

    class Account(val phone: String, val token: String)

    /** The app's process state starts afresh for each test (Robolectric gives each test a new application). */
    fun freshProcess() {
        UserInfoRepositorySingleton.userInfoRepository = null
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    fun post(url: String, body: String, token: String? = null): JSONObject {
        val request = Request.Builder().url(url).post(body.toRequestBody(json))
        if (token != null) request.header("Authorization", "Bearer $token")
        return http.newCall(request.build()).execute().use { JSONObject(it.body!!.string()) }
    }

    /** A new phone account: SMS code, then login_reg_by_phone with the code the stand-in issued. */
    fun newAccount(): Account {
        val server = server
        val phone = "+86139" + (10_000_000 + Random.nextInt(90_000_000))
        post("https://danmaku.example/api//auth/send_verification_code/", """{"phone_number":"$phone"}""")
        val code = server.lastCode(phone)
        val token = post("https://danmaku.example/api//auth/login_reg_by_phone/", """{"phone_number":"$phone","code":$code}""")
            .getJSONObject("data").getString("token")
        return Account(phone, token)
    }

    /** The daily check-in, as another device of the same account would make it. */
    fun checkInElsewhere(account: Account): JSONObject =
        post("https://danmaku-api.example/trans/daily_check_in/", "{}", account.token)

    /**
     * Keeps the login as the app does and marks the first-run prompts (guide, permission explanations) as seen
     * unless [firstRun]; then starts the launcher screen and returns the MainActivity it goes on to.
     */
    fun launchMain(account: Account = newAccount(), firstRun: Boolean = false): MainActivity {
        freshProcess()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
            .putString("TOKEN", account.token).putBoolean("AUTO_LOGIN", true).commit()
        if (!firstRun) {
            app.getSharedPreferences("guide_prefs", Context.MODE_PRIVATE).edit().putBoolean("guide_completed", true).commit()
            app.getSharedPreferences("perm_prefs", Context.MODE_PRIVATE).edit().putBoolean("permissions_shown_once", true).commit()
        }
        fun infoCalls() = server.requests().count { "/auth/info" in it }
        val before = infoCalls()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = startedFrom(splash)
        check(next.component?.className == MainActivity::class.java.name) { "Splash went on to ${next.component}" }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // the auto-login's info call, then the drawer's two
        check(waitUntil { infoCalls() >= before + 3 }) { "MainActivity's drawer did not load" }
        return main
    }

    /** Opens the Mine tab (ProfileFragment) of [main] and returns its view. */
    fun mineTab(main: MainActivity): View {
        main.findViewById<View>(R.id.tab_mine).performClick()
        waitUntil { main.supportFragmentManager.findFragmentById(R.id.fragment_container) is ProfileFragment }
        return main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
    }

    /** The next activity [from] starts, waiting for it while the app's work runs. */
    fun startedFrom(from: Activity, timeoutMs: Long = 15_000): Intent {
        var intent: Intent? = null
        waitUntil(timeoutMs) { intent = shadowOf(from).nextStartedActivity; intent != null }
        return intent ?: error("${from.javaClass.simpleName} started nothing")
    }

    /** Builds the activity [intent] names, as the system would on startActivity. */
    fun <T : Activity> open(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The texts of the toasts shown so far, oldest first (FixedToast shows its text in its own view; of plain
     *  toasts Robolectric tells only the latest's). */
    fun toasts(): List<String> = shadowOf(RuntimeEnvironment.getApplication()).shownToasts.map { toast ->
        toast.view?.findViewById<android.widget.TextView>(com.example.danmaku.R.id.toast_text)?.text?.toString()
            ?: org.robolectric.shadows.ShadowToast.getTextOfLatestToast().takeIf { toast === org.robolectric.shadows.ShadowToast.getLatestToast() }.orEmpty()
    }

    /** Runs the main looper (its clock 50 ms a step) and lets background work go on until [done] or the time is up. */
    fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }
}
