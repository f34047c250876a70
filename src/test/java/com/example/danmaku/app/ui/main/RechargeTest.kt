/*
 * Drives the recharge screen end to end through SignedInApp. Each test signs in an account,
 * launches MainActivity and taps the Mine tab's points to start RechargeActivity. It then clicks
 * through a pack card, the pay button, the payment mask and the Alipay option. Results are read
 * from the screen and from the server's request log and user records, so a test checks both that
 * an order was created and whether the balance moved. PayTaskSwitch.paid decides how the payment
 * call ends, and the @After hook puts it back to unpaid.
 */
package com.example.danmaku.app.ui.main

import android.app.Dialog
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import com.alipay.sdk.app.PayTaskSwitch
import com.example.danmaku.R
import com.example.danmaku.app.ui.main.SignedInApp.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Recharge (RechargeActivity), reached from the Mine tab's points. */
@RunWith(RobolectricTestRunner::class)
class RechargeTest {

    /**
     * Returns the payment outcome to unpaid after each test, so a test that sets paid(true) does
     * not leave that outcome for the tests after it.
     */
    @After
    fun unpaid() = PayTaskSwitch.paid(false)

    /**
     * The Alipay package is installed after the points click but before open builds the activity,
     * so it is already present on the package manager when RechargeActivity is created.
     */
    private fun recharge(account: SignedInApp.Account): RechargeActivity {
        val main = SignedInApp.launchMain(account)
        SignedInApp.mineTab(main).findViewById<View>(R.id.tv_points).performClick()
        // the Alipay app is on the phone
        shadowOf(main.packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        return SignedInApp.open(SignedInApp.startedFrom(main))
    }

    /**
     * The assertion on the mask fails the test early if pressing pay did not open the
     * payment-method choice, before the Alipay option is clicked.
     */
    private fun payWithAlipay(screen: RechargeActivity, card: Int) {
        screen.findViewById<View>(card).performClick()
        screen.findViewById<View>(R.id.btn_pay).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ll_payment_mask).visibility)
        screen.findViewById<View>(R.id.ll_payment_alipay).performClick()
    }

    /**
     * Counts successful order-creation POSTs in the server's request log. Tests compare the count
     * before and after a payment rather than an absolute number, since other calls may already be
     * logged.
     */
    private fun orders() = SignedInApp.server.requests().count { it == "POST payments.example/prima/app_create_trans_order/ 200" }

    @Test
    fun choosingAPackCreatesAnOrderThatThePaymentStandInLeavesUnpaid() {
        val account = SignedInApp.newAccount()
        SignedInApp.checkInElsewhere(account)
        val screen = recharge(account)
        // Read after the check-in elsewhere, so the wait below passes only once the screen shows
        // that server value.
        val points = SignedInApp.server.user(account.phone)!!["cota"]
        assertTrue(waitUntil { screen.findViewById<TextView>(R.id.tv_points).text.toString() == points })
        val ordersBefore = orders()

        // Card 3 is chosen, so the price and button text asserted below are those of that card.
        payWithAlipay(screen, R.id.card_package_3)

        assertEquals("¥128", screen.findViewById<TextView>(R.id.tv_price_3).text.toString())
        assertEquals("确认协议并支付 ¥128", screen.findViewById<TextView>(R.id.tv_pay_button).text.toString())
        // With paid left false, the payment ends in the "支付已取消" toast. The order count still rises
        // by exactly one, the mask closes, and the balance stays the same on screen and at the
        // server.
        assertTrue(waitUntil { "支付已取消" in SignedInApp.toasts() })
        assertEquals(ordersBefore + 1, orders())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ll_payment_mask).visibility)
        assertEquals(points, screen.findViewById<TextView>(R.id.tv_points).text.toString())
        assertEquals(points, SignedInApp.server.user(account.phone)!!["cota"])
    }

    @Test
    fun aPaidOrderRefreshesTheBalanceFromTheServer() {
        val account = SignedInApp.newAccount()
        val screen = recharge(account)
        assertTrue(waitUntil { screen.findViewById<TextView>(R.id.tv_points).text.toString() == "0" })
        // The check-in comes after the screen showed "0", so the screen can only reach the new
        // server balance through a fetch made after the payment.
        SignedInApp.checkInElsewhere(account) // the balance changes at the server meanwhile
        PayTaskSwitch.paid(true)

        payWithAlipay(screen, R.id.card_package_1)

        assertTrue(waitUntil { "支付成功" in SignedInApp.toasts() })
        // Read after the success toast, so it includes the check-in's change.
        val points = SignedInApp.server.user(account.phone)!!["cota"]
        assertTrue(waitUntil { screen.findViewById<TextView>(R.id.tv_points).text.toString() == points })
    }

    @Test
    fun theAgreementDialogsOpen() {
        val screen = recharge(SignedInApp.newAccount())
        // Each pair is a link on the screen and the string resource its dialog must show as title.
        // The loop relies on getLatestDialog returning the dialog the click just opened, and it
        // closes that dialog before trying the next link.
        for ((link, title) in listOf(R.id.tv_service_agreement to R.string.pay_agreement_title, R.id.tv_terms_of_use to R.string.terms_of_use_title)) {
            screen.findViewById<View>(link).performClick()
            val dialog: Dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertEquals(screen.getString(title), dialog.findViewById<TextView>(R.id.tv_agreement_title).text.toString())
            assertTrue(dialog.findViewById<TextView>(R.id.tv_agreement_content).text.isNotBlank())
            dialog.findViewById<View>(R.id.iv_agreement_close).performClick()
            assertTrue(!dialog.isShowing)
        }
    }
}
