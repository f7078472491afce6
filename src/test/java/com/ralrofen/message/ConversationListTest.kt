/*
 * Drives the Messages tab through a real sign-in from launch. The server's message store is seeded
 * with entries tagged test = "conv". The tests then check ConversationFragment's adapter order,
 * tap row buttons, use the search screen and cross-check through ChatApiService. The after hook
 * removes the tagged messages, all chat state held by 1001 and the member key, so seeded data
 * stays out of other tests. Rows are found by laying the list out at a fixed size and mapping a
 * user id to an adapter position.
 */
package com.ralrofen.message

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.main.activity.MainActivity
import com.ralrofen.message.activity.ChatSearchActivity
import com.ralrofen.message.adapter.ChatListProviderMultiAdapter
import com.ralrofen.message.fragment.ConversationFragment
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import com.ralrofen.sign.passLockGuide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The Messages tab lists my partners; pinning one moves it to the top (the server keeps the
 * pin), deleting one takes it off my list here and on the server, and the search finds by name.
 */
class ConversationListTest : AppTest() {

    private val store get() = StandIn.server!!.store
    private val messages get() = store.bag("messages") { mutableListOf<MutableMap<String, Any?>>() }
    /**
     * Chat state is keyed by (owner, partner) pairs; the pin shows up as topTime under 1001 to
     * 1002.
     */
    private val chatState get() = store.bag("chatState") { mutableMapOf<Pair<String, String>, MutableMap<String, Any?>>() }

    @After
    fun restore() {
        // Only member is removed; agreeGuidelines stays as the tests set it.
        store.users["1001"]!!.remove("member")
        messages.removeAll { it["test"] == "conv" }
        // Drops every state 1001 holds, so pins and deletions start over.
        chatState.keys.removeAll { it.first == "1001" }
    }

    /**
     * Walks the fragment tree depth-first, because ConversationFragment can sit in a child manager
     * below MainActivity's own fragments.
     */
    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    private fun row(list: ConversationFragment, id: String): View {
        // Measures with an exact 1080×4000 spec (1 shl 30 is MeasureSpec.EXACTLY) and lays out, so
        // the RecyclerView binds rows that findViewHolderForAdapterPosition can return.
        list.rvList.measure(1080 or (1 shl 30), 4000 or (1 shl 30)); list.rvList.layout(0, 0, 1080, 4000)
        stage.idleFor(100)
        // Adapter position is the data index plus the header count; for example, index 2 with one
        // header gives position 3. A missing id gives -1 here, and the lookup below then fails.
        val position = list.adapter.data.indexOfFirst { it.userId == id } + list.adapter.headerLayoutCount
        return list.rvList.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun pinDeleteAndSearch() {
        // Alice is a member (pinning is for members): matched with Bob, a message from Frank, one to Dave.
        store.users["1001"]!!["member"] = 1
        store.users["1001"]!!["agreeGuidelines"] = 1
        // Times in seconds: the message from 1006 at now - 100 is older than the one to 1004 at
        // now - 50, which fixes the expected order below.
        val now = System.currentTimeMillis() / 1000
        messages += mutableMapOf("from" to "1006", "to" to "1001", "message" to "Hi Alice", "time" to now - 100, "test" to "conv")
        messages += mutableMapOf("from" to "1001", "to" to "1004", "message" to "Hi Dave", "time" to now - 50, "test" to "conv")
        // With no local user or token, launch starts at sign-in.
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(2000)
        stage.passLockGuide()
        val main = stage.current as MainActivity
        stage.click("navigation_message")
        stage.idleFor(2000)
        // single() also checks that exactly one ConversationFragment is in the tree.
        val list = fragments(main.supportFragmentManager).filterIsInstance<ConversationFragment>().single()
        // newest message first (Bob's place depends on what earlier tests sent him), the team's channel ("1") last
        assertEquals(listOf("1004", "1006", "1"), list.adapter.data.map { it.userId }.filter { it != "1002" })
        // 1002 only has to be present; its place is not checked.
        assertTrue(list.adapter.data.any { it.userId == "1002" })
        assertTrue(row(list, "1006").findViewById<android.widget.TextView>(R.id.tvUsername).text.contains("Frank", true))

        row(list, "1002").findViewById<View>(R.id.llPin).performClick()
        stage.idleFor(1500)
        // After pinning, 1002 is first and the others keep their order.
        assertEquals(listOf("1002", "1004", "1006", "1"), list.adapter.data.map { it.userId })
        // A missing or non-numeric topTime reads as 0, which fails the check.
        assertTrue("the server keeps the pin", ((chatState["1001" to "1002"]?.get("topTime") as? Number)?.toLong() ?: 0) > 0)

        // Delete asks for confirmation, and Continue confirms it.
        row(list, "1006").findViewById<View>(R.id.llDelete).performClick()
        stage.settle()
        stage.click("\"Continue\"")
        stage.idleFor(1500)
        assertEquals(listOf("1002", "1004", "1"), list.adapter.data.map { it.userId })
        // Fetching the same list straight from the API shows the deletion reached the server, not
        // just the adapter.
        assertEquals(listOf("1002", "1004", "1"), ChatApiService.chat_api.chatUsers(1).blockingFirst().data!!.map { it.userId })

        stage.click("ivConversationSearch")
        val search = stage.current as ChatSearchActivity
        // A short lower-case query that must still find only 1004.
        stage.type("etChatSearch", "dav")
        stage.idleFor(1500)
        val found = search.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvChatSearchList).adapter as ChatListProviderMultiAdapter
        assertEquals(listOf("1004"), found.data.map { it.userId })

        // Alice signs out and in again, three times: each time her list takes Bob's newest message
        stage.click("tvChatSearchCancel")
        // Each round signs out, seeds a newer message from 1002 at now + round, signs in and
        // checks that the row shows that text.
        repeat(3) { round ->
            stage.click("navigation_profile")
            stage.click("settingLayer")
            stage.click("sign_out")
            stage.click("\"Exit\"")
            stage.idleFor(1500)
            // Seeded while signed out, so only a fresh load after sign-in can show it.
            messages += mutableMapOf("from" to "1002", "to" to "1001", "message" to "Hi again $round", "time" to now + round, "test" to "conv")
            stage.type("et_email", "alice@example.com")
            stage.type("et_password", "alice-pass-1")
            stage.click("next")
            stage.idleFor(2000)
            stage.click("navigation_message")
            stage.idleFor(2000)
            // Sign-in makes a new MainActivity, so the fragment has to be looked up again.
            val again = fragments((stage.current as MainActivity).supportFragmentManager).filterIsInstance<ConversationFragment>().single()
            assertEquals("Hi again $round", row(again, "1002").findViewById<android.widget.TextView>(R.id.tvLastMessage).text.toString())
        }
    }

    @Test
    fun searchKeepsAndDeletesTheLastFound() {
        store.users["1001"]!!["agreeGuidelines"] = 1
        messages += mutableMapOf("from" to "1001", "to" to "1004", "message" to "Hi Dave", "time" to System.currentTimeMillis() / 1000, "test" to "conv")
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(2000)
        stage.passLockGuide()
        stage.click("navigation_message")
        stage.idleFor(2000)
        stage.click("ivConversationSearch")
        stage.type("etChatSearch", "dav")
        stage.idleFor(1500)
        // Typed again with a trailing space; the result must still be the single row for 1004.
        stage.type("etChatSearch", "dav ")
        stage.idleFor(1500)
        val found = (stage.find("rvChatSearchList") as androidx.recyclerview.widget.RecyclerView).adapter as ChatListProviderMultiAdapter
        assertEquals(listOf("1004"), found.data.map { it.userId })

        // Holding the found row's name starts the delete that Continue then confirms.
        stage.hold("tvUsername")
        stage.click("\"Continue\"")
        stage.idleFor(1500)
        // The search result is empty locally, and the next line checks the server list no longer
        // has 1004.
        assertTrue(found.data.isEmpty())
        assertTrue(ChatApiService.chat_api.chatUsers(1).blockingFirst().data!!.none { it.userId == "1004" })
    }
}
