/*
 * Signs in as user 1001 through the launch screen, opens the bonus-tips route, fills in and sends
 * the app-experience form, then checks the entry the test store recorded in its "feedback" bag.
 * The @Before step clears UserManager so each run starts signed out and has to pass through the
 * sign-in screen.
 */
package com.ralrofen.user

import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.AppExperienceFeedBackBonusActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** From the bonus tips, the app-experience feedback is sent to the server and the thanks dialog closes the form. */
class FeedbackBonusTest : AppTest() {

    @Before
    fun signedOut() {
        // Both the user and the access token are cleared, because isLogin is checked after the
        // sign-in step and a leftover session would let it pass without a real sign-in.
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    @Test
    fun appExperienceFeedbackIsSent() {
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        assertTrue("signed in", UserManager.getInstance().isLogin())

        go("/user/FeedBackBonusTips")
        stage.idleFor(500)
        stage.click("\"Give feedback\"")
        // The form is captured before sending so that isFinishing can still be checked after the
        // thanks dialog closes it.
        val form = stage.current as AppExperienceFeedBackBonusActivity
        stage.type("detail", "The chat screen scrolls back up after each message.")
        stage.click("send")
        stage.idleFor(1500)

        @Suppress("UNCHECKED_CAST")
        val sent = store.bag("feedback") { mutableListOf<Map<String, Any?>>() } as List<Map<String, Any?>>
        val mine = sent.last()
        // toString lets the check pass whether the store holds the id as a number or as a string.
        assertEquals("1001", mine["userId"].toString())
        assertEquals("App experience", mine["subject"])
        assertEquals("The chat screen scrolls back up after each message.", mine["content"])
        stage.click("\"Continue\"")
        assertTrue("closed after the thanks", form.isFinishing)
    }
}
