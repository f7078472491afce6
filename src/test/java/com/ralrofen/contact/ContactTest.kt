/*
 * Signs in as Mia (1013) with member 1 before each test and works her contact lists: likes me,
 * matches, my likes and viewed me. likesTab opens LikesActivity at a tab and returns the list of
 * the fragment of a given class. act presses a button on one user's row, then clicks dialog
 * choices by their text. users reads the ids a list shows, in order. Each test seeds likes,
 * matches or views in the store, acts on a row, then checks both the store and the list.
 */
package com.ralrofen.contact

import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.manager.ItemsCacheManager
import com.ralrofen.common.manager.PageManger
import com.ralrofen.contact.ui.TabContactFragment
import com.ralrofen.contact.ui.like.ContactLikeMeFragment
import com.ralrofen.contact.ui.like.LikesActivity
import com.ralrofen.contact.ui.like.MatchesFragment
import com.ralrofen.contact.ui.like.MyLikesFragment
import com.ralrofen.contact.ui.viewedme.ContactViewedMeFragment
import com.ralrofen.discover.host
import com.ralrofen.discover.like
import com.ralrofen.discover.likes
import com.ralrofen.discover.row
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.discover.users
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Mia's contact lists (likes me, my likes, matches, viewed me) and what a row can do. */
class ContactTest : AppTest() {

    @Before
    fun mia() = signIn("1013", member = 1)

    /** The list of the [kind] page of the likes screen opened at tab [index]. */
    private fun likesTab(index: Int, kind: Class<out BaseListFragment<*>>): RecyclerView {
        app.startActivity(Intent(app, LikesActivity::class.java).putExtra("init_index", index).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        stage.idleFor(2000)
        // Takes the first fragment of the given class, since the activity's fragment list may hold
        // other pages too.
        return (stage.current as FragmentActivity).supportFragmentManager.fragments.first { kind.isInstance(it) }.let { (it as BaseListFragment<*>).rvList }
    }

    /** Presses [button] on the row of [id], then picks [choices] in the dialogs that follow. */
    private fun act(list: RecyclerView, id: String, button: Int, vararg choices: String) {
        row(list, id).findViewById<View>(button).performClick()
        stage.settle()
        // settle lets the first dialog show. Each choice is then clicked by its exact text, in
        // order, one dialog after another.
        choices.forEach { stage.click("\"$it\"") }
        stage.idleFor(1500)
    }

    @Test
    fun likesMeLikeBackPinAndDelete() {
        like("1010", "1013"); like("1012", "1013")
        val list = likesTab(0, ContactLikeMeFragment::class.java)
        // The newest like comes first: 1012 liked after 1010.
        assertEquals(listOf("1012", "1010"), users(list))
        act(list, "1012", R.id.ib_like)
        // Only the ordered pair of 1013 then 1012 is checked.
        assertTrue("a like back is a match", ("1013" to "1012") in store.matches)
        act(list, "1010", R.id.unMatchTv, "PIN TO TOP")
        // Pins are kept under "1013:1010", Mia's id and then the pinned user's, and the pinned row
        // moves to the top.
        assertTrue("1013:1010" in store.bag("contactPins") { mutableMapOf<String, Long>() })
        assertEquals("1010", users(list).first())
        act(list, "1012", R.id.unMatchTv, "DELETE", "YES")
        // Deleting adds likedMe:1013:1012 to contactHidden, and the row leaves the list.
        assertTrue("likedMe:1013:1012" in store.bag("contactHidden") { mutableSetOf<String>() })
        assertEquals(listOf("1010"), users(list))
    }

    @Test
    fun myLikesUnlikeAndWink() {
        like("1013", "1004"); like("1013", "1006")
        // The wink items are loaded before the tab opens, so the wink dialog opened from ib_like
        // has rows.
        ItemsCacheManager.getInstance().requestWink()
        val list = likesTab(2, MyLikesFragment::class.java)
        assertEquals(listOf("1006", "1004"), users(list))
        act(list, "1004", R.id.unMatchTv, "UNLIKE", "YES")
        assertFalse(likes.any { it["from"] == "1013" && it["to"] == "1004" })
        assertEquals(listOf("1006"), users(list))
        // On a my-likes row, ib_like opens the wink dialog rather than liking again.
        row(list, "1006").findViewById<View>(R.id.ib_like).performClick()
        stage.settle()
        stage.click("tv_tab_basic")
        val winks = stage.find("recycler_wink_dialog") as RecyclerView
        stage.idleFor(300)
        winks.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        stage.idleFor(1500)
        assertTrue(store.bag("winks") { mutableListOf<MutableMap<String, Any?>>() }.any { it["from"] == "1013" && it["to"] == "1006" })
    }

    @Test
    fun matchesUnmatch() {
        like("1013", "1008"); like("1008", "1013")
        // The match is seeded in both directions, and unmatching must remove both.
        store.matches += "1013" to "1008"; store.matches += "1008" to "1013"
        val list = likesTab(1, MatchesFragment::class.java)
        assertEquals(listOf("1008"), users(list))
        act(list, "1008", R.id.unMatchTv, "UNMATCH")
        assertFalse(("1013" to "1008") in store.matches || ("1008" to "1013") in store.matches)
        assertEquals(emptyList<String>(), users(list))
    }

    @Test
    fun viewedMeListsTheViewersAndDeletesOne() {
        // Adds three views while holding the list's monitor: two from 1004 and one from 1010.
        synchronized(store.views) { store.views += listOf("1004" to "1013", "1004" to "1013", "1010" to "1013") }
        val tab = host(TabContactFragment())
        // Setting the main page and sub page selects the viewed-me tab inside TabContactFragment.
        PageManger.getInstance().mainPage.value = "/contact/contactTab"
        PageManger.getInstance().subPage.value = "/contact/viewedMeTab"
        stage.idleFor(2000)
        val list = tab.childFragmentManager.fragments.first { it is ContactViewedMeFragment }.let { (it as BaseListFragment<*>).rvList }
        // Each viewer gets one row, the latest first: 1010 viewed after 1004.
        assertEquals(listOf("1010", "1004"), users(list))
        act(list, "1004", R.id.ivMore, "DELETE", "YES")
        assertTrue("viewedMe:1013:1004" in store.bag("contactHidden") { mutableSetOf<String>() })
        assertEquals(listOf("1010"), users(list))
    }
}
