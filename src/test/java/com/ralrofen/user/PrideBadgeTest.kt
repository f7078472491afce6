/*
 * Signs user 1001 in through the launch form, builds the Pride month screen with Robolectric, taps
 * its badge button, and then checks the server record and that the screen closed itself.
 */
package com.ralrofen.user

import android.view.View
import com.ralrofen.common.manager.UserManager
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.PrideMonthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** Claiming the Pride badge is kept on my profile by the server. */
class PrideBadgeTest : AppTest() {

    @Before
    fun signedOut() {
        // Clearing the cached user and token makes the launch start signed out, so isLogin can
        // only become true through the form below.
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    @Test
    fun claimingTheBadgeIsSaved() {
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        assertTrue("signed in", UserManager.getInstance().isLogin())

        val screen = Robolectric.buildActivity(PrideMonthActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.tvGetBadge).performClick()
        stage.idleFor(1500)

        // The expected value is 1L, not 1, because assertEquals on objects uses equals, and a
        // boxed Long never equals a boxed Integer.
        assertEquals(1L, store.users["1001"]!!["gotPrideBadge"])
        assertTrue("closed after claiming", screen.isFinishing)
    }
}
