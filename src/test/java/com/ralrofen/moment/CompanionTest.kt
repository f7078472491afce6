package com.ralrofen.moment

import android.app.AlertDialog
import android.view.View
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.Host
import com.ralrofen.common.router.go
import com.ralrofen.discover.host
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.db.MessageRepository
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.moment.ui.companion.CompanionCommentClick
import com.ralrofen.moment.ui.companion.CompanionFragment
import com.ralrofen.run.AppTest
import kotlinx.coroutines.runBlocking
import ok.WsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** A fun event created from its form, and comments and replies on an event; a join request answered in the chat, also one that comes while the chat is open. */
class CompanionTest : AppTest() {

    private fun events() = store.bag("companions") { mutableListOf<MutableMap<String, Any?>>() }

    private fun comments() = store.bag("companionComments") { mutableListOf<MutableMap<String, Any?>>() }

    /** Opens the comments of event [id] as its list row does. */
    private fun openComments(id: String) {
        val list = host(CompanionFragment()).also { stage.idleFor(1500) }
        val event = list.adapter.data.first { it.companionId == id }
        list.requireActivity().window.decorView.visibility = View.GONE
        CompanionCommentClick(event)(list.requireView())
        stage.follow()
        stage.idleFor(1000)
    }

    @Test
    fun commentsAndRepliesOnAnEvent() {
        signIn("1001")
        openComments("c1")
        stage.type("et_comment", "   ")
        assertFalse(stage.find("tv_post")!!.isEnabled)
        stage.type("et_comment", "Count me in for Saturday!")
        stage.click("tv_post")
        stage.idleFor(1500)
        val mine = comments().single { it["companionId"] == "c1" }
        assertEquals("Count me in for Saturday!", mine["content"])
        stage.closeAll()

        signIn("1002")
        openComments("c1")
        assertTrue(stage.find("\"Count me in for Saturday!\"") != null)
        stage.click("tvReply")
        stage.type("et_comment", (stage.find("et_comment") as android.widget.TextView).text.toString() + " See you at the gym.")
        stage.click("tv_post")
        stage.idleFor(1500)
        val reply = comments().single { it["parentId"] == mine["commentId"] }
        assertEquals("1002", reply["userId"])
        assertEquals(2, events().first { it["companionId"] == "c1" }["commentsCnt"])
        assertTrue(stage.find("\"COMMENTS (2)\"") != null)
    }

    @Test
    fun anEventIsCreatedFromTheForm() {
        signIn("1002")
        UserManager.getInstance().user!!.location =
            LocationEntity(countryId = "1", country = "United States", stateId = "6", state = "CO", cityId = "101", city = "Denver")
        go("/moment/addCompanion", app)
        stage.follow()
        stage.idleFor(500)
        stage.click("ll_content")
        stage.type("etType", "Board games night")
        stage.click("tv_save")
        stage.type("et_title", "Board games at my place")
        stage.type("et_content", "Bring your favourite game; snacks and drinks are on me. We start at seven sharp.")
        stage.click("startContainer")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        stage.click("endContainer")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        stage.settle()
        stage.click("size_content")
        stage.click("\"Group\"")
        stage.click("\"POST\"")
        stage.idleFor(1500)
        val made = events().first { it["title"] == "Board games at my place" }
        assertEquals("1002", made["userId"])
        assertEquals("Denver", (made["destination"] as Map<*, *>)["city"])
        assertEquals(4, made["inviteType"])
        // Bob's own events are counted by the events test: this one goes again.
        events().remove(made)
    }

    @Test
    fun anAcceptedJoinRequestStillReadsAnsweredInTheReopenedChat() {
        // Bob asks to join Alice's bike ride (c4, the host lets each guest in): the request reaches her chat
        signIn("1002")
        ApiService.api.requestCompanion("c4", "Can I ride along?", 1).blockingFirst()
        signIn("1001")
        // the server's message ids are list positions, used again once a test's messages leave it: the rows the app
        // stored in earlier tests go too
        runBlocking { MessageRepository.getInstance().deleteMessageAllDb() }
        val openChat = { row: String ->
            go("/message/messageChat", app, param = { withString("chat_user_item_data_key", JsonUtil.toJson(ChatUsersListEntity(userId = "1002", username = "Bob"))) })
            stage.follow()
            // the chat's rows come from the server: wait for the row as long as a busy machine needs
            repeat(40) { if (stage.find(row) == null) stage.idleFor(500) }
        }
        val ride = events().first { it["companionId"] == "c4" }
        try {
            openChat("ll_requestJoin")
            stage.click("ll_requestJoin")
            stage.idleFor(1500)
            assertTrue("1002" in ride["attendees"] as Set<*>)
            stage.closeAll()
            openChat("\"Attending\"")
            assertEquals("Attending", (stage.find("tv_attend") as android.widget.TextView).text.toString())
        } finally {
            store.bag("messages") { mutableListOf<MutableMap<String, Any?>>() }.removeAll { it["from"] == "1002" && it["type"] == "33" }
            @Suppress("UNCHECKED_CAST")
            (ride["attendees"] as MutableSet<String>) -= "1002"
        }
    }

    @Test
    fun aJoinRequestThatComesWhileTheChatIsOpenCanBeAccepted() {
        signIn("1001")
        runBlocking { MessageRepository.getInstance().deleteMessageAllDb() }
        WsManager.init(Host.IM_CONNECT_URL_PREFIX + UserManager.getInstance().accessToken!!.accessToken).startConnect()
        stage.idleFor(1000)
        go("/message/messageChat", app, param = { withString("chat_user_item_data_key", JsonUtil.toJson(ChatUsersListEntity(userId = "1002", username = "Bob"))) })
        stage.follow()
        stage.idleFor(1500)
        try {
            // Bob asks to join the bike ride while Alice has their chat open: the request comes over the chat socket
            signIn("1002")
            ApiService.api.requestCompanion("c4", "Can I ride along?", 1).blockingFirst()
            signIn("1001")
            repeat(20) { if (stage.find("ll_requestJoin") == null) stage.idleFor(500) }
            assertTrue("the request shows its event with Accept", stage.find("ll_requestJoin") != null)
        } finally {
            WsManager.getDefault()?.stopConnect()
            store.bag("messages") { mutableListOf<MutableMap<String, Any?>>() }.removeAll { it["from"] == "1002" && it["type"] == "33" }
            @Suppress("UNCHECKED_CAST")
            (events().first { it["companionId"] == "c4" }["requests"] as MutableSet<String>) -= "1002"
        }
    }
}
