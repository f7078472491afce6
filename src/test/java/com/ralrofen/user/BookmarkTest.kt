/*
 * Signs in through the form, then seeds the server store with a community recommendation by user
 * 1002 and a state entry listing 1001 as a subscriber. It builds the bookmarks screen directly and
 * checks that its adapter holds exactly that post with its content. The store is changed after the
 * sign-in and before the screen is built, so the screen's request reads the seeded data.
 */
package com.ralrofen.user

import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.BookmarkListActivity
import com.ralrofen.user.adapter.BookMarkAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** The bookmarks screen lists the community posts I saved, as the server has them. */
class BookmarkTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    @Test
    fun savedPostsAreListed() {
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        assertTrue("signed in", UserManager.getInstance().isLogin())
        // Bob recommends something to the community and Alice saved it.
        store.users["1002"]!!["thingsRecommendToCommunity"] = mutableMapOf("content" to "Try the farmers market on Sundays.", "attachments" to emptyList<Any>())
        // bag returns the named store entry and creates the map on first use. The key joins the
        // field name and the owner id with a bar, and 1001 among the subscribers marks the post as
        // saved by the signed-in user.
        store.bag("moreInfoStates") { java.util.concurrent.ConcurrentHashMap<String, MutableMap<String, Any?>>() }["thingsRecommendToCommunity|1002"] =
            mutableMapOf("voters" to mutableSetOf<String>(), "subscribers" to mutableSetOf("1001"), "comments" to mutableListOf<Any>())

        // The screen is built and set up directly with Robolectric, then given time to load its
        // list.
        val screen = Robolectric.buildActivity(BookmarkListActivity::class.java).setup().get()
        stage.idleFor(1500)

        val rows = (screen.findViewById<RecyclerView>(R.id.rv_list).adapter as BookMarkAdapter).data
        assertEquals(listOf("1002"), rows.map { it.userId })
        assertEquals("Try the farmers market on Sundays.", rows[0].content)
    }
}
