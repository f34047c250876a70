package com.example.danmaku.app.ui.login

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.ui.splash.SplashActivity
import com.example.danmaku.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * What the account tests share: the stand-in server, the app as it starts from SplashActivity, and the
 * screens it opens, driven by their own views; the main looper runs on a fast clock while the app's
 * background calls reach the stand-in.
 */
class AccountRun {
    val server: StandInServer = StandInServer.start(null)
    val app = RuntimeEnvironment.getApplication()

    init {
        // a new Application per test: the shared repository must hold this one's preferences, made now, before
        // an earlier test's late background work can make it with its own
        UserInfoRepositorySingleton.userInfoRepository = null
        UserInfoRepositorySingleton.getInstance(app)
    }

    /** Runs the main looper (the clock 100 ms a step) until [done], failing after 20 s of real time. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; toasts: ${toasts()}")
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /** The next activity the app starts, waited for; it must be [expected]. */
    fun started(expected: Class<out Activity>): Intent {
        var intent: Intent? = null
        waitFor("${expected.simpleName} to start") {
            intent = shadowOf(app).nextStartedActivity
            intent != null
        }
        assertEquals(expected.name, intent!!.component?.className)
        return intent!!
    }

    fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Launches the app's start and returns the login screen it leads to (no newer version on the stand-in). */
    fun startToLogin(): LoginActivity {
        open(SplashActivity::class.java)
        return open(LoginActivity::class.java, started(LoginActivity::class.java))
    }

    /** The login screen, with the first-run privacy policy agreed to. */
    fun loginScreen(): LoginActivity = startToLogin().also {
        click(shownDialog().findViewById(R.id.btn_privacy_agree))
    }

    fun shownDialog(): Dialog {
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog == null || !dialog.isShowing) fail("no dialog is showing")
        return dialog!!
    }

    fun type(activity: Activity, id: Int, text: String) = type(activity.window.decorView, id, text)

    fun type(root: View, id: Int, text: String) {
        root.findViewById<TextView>(id).text = text
    }

    fun click(view: View?) {
        view!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    fun click(activity: Activity, id: Int) = click(activity.findViewById<View>(id))

    fun toasts(): List<String> = shadowOf(app).shownToasts.map {
        it.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString() ?: ""
    }

    /** A phone number no account holds yet. */
    fun freshPhone(): String = "139" + Random.nextInt(10_000_000, 100_000_000)

    /** The SMS code the stand-in issues to the phone when [send] (a screen's "get code") asks for one. */
    fun smsCode(phone: String, send: () -> Unit): String {
        val before = server.lastCode(phone)
        send()
        waitFor("an SMS code for $phone") { server.lastCode(phone).let { it != null && it != before } }
        return server.lastCode(phone)!!
    }

    /** An account with a password, made at the stand-in as the app's register call makes it; its token. */
    fun account(phone: String, password: String): String {
        post("auth/send_verification_code/", JSONObject().put("phone_number", "+86$phone"))
        post("auth/register/", JSONObject().put("phone_number", "+86$phone").put("code", server.lastCode(phone))
            .put("password", md5(password)))
        return post("auth/login/", JSONObject().put("username", phone).put("password", md5(password))).getString("token")
    }

    private fun post(path: String, body: JSONObject): JSONObject {
        val request = Request.Builder().url("https://danmaku.example/api/$path")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use {
            val answer = JSONObject(it.body!!.string())
            assertEquals(answer.toString(), 200, answer.getInt("code"))
            return answer
        }
    }

    companion object {
        /** The WeChat app on the device, signed with the certificate the SDK checks for. */
        fun installWeChat(context: Context) {
            val sdk = IWXAPI::class.java.getResourceAsStream("WXApiImplComm.class")!!.use { it.readBytes() }
            val certificate = Regex("308202eb[0-9a-f]+").find(String(sdk, Charsets.ISO_8859_1))!!.value
            shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                packageName = "com.tencent.mm"
                signatures = arrayOf(Signature(certificate))
                applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
            })
        }

        /** What the WeChat app sends back to the app's WXEntryActivity once the user has agreed. */
        fun weChatReply(context: Context, code: String, state: String): Intent {
            val resp = SendAuth.Resp().apply {
                this.code = code
                this.state = state
                errCode = BaseResp.ErrCode.ERR_OK
            }
            val content = "weixin://sendresp?state=$state"
            return Intent(context, WXEntryActivity::class.java)
                .putExtras(Bundle().also { resp.toBundle(it) })
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, Build.SDK_INT, "com.tencent.mm"))
        }

        fun md5(text: String): String =
            "%032x".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(text.toByteArray())))
    }
}
