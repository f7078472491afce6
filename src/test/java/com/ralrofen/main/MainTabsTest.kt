/*
 * Signs user 1001 in from a signed-out start by typing email and password on the launch screen,
 * then clicks through the lock pattern guide and the guidelines step before casting the current
 * screen to MainActivity, so those steps must run first. It then checks that the Me item's boost
 * ring is hidden. Finally it taps each bottom navigation item and checks that exactly one of the
 * five tab page fragments is attached and resumed, that it is the page for that tab, and that its
 * view is shown.
 */
package com.ralrofen.main

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.contact.ui.TabContactFragment
import com.ralrofen.discover.fragment.TabDiscoverFragment
import com.ralrofen.main.activity.MainActivity
import com.ralrofen.message.fragment.TabMessageFragment
import com.ralrofen.module_center.TabAppCenter
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import com.ralrofen.sign.acceptGuidelines
import com.ralrofen.sign.passLockGuide
import com.ralrofen.user.fragment.TabMeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** After sign-in (the lock pattern set, the guidelines accepted) the main screen opens, and each bottom tab shows its own page. */
class MainTabsTest : AppTest() {

    @Test
    fun eachBottomTabShowsItsPage() {
        // Clearing both the user and the token makes the launch start signed out, at the email
        // form the next lines fill in.
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
        // Resetting agreeGuidelines in the server's record of 1001 makes sign-in lead to the
        // guidelines step that acceptGuidelines passes.
        StandIn.server!!.store.users["1001"]!!["agreeGuidelines"] = 0
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        // The wait lets the sign-in request answer before the lock guide is handled.
        stage.idleFor(2000)
        stage.passLockGuide()
        stage.acceptGuidelines()
        val main = stage.current as MainActivity
        // The Me item holds the boost ring, hidden while no boost runs.
        assertEquals(View.GONE, main.findViewById<View>(R.id.navigation_profile).findViewById<View>(R.id.cpv_time).visibility)
        // The five tab page classes, used to tell tab pages apart from any other fragment the
        // activity holds.
        val pages = setOf<Class<*>>(TabMessageFragment::class.java, TabContactFragment::class.java, TabAppCenter::class.java,
            TabMeFragment::class.java, TabDiscoverFragment::class.java)
        for ((tab, page) in listOf(
            "navigation_message" to TabMessageFragment::class.java,
            "navigation_contacts" to TabContactFragment::class.java,
            "navigation_app_center" to TabAppCenter::class.java,
            "navigation_profile" to TabMeFragment::class.java,
            "navigation_spark" to TabDiscoverFragment::class.java,
        )) {
            stage.click(tab)
            stage.idleFor(500)
            // Only fragments whose view sits in a parent count, so pages whose view has left the
            // hierarchy drop out.
            val tabs = (main as FragmentActivity).supportFragmentManager.fragments.filter { it.view?.parent != null }
            // single throws when no tab page, or more than one, is resumed, so this also checks
            // that the other pages are not resumed.
            val shown = tabs.single { it.isResumed && it.javaClass in pages }
            assertEquals(page, shown.javaClass)
            // isShown is true only when the view and every ancestor are visible and attached.
            assertTrue(shown.view!!.isShown)
        }
    }
}
