/*
 * Exercises the upgrade and subscription flows against the in-memory store, with PlayStoreStandIn
 * installed on the app in some tests. Each test signs in a seed user and routes to a screen
 * through ARouter or goUpgrade. Plan rows are read from the payments RecyclerView's adapter, and
 * the tests check that billing answers with the unavailable tip while neither UserManager's user
 * nor the store gains a membership. Cancelling is checked both through the API with a wrong and a
 * right password and through the history screen's renewal link.
 */
package com.ralrofen.payment

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.AuthorityUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.discover.paid
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.payment.activity.AuthorityActivity
import com.ralrofen.payment.activity.PaymentActivity
import com.ralrofen.payment.activity.PaymentHistoryActivity
import com.ralrofen.payment.activity.SplashPaywallActivity
import com.ralrofen.payment.modle.SkuShowTextBean
import com.ralrofen.run.AppTest
import com.ralrofen.run.PlayStoreStandIn
import com.ralrofen.setting.activity.CancelSubscriptionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Buying a plan, the app-open paywall, the gold perks, the history and cancelling. */
class PaymentTest : AppTest() {

    /**
     * Runs after every test and calls paid with 0 for user 1006, undoing what the member tests
     * set.
     */
    @After
    fun unpaid() = paid("1006", 0)

    /**
     * Navigates from the current activity when there is one, otherwise from the application
     * context, then waits 1.5 s.
     */
    private fun route(path: String) {
        ARouter.getInstance().build(path).navigation(stage.current ?: app)
        stage.idleFor(1500)
    }

    /**
     * Plan rows come from the adapter, not from views, so their order and flags can be compared
     * directly; the cast is unchecked because the adapter's type arguments are erased.
     */
    @Suppress("UNCHECKED_CAST")
    private fun plans(): List<SkuShowTextBean> =
        ((stage.find("rvPaymentPlans") as RecyclerView).adapter as BaseQuickAdapter<SkuShowTextBean, *>).data

    @Test
    fun buyingAPlanStartsBillingWhichAnswersUnpaid() {
        signIn("1013")
        goUpgrade()
        stage.idleFor(1500)
        assertTrue(stage.current is PaymentActivity)
        // Plans run 6, 3, 1 months, and only the first starts selected.
        assertEquals(listOf(6, 3, 1), plans().map { it.month })
        assertEquals(listOf(true, false, false), plans().map { it.isSelect })
        // Clicks the view whose text is "3", which moves the single selection to the 3-month
        // product.
        stage.click("\"3\"")
        assertEquals("premium_3_months", plans().single { it.isSelect }.productId)
        stage.click("btPaymentContinue")
        stage.idleFor(500)
        // Without billing the tip shows pay_billing_unavailable, and the next two checks confirm
        // no membership was granted locally or in the store.
        assertEquals(app.getString(R.string.pay_billing_unavailable), (stage.find("tvPaymentTip") as TextView).text.toString())
        // Nothing made Mia a member: not the app, not the server.
        assertFalse(UserManager.getInstance().user!!.isGold)
        assertEquals(0, (store.users["1013"]!!["member"] as Number).toInt())
    }

    @Test
    fun appOpenPaywallCountsItsShowingsAndLeadsToThePlans() {
        PlayStoreStandIn.install(app)
        signIn("1013")
        // The count is reset so that, after the paywall opens, it can be expected to be exactly 1.
        SharedPreferenceUtil.put("OPEN_APP_UPGRADE_SHOW_COUNT", 0)
        // the paywall opens by itself over the main screen once Google Play knows the plan's products
        route("/main/mainTab")
        // The guideline dialog must be accepted before the paywall can come up.
        stage.click("btn_guideline_agree")   // the guidelines show over it first
        stage.idleFor(2000)
        assertTrue("paywall, not ${stage.current}", stage.current is SplashPaywallActivity)
        assertEquals(1, SharedPreferenceUtil.get<Int>("OPEN_APP_UPGRADE_SHOW_COUNT", 0))
        // One perk count drives both the list size and the formatted premium_privileges text, so
        // both are checked against the same number.
        val perks = AuthorityUtils.getAuthorityList(app.resources).size
        assertEquals(perks, (stage.find("rvFeaturePaymentGold") as RecyclerView).adapter!!.itemCount)
        assertEquals(app.getString(com.ralrofen.common.R.string.premium_privileges, perks), (stage.find("tv_premium_privileges") as TextView).text.toString())
        stage.click("btUpgrade")
        stage.idleFor(1000)
        assertTrue(stage.current is PaymentActivity)
        // Google Play's prices are the plan's, and it refuses the purchase
        assertEquals("$89.99", plans()[0].paySumPrice)
        stage.click("btPaymentContinue")
        stage.idleFor(1000)
        assertEquals(app.getString(R.string.pay_billing_unavailable), (stage.find("tvPaymentTip") as TextView).text.toString())
        assertFalse(UserManager.getInstance().user!!.isGold)
    }

    @Test
    fun upgradeListsTheHalfPriceRowFirstForAMemberInTheHalfPricePromotion() {
        PlayStoreStandIn.install(app)
        signIn("1012")
        route("/main/mainTab")   // loads Leo's plan (the half-price page opens by itself over it)
        // The guideline dialog may already have been accepted for this user, so it is clicked only
        // when found.
        if (stage.find("btn_guideline_agree") != null) stage.click("btn_guideline_agree") // asked once per member
        stage.idleFor(2000)
        goUpgrade(openFrom = "Settings_Upgrade")
        stage.idleFor(1500)
        assertEquals(PaymentActivity::class.java, stage.current!!.javaClass)
        // The half-price row is the only one flagged isActivity and sits ahead of the usual three,
        // giving four rows: 1 month, then 6, 3, 1.
        assertEquals(listOf(true, false, false, false), plans().map { it.isActivity })
        assertEquals(listOf(1, 6, 3, 1), plans().map { it.month })
    }

    @Test
    fun goldPerksPageListsEveryPrivilegeForAMember() {
        // Only test code makes a member: no seed account is one.
        paid("1006")
        signIn("1006", member = 1)
        // expiredDate is in seconds: now plus 20 days of 86400 s each, so the perks page shows a
        // future expiry.
        UserManager.getInstance().user!!.expiredDate = System.currentTimeMillis() / 1000 + 86400 * 20
        route("/user/authority")
        assertTrue(stage.current is AuthorityActivity)
        assertEquals(AuthorityUtils.getAuthorityList(app.resources).size, (stage.find("rvAuthorityGold") as RecyclerView).adapter!!.itemCount)
        assertTrue((stage.find("tvAuthorityExpire") as TextView).text.startsWith("Premium until"))
    }

    @Test
    fun paymentHistoryAndCancelSubscriptionNeedTheRightPassword() {
        paid("1006")
        signIn("1006", member = 1)
        // Calls the API directly, with blockingFirst waiting for the first emitted result, so no
        // screen is involved.
        val history = ApiService.getApi().getPaymentHistoryList().blockingFirst()
        assertEquals("GPA.3345-1006", history.data!!.paymentList.single().transId)
        assertEquals("android", history.data!!.subscribeType)
        store.users["1006"]!!["autoRenew"] = 1
        // A wrong password answers with the error message; the right one then returns code 0 and
        // the store's autoRenew goes to 0.
        val wrong: HttpResult<Any> = ApiService.getApi().cancelSubscription("nope").blockingFirst()
        assertEquals("The password is incorrect.", wrong.msg)
        assertEquals(0, (ApiService.getApi().cancelSubscription("frank-pass-6").blockingFirst()).code)
        assertEquals(0, (store.users["1006"]!!["autoRenew"] as Number).toInt())
        // User 1013 has no subscription, so the cancel is refused even with that user's own
        // password.
        signIn("1013")
        assertEquals("You have no subscription to cancel.", ApiService.getApi().cancelSubscription("mia-pass-13").blockingFirst().msg)
    }

    @Test
    fun paymentHistoryScreenListsThePaymentAndCancelsTheRenewal() {
        // autoRenew is set both in the store and on the local user, so the screen shows the
        // renewal tips and the cancel has something to turn off.
        store.users["1006"]!!["autoRenew"] = 1
        paid("1006")
        signIn("1006", member = 1)
        UserManager.getInstance().user!!.autoRenew = 1
        route("/setting/payment_history_list")
        assertTrue(stage.current is PaymentHistoryActivity)
        @Suppress("UNCHECKED_CAST")
        val rows = ((stage.find("rv_list") as RecyclerView).adapter as BaseQuickAdapter<Pair<String, String>, *>).data
        assertEquals("GPA.3345-1006", rows.first().second)
        // The renewal tips must be visible; the last clickable span in their text is later invoked
        // by hand to reach CancelSubscriptionActivity.
        val tips = stage.find("renew_on_tips") as TextView
        assertTrue(tips.isShown)
        val privileges = stage.find("payment_detail_info_bottom") as TextView
        // The bottom text must hold exactly one clickable span.
        assertEquals(1, (privileges.text as Spanned).getSpans(0, privileges.text.length, ClickableSpan::class.java).size)
        (tips.text as Spanned).getSpans(0, tips.text.length, ClickableSpan::class.java).last().onClick(tips)
        stage.idleFor(1000)
        assertTrue(stage.current is CancelSubscriptionActivity)
        stage.type("et_password", "frank-pass-6")
        stage.click("btnCancel")
        stage.idleFor(2000)
        // After a successful cancel the history screen is back on top, the store's autoRenew is 0
        // and lnlRenew is shown.
        assertTrue(stage.current is PaymentHistoryActivity)
        assertEquals(0, (store.users["1006"]!!["autoRenew"] as Number).toInt())
        assertTrue(stage.find("lnlRenew")!!.isShown)
    }
}
