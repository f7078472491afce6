package com.ralrofen.user

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.run.AppTest
import com.ralrofen.user.fragment.TabMeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** Job 32: the Me tab shows the signed-in user's profile summary. */
class MeTabTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    @Test
    fun meTabShowsTheSignedInUser() {
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        assertTrue("signed in", UserManager.getInstance().isLogin())

        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val tab = TabMeFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        stage.idleFor(1500)

        val name = tab.requireView().findViewById<TextView>(R.id.tvUsername)
        assertEquals("ALICE, 31", name.text.toString())
    }
}
