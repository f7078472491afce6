/*
 * Opens other users' profiles as user 1001 and drives their actions, then checks the in-memory
 * store's matches, blocks, likes and named bags. The actions include likes, winks, cards, invites,
 * unmatching, rematching, blocking, reporting, album access, notes, hiding and messaging. profile
 * starts UserProfileActivity and returns its ProfileFragment. more fires the more action through
 * UserProfileViewModel, then clicks the given choices in order. Shared store state is snapshotted
 * in @Before and put back in @After, so each test may change it freely.
 */
package com.ralrofen.profile

import android.content.Intent
import android.view.View
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.manager.ItemsCacheManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.viewmodel.UserProfileViewModel
import com.ralrofen.common.wink.WinkInterfaceManager
import com.ralrofen.contact.ui.like.LikesActivity
import com.ralrofen.contact.ui.like.MyLikesFragment
import com.ralrofen.discover.Host
import com.ralrofen.discover.like
import com.ralrofen.discover.likes
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.discover.users
import com.ralrofen.message.activity.ChatActivity
import com.ralrofen.message.fragment.ChatFragment
import com.ralrofen.profile.activity.UserProfileActivity
import com.ralrofen.profile.adapter.UserProfileAdapter
import com.ralrofen.profile.fragment.ProfileFragment
import com.ralrofen.profile.fragment.RequestStatusCheckAction
import com.ralrofen.run.AppTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** What Alice can do from another user's profile, as the server keeps it. */
class ProfileActionsTest : AppTest() {

    /**
     * Getters, so each access reads the bag as the store currently holds it.
     */
    private val winks get() = store.bag("winks") { mutableListOf<MutableMap<String, Any?>>() }
    private val albumAccess get() = store.bag("privateAlbumAccess") { mutableMapOf<Pair<String, String>, Int>() }

    private val messages get() = store.bag("messages") { mutableListOf<MutableMap<String, Any?>>() }
    /**
     * Holds copies of matches, likes and messages taken before each test; restore casts each slot
     * back to its type.
     */
    private lateinit var before: List<Any>

    @Before
    fun alice() {
        // what other tests expect of Alice (her matches, likes, messages) comes back afterwards
        before = listOf(store.matches.toSet(), likes.toList(), messages.toList())
        signIn("1001")
        // Earlier winks from 1001 are cleared so the any() checks see only this test's winks.
        winks.removeAll { it["from"] == "1001" }
    }

    @After
    @Suppress("UNCHECKED_CAST")
    fun restore() {
        // Matches and likes are cleared and refilled in place, keeping the same collection
        // objects.
        store.matches.clear()
        store.matches += before[0] as Set<Pair<String, String>>
        likes.clear()
        likes += before[1] as List<MutableMap<String, Any?>>
        // Messages are compared by identity (===), so only maps added during the test are removed,
        // even when a seeded one has equal contents.
        messages.removeAll { m -> (before[2] as List<*>).none { it === m } }
        winks.removeAll { it["from"] == "1001" }
        store.users["1001"]!!.remove("member")
        store.blocks.removeAll { it.first == "1001" }
        // Drops every access entry in which 1001 is on either side of the pair.
        albumAccess.keys.removeAll { "1001" in it.toList() }
        store.users["1002"]!!.remove("photoRequestedBy")
    }

    /** Opens [id]'s profile the way goProfile does and hands back its page. */
    private fun profile(id: String): ProfileFragment {
        app.startActivity(Intent(app, UserProfileActivity::class.java).putExtra("profile_user_id", id)
            .putExtra("Page_from", "Browse").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // The 2.5 s idle lets the profile load before the fragment in fl_user_profile is looked
        // up; the cast fails if it is anything but a ProfileFragment.
        stage.idleFor(2500)
        val screen = stage.current as UserProfileActivity
        return screen.supportFragmentManager.findFragmentById(R.id.fl_user_profile) as ProfileFragment
    }

    /** The title bar's "more" button, then [choices] in the sheet and dialogs that follow. */
    private fun more(vararg choices: String) {
        // Sets moreClick on the activity-scoped UserProfileViewModel instead of tapping a view;
        // settle lets the sheet appear before the choices are clicked in order.
        ViewModelProvider(stage.current as FragmentActivity)[UserProfileViewModel::class.java].moreClick.value = Unit
        stage.settle()
        choices.forEach { stage.click(it) }
        stage.idleFor(1500)
    }

    @Test
    fun likeWinkCardInviteUnmatchAndRematch() {
        ItemsCacheManager.getInstance().requestWink()
        // 1007 has already liked 1001, so 1001's like from the profile makes a match.
        like("1007", "1001")
        val grace = profile("1007")
        grace.requireView().findViewById<View>(R.id.iv_like).performClick()
        stage.idleFor(1500)
        assertTrue("a like back is a match", ("1001" to "1007") in store.matches)
        grace.requireView().findViewById<View>(R.id.iv_wink).performClick()
        stage.idleFor(1000)
        // The wink dialog is answered through the WinkInterfaceManager callback rather than
        // through its views.
        WinkInterfaceManager.getInstance().premiumNormanWinkInterface!!.onSendWink("2")
        stage.idleFor(1500)
        assertTrue(winks.any { it["from"] == "1001" && it["to"] == "1007" && it["kind"] == "wink" })
        stage.back()

        // Likes and matches both ways make 1001 and 1002 matched before the profile opens.
        like("1002", "1001"); like("1001", "1002")
        store.matches += "1001" to "1002"; store.matches += "1002" to "1001"
        val bob = profile("1002")
        bob.requireView().findViewById<View>(R.id.iv_wink).performClick()
        stage.idleFor(1000)
        WinkInterfaceManager.getInstance().greetingCardInterface!!.sendGreetingCardSuccess("a7", "c3", "Happy spring")
        stage.idleFor(1500)
        assertTrue(winks.any { it["to"] == "1002" && it["kind"] == "greetingCard" && it["message"] == "Happy spring" })
        bob.requireView().findViewById<View>(R.id.iv_wink).performClick()
        stage.idleFor(1000)
        WinkInterfaceManager.getInstance().premiumNormanWinkInterface!!.onSendInviteSuccess("Join us", "r9", "Hikers")
        stage.idleFor(1500)
        assertTrue(winks.any { it["to"] == "1002" && it["kind"] == "chatRoomInvite" && it["roomName"] == "Hikers" })
        // After the chat-room invite, the profile entity's canWink is 0.
        assertEquals("an invite uses up the wink", 0, bob.userEntity!!.canWink)

        more("\"UNMATCH\"", "\"OK\"")
        assertFalse(("1001" to "1002") in store.matches)
        // rematching is for members (test code makes Alice one)
        store.users["1001"]!!["member"] = 1
        UserManager.getInstance().user!!.member = 1
        bob.requireView().findViewById<View>(R.id.btn_rematch).performClick()
        stage.idleFor(1500)
        assertTrue("a rematch renews the match", ("1001" to "1002") in store.matches)
    }

    @Test
    fun instagramPhotosShowOnTheProfile() {
        store.users["1002"]!!["insPhotos"] = listOf(mapOf("id" to "ig1", "url" to "https://img/ig1.jpg"), mapOf("id" to "ig2", "url" to "https://img/ig2.jpg"))
        try {
            val list = profile("1002").requireView().findViewById<RecyclerView>(R.id.infoRecycler)
            // Scrolls to the position of the adapter item "12" so its view is laid out; the row is
            // then found by its tv_ins_connect view.
            list.scrollToPosition((list.adapter as UserProfileAdapter).data.indexOf("12"))
            stage.idleFor(500)
            val row = list.children.first { it.findViewById<View>(R.id.tv_ins_connect) != null }
            // The two stored photos must give two items in the row's inner list.
            assertEquals(2, row.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)
        } finally {
            // The finally removes insPhotos even when a check fails, since restore does not touch
            // it.
            store.users["1002"]!!.remove("insPhotos")
        }
    }

    @Test
    fun likeAPerfectDateIdea() {
        val bob = profile("1002")
        // the idea row's like button (ProfileFragment.likePerfectRequest, internal to the app)
        bob.javaClass.declaredMethods.first { it.name.startsWith("likePerfectRequest") && !java.lang.reflect.Modifier.isStatic(it.modifiers) }.invoke(bob, "idea-4", false)
        stage.idleFor(1500)
        // The like is stored as the pair (user id, idea id).
        assertTrue(("1001" to "idea-4") in store.bag("firstDateLikes") { mutableSetOf<Pair<String, String>>() })
    }

    @Test
    fun privateAlbumPhotoInviteAndNote() {
        // Gives 1001 a non-empty private album before the share step.
        UserManager.getInstance().user!!.privateAlbum = mutableListOf(PhotoEntity(id = "p1", url = "https://img/p1.jpg", userId = "1001", status = 1))
        val bob = profile("1002")
        // the private album's "request access" button and the photo reminder's button
        @Suppress("UNCHECKED_CAST")
        val requestAccess = Class.forName("com.ralrofen.profile.fragment.StatusCheckAction")
            .getConstructor(ProfileFragment::class.java).newInstance(bob) as () -> Unit
        requestAccess()
        RequestStatusCheckAction(bob).invoke()
        stage.idleFor(1500)
        // Access is keyed (album owner, viewer): the request to 1002's album stores 2, and sharing
        // 1001's album later stores 1 under the reversed pair.
        assertEquals("requested", 2, albumAccess["1002" to "1001"])
        // The request must also leave a chat message of type "8" from 1001 to 1002.
        assertTrue("the request is in our chat", messages.any { it["from"] == "1001" && it["to"] == "1002" && it["type"] == "8" })
        assertTrue((store.users["1002"]!!["photoRequestedBy"] as List<*>).contains("1001"))
        more("\"Share my private photos\"")
        assertEquals("shared", 1, albumAccess["1001" to "1002"])
        bob.saveNote("Met at the climbing gym")
        stage.idleFor(1500)
        // Notes are kept in the privateNotes bag under the (writer, subject) pair.
        assertEquals("Met at the climbing gym", store.bag("privateNotes") { mutableMapOf<Pair<String, String>, Map<String, Any?>>() }["1001" to "1002"]?.get("note"))
    }

    @Test
    fun blockLeavesMyListsThenUnblockAndReport() {
        like("1001", "1002"); like("1001", "1007")
        app.startActivity(Intent(app, LikesActivity::class.java).putExtra("init_index", 2).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        stage.idleFor(2000)
        // Opened at init_index 2, the likes screen holds MyLikesFragment, whose RecyclerView is
        // read through BaseListFragment.rvList.
        val myLikes = (stage.current as FragmentActivity).supportFragmentManager.fragments
            .first { it is MyLikesFragment }.let { (it as BaseListFragment<*>).rvList as RecyclerView }
        // Newest first: 1007 was liked after 1002.
        assertEquals(listOf("1007", "1002"), users(myLikes))

        profile("1002")
        more("\"Block\"", "tv_block_confirm")
        assertTrue(("1001" to "1002") in store.blocks)
        stage.back()
        // The same RecyclerView is read again after going back, so the blocked user must be gone
        // from the live list.
        assertEquals("Bob leaves my likes", listOf("1007"), users(myLikes))

        val bob = profile("1002")
        assertTrue(bob.userEntity!!.isBlocked)
        bob.requireView().findViewById<View>(R.id.bottom_unblock).performClick()
        stage.idleFor(1500)
        assertFalse(("1001" to "1002") in store.blocks)

        // the report screen is another area's: a stand-in target when its route is not in the build
        @Suppress("UNCHECKED_CAST")
        val routes = Class.forName("com.alibaba.android.arouter.core.Warehouse").getDeclaredField("routes")
            .apply { isAccessible = true }.get(null) as MutableMap<String, RouteMeta>
        routes.putIfAbsent("/setting/report_feedback",
            RouteMeta.build(RouteType.ACTIVITY, Host::class.java, "/setting/report_feedback", "setting", null, -1, Int.MIN_VALUE))
        more("\"Block\"", "tv_block_report")
        // The report screen receives the blocked user's id as user_id.
        assertEquals("the report opens with Bob's id", "1002", stage.current!!.intent.getStringExtra("user_id"))
    }

    /** Sharing my private photos with a member I blocked asks once to unblock, then shares. */
    @Test
    fun shareMyPrivatePhotosWithABlockedMemberUnblocksOnceAndShares() {
        UserManager.getInstance().user!!.privateAlbum = mutableListOf(PhotoEntity(id = "p1", url = "https://img/p1.jpg", userId = "1001", status = 1))
        profile("1002")
        more("\"Block\"", "tv_block_confirm")
        assertTrue(("1001" to "1002") in store.blocks)
        stage.back()

        val bob = profile("1002")
        assertTrue(bob.userEntity!!.isBlocked)
        // For a blocked user, sharing asks for one confirmation; "Continue" unblocks and shares
        // together.
        more("\"Share my private photos\"", "\"Continue\"")
        assertFalse("unblocked", ("1001" to "1002") in store.blocks)
        assertEquals("shared after one confirmation", 1, albumAccess["1001" to "1002"])
        assertFalse(bob.userEntity!!.isBlocked)
    }

    @Test
    fun hideAndUnhideMyProfileFromAUser() {
        // Hiding needs membership, set both in the store and on the local user.
        store.users["1001"]!!["member"] = 1
        UserManager.getInstance().user!!.member = 1
        // Hidden pairs are stored as (hider, hidden) in the hiddenFromSearch bag.
        val hidden = store.bag("hiddenFromSearch") { mutableSetOf<Pair<String, String>>() }
        profile("1002")
        more("\"Hide from search\"")
        assertTrue(("1001" to "1002") in hidden)
        more("\"Unhide from search\"")
        assertFalse(("1001" to "1002") in hidden)
    }

    /** The profile's message button opens our chat by user id, with its history. */
    @Test
    fun messageButtonOpensTheChatWithItsHistory() {
        // A message from 1002 is seeded before the profile opens, so the chat has to load it from
        // the store's history.
        messages += mutableMapOf("from" to "1002", "to" to "1001", "type" to "1", "message" to "Climbing on Sunday?",
            "time" to System.currentTimeMillis() / 1000)
        profile("1002").requireView().findViewById<View>(R.id.img_msg).performClick()
        stage.idleFor(2500)
        val chat = (stage.current as ChatActivity).supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single()
        // The chat fragment's adapter must hold the seeded message's text.
        assertTrue(chat.adapter.data.any { it.content == "Climbing on Sunday?" })
    }
}
