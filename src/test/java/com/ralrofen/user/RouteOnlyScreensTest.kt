/*
 * Opens three screens by route as user 1001. The username editor is first refused a blank name,
 * then saves a new one. The coins screen opens after a count is written straight into the store,
 * and the search screen is checked last. The @After restores the username and drops the coins
 * entry so other tests see user 1001 as seeded.
 */
package com.ralrofen.user

import android.widget.TextView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.discover.fragment.BrowseFragment
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.ChangeUserActivity
import com.ralrofen.user.activity.CoinsActivity
import com.ralrofen.user.activity.SearchActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Screens reached only by route — a new username is saved; the coins screen shows the server's count. */
class RouteOnlyScreensTest : AppTest() {

    @After
    fun restore() {
        store.users["1001"]!!["username"] = "Alice"
        store.users["1001"]!!.remove("coins")
    }

    @Test
    fun changesUsernameAndShowsCoins() {
        signIn("1001")
        go("/user/changeUser", stage.app) { withString("EDIT_CURRENT_USERNAME", "Alice") }
        stage.idleFor(800)
        assertTrue(stage.current is ChangeUserActivity)
        // Two spaces count as empty. The toast is read right after the click with no idle, so it
        // must come from the click itself.
        stage.type("et_change_username", "  ")
        stage.click("tv_change_user_save")
        assertEquals(app.getString(R.string.label_username_empty), ShadowToast.getTextOfLatestToast())
        stage.type("et_change_username", "Alicia")
        stage.click("tv_change_user_save")
        stage.idleFor(1000)
        assertEquals("Alicia", store.users["1001"]!!["username"])
        // Both the server record and the cached user must carry the new name.
        assertEquals("Alicia", UserManager.getInstance().user!!.username)

        store.users["1001"]!!["coins"] = 7
        go("/user/coins", stage.app) { withString("userId", "1001") }
        stage.idleFor(1000)
        val screen = stage.current as CoinsActivity
        // The label is formatted with 7, the value written into the store just before the route.
        assertEquals(app.getString(R.string.label_coins_left, 7), screen.findViewById<TextView>(R.id.tv_coins_balance).text.toString())

        go("/search/SearchActivity", stage.app)
        stage.idleFor(1000)
        // The check passes if any attached fragment of the search screen is a BrowseFragment.
        assertTrue((stage.current as SearchActivity).supportFragmentManager.fragments.any { it is BrowseFragment })
    }
}
