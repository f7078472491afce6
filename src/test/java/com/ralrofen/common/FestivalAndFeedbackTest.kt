/*
 * Checks two popups shown after Alice signs in through the form and the lock pattern guide. One is
 * the festival page, which opens while the server's festival setting is on. The other is the rate
 * dialog, which leads to the product feedback screen. The festival test changes a shared server
 * setting and restores it in finally, so later tests see the old value even if an assertion fails.
 * The feedback test seeds the open-app counter in shared preferences and checks the counter and
 * the submit flag afterwards.
 */
package com.ralrofen.common

import android.widget.TextView
import com.ralrofen.common.activity.FestivalActivity
import com.ralrofen.common.activity.OptimizeProductActivity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.main.activity.MainActivity
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import com.ralrofen.sign.passLockGuide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The festival popup at start-up, and rating the app → product feedback. */
class FestivalAndFeedbackTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    private fun server() = StandIn.server!!.store

    /** Signs Alice in through the form and sets the app lock pattern it then asks for (she has accepted the guidelines). */
    private fun signIn() {
        server().users["1001"]!!["agreeGuidelines"] = 1
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        stage.passLockGuide()
    }

    @Test
    fun festivalPopupOpensWhileAnEventRuns() {
        // The current value, possibly null, is kept so the finally block can put it back.
        val before = server().settings["festival"]
        server().settings["festival"] = mapOf("status" to true, "eventId" to "new_year")
        try {
            signIn()
            assertTrue(stage.current is MainActivity)
            // MainActivity asks for the running event 5 s after it opens
            stage.idleFor(6000)
            assertTrue("festival page, not ${stage.current}", stage.current is FestivalActivity)
            // The eventId new_year is shown as "New year".
            assertEquals("New year", (stage.find("tv_festival_event") as TextView).text.toString())
            stage.click("btn_festival_close")
            assertTrue(stage.current is MainActivity)
        } finally {
            server().settings["festival"] = before
        }
    }

    @Test
    fun rateDialogLeadsToProductFeedback() {
        // the tenth opening of the app, never rated nor ignored: the rate dialog shows
        SharedPreferenceUtil.put("KEY_OPEN_APP_COUNT", 10)
        signIn()
        assertTrue(stage.current is MainActivity)
        assertNotNull("rate dialog shown", stage.find("bu_ok"))
        stage.click("bu_ok")
        assertTrue("feedback page, not ${stage.current}", stage.current is OptimizeProductActivity)
        // Accepting resets the open count to 0. The default of -1 would show up if the key were
        // removed instead.
        assertEquals(0, SharedPreferenceUtil.get<Int>("KEY_OPEN_APP_COUNT", -1))

        val text = "Let me filter by favourite films, please."
        stage.type("et_optimize_content", text)
        stage.click("btn_optimize_submit")
        stage.idleFor(1500)
        assertTrue(stage.current is MainActivity)
        // Submitting stores KEY_CLICK_SUBMIT as true and returns to MainActivity.
        assertTrue(SharedPreferenceUtil["KEY_CLICK_SUBMIT", false])
        // Feedback is kept as maps in a list. Exactly one must carry this text, so a double submit
        // fails the check.
        val kept = server().bag("productFeedback") { mutableListOf<Map<String, Any?>>() }.filter { it["content"] == text }
        assertEquals(1, kept.size)
        assertEquals("1001", kept[0]["userId"])
    }
}
