/*
 * Signs Alice in through the app's chat socket and connects Bob on a separate OkHttp socket, so
 * each room test can speak from both sides. Bob's frames are collected as they arrive, and the
 * server's chatRoomMessages list shows what was kept. Rooms are hosted with host, messages are
 * typed into etInput and sent with tvSend, and rows are read from the room adapter. Afterwards
 * both sockets close, Alice's blocks are removed, and her hiddenGender goes back to 0 on the
 * server.
 */
package com.ralrofen.message

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.Host
import com.ralrofen.discover.host
import com.ralrofen.message.adapter.ChatRoomMessageAdapter
import com.ralrofen.message.fragment.ChatRoomAnonymousFragment
import com.ralrofen.message.fragment.ChatRoomCommonFragment
import com.ralrofen.message.fragment.ChatRoomFemaleFragment
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import ok.WsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Alice in the chat rooms over the chat socket, Bob on a socket of his own; what is
 * said reaches the others and the server keeps it.
 */
class ChatRoomTest : AppTest() {

    private val store get() = StandIn.server!!.store
    private val roomMessages get() = store.bag("chatRoomMessages") { mutableListOf<MutableMap<String, Any?>>() }
    /**
     * Bob's own raw socket, apart from the WsManager connection the app uses for Alice.
     */
    private var bob: WebSocket? = null
    /**
     * OkHttp calls onMessage on its own thread while the test reads on the main thread, hence the
     * copy-on-write list.
     */
    private val bobFrames = CopyOnWriteArrayList<String>()

    @Before
    fun aliceAndBobOnline() {
        val token = store.issueToken("1001")
        UserManager.getInstance().accessToken = AccessToken(accessToken = token)
        UserManager.getInstance().user = UserEntity(userId = "1001", username = "Alice", gender = 2)
        // Bob connects to the same IM prefix with a token of his own.
        bob = OkHttpClient().newWebSocket(Request.Builder().url(Host.IM_CONNECT_URL_PREFIX + store.issueToken("1002")).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    bobFrames += text
                }
            })
        WsManager.init(Host.IM_CONNECT_URL_PREFIX + token).startConnect()
        stage.idleFor(1000)
    }

    @After
    fun offline() {
        WsManager.getDefault()?.stopConnect()
        // Close code 1000 is the WebSocket normal closure.
        bob?.close(1000, null)
        store.blocks.removeAll { it.first == "1001" }
        // The server flag is reset here, because hiddenGenderIsShownAgainBeforeTalking sets it.
        store.users["1001"]!!["hiddenGender"] = 0
    }

    /**
     * Bob joins the group and then speaks in it, using say_to_anonymous_group only for the
     * anonymous room. [extra] is pasted raw into the JSON, so it must start with a comma, as in
     * the anonymous test.
     */
    private fun bobSays(groupType: String, text: String, extra: String = "") {
        bob!!.send("{\"type\":\"join_group\",\"group_type\":\"$groupType\"}")
        bob!!.send("{\"type\":\"${if (groupType == "anonymous") "say_to_anonymous_group" else "say_to_group"}\",\"group_type\":\"$groupType\"," +
            "\"group_id\":\"$groupType\",\"content\":\"$text\",\"msg_type_id\":1$extra}")
        stage.idleFor(1500)
    }

    /**
     * The content of every row the room's adapter holds, in order.
     */
    private fun shown(room: ChatRoomCommonFragment): List<String> =
        (room.requireView().findViewById<RecyclerView>(R.id.rv_list).adapter as ChatRoomMessageAdapter).data.map { it.item.content }

    private fun say(room: ChatRoomCommonFragment, text: String) {
        room.requireView().findViewById<EditText>(R.id.etInput).setText(text)
        room.requireView().findViewById<android.view.View>(R.id.tvSend).performClick()
        stage.idleFor(1500)
    }

    @Test
    fun groupRoomMessagesGoBothWaysAndBlockTakesTheSenderOut() {
        val room = host(ChatRoomCommonFragment())
        stage.idleFor(1500)
        bobSays("common", "Hello room from Bob")
        assertTrue("Bob's message shows", "Hello room from Bob" in shown(room))
        say(room, "Hi Bob")
        assertTrue(roomMessages.any { it["senderId"] == "1001" && it["groupType"] == "common" && it["content"] == "Hi Bob" })
        assertTrue("Bob gets it", bobFrames.any { "Hi Bob" in it })

        // Report opens the report screen with Bob's id; block takes his messages out
        val bobsMessage = (room.requireView().findViewById<RecyclerView>(R.id.rv_list).adapter as ChatRoomMessageAdapter).data
            .first { it.item.content == "Hello room from Bob" }.item
        @Suppress("UNCHECKED_CAST")
        val routes = Class.forName("com.alibaba.android.arouter.core.Warehouse").getDeclaredField("routes")
            .apply { isAccessible = true }.get(null) as MutableMap<String, RouteMeta>
        routes.putIfAbsent("/setting/report_feedback",
            RouteMeta.build(RouteType.ACTIVITY, com.ralrofen.discover.Host::class.java, "/setting/report_feedback", "setting", null, -1, Int.MIN_VALUE))
        room.doReport(bobsMessage)
        stage.idleFor(500)
        // The report screen gets Bob's id under user_id.
        assertEquals("1002", stage.current!!.intent.getStringExtra("user_id"))
        stage.back()
        room.doBlock(bobsMessage)
        // settle lets the block dialog appear before its confirm button is clicked.
        stage.settle()
        stage.click("tv_block_confirm")
        stage.idleFor(1500)
        // The block is kept in the server's store as the pair of blocker and blocked.
        assertTrue(("1001" to "1002") in store.blocks)
        assertFalse("Bob's messages leave the room", "Hello room from Bob" in shown(room))
    }

    @Test
    fun hiddenGenderIsShownAgainBeforeTalking() {
        // Alice's gender is hidden both in the server's record and on the local user.
        store.users["1001"]!!["hiddenGender"] = 1
        UserManager.getInstance().user!!.hiddenGender = 1
        val room = host(ChatRoomCommonFragment())
        stage.idleFor(1500)
        say(room, "Anyone here?")
        // While hidden, tapping send puts nothing in the server's list.
        assertFalse("nothing goes out while hidden", roomMessages.any { it["content"] == "Anyone here?" })
        stage.click("\"UNHIDE\"")
        stage.idleFor(1500)
        // UNHIDE clears the flag in the server's record, and after that the same text goes out.
        assertEquals(0, (store.users["1001"]!!["hiddenGender"] as Number).toInt())
        say(room, "Anyone here?")
        assertTrue(roomMessages.any { it["senderId"] == "1001" && it["content"] == "Anyone here?" })
    }

    @Test
    fun anonymousRoomKeepsNamesAndSendsARevealRequest() {
        val room = host(ChatRoomAnonymousFragment())
        stage.idleFor(2000)
        // Bob's frame carries the anonymous name Quiet Fox in place of his identity.
        bobSays("anonymous", "Guess who", ",\"anonymous_name\":\"Quiet Fox\"")
        assertTrue("Guess who" in shown(room))
        // No frame that Bob receives with his text carries his fromUid.
        assertFalse("the sender stays unknown", bobFrames.any { "Guess who" in it && "\"fromUid\":\"1002\"" in it })
        say(room, "Hello stranger")
        val mine = roomMessages.last { it["senderId"] == "1001" }
        assertEquals("anonymous", mine["groupType"])
        // The anonymous name must be non-empty and must differ from Alice's username.
        assertTrue("said under a made-up name", mine["anonymousName"].toString().isNotEmpty() && mine["anonymousName"] != "Alice")
        room.requestAccessProfile("1002", "Quiet Fox", null)
        stage.idleFor(1500)
        // The reveal request is kept as the pair of asker and target.
        assertTrue(("1001" to "1002") in store.bag("anonymousProfileRequests") { mutableSetOf<Pair<String, String>>() })
    }

    @Test
    fun ladiesRoomIsForWomen() {
        val room = host(ChatRoomFemaleFragment())
        stage.idleFor(1500)
        say(room, "Ladies only")
        assertTrue(roomMessages.any { it["senderId"] == "1001" && it["groupType"] == "female_group" && it["content"] == "Ladies only" })
        bobSays("female_group", "Let me in")
        // The server keeps nothing from Bob in female_group and sends him a frame with
        // group_error.
        assertFalse("Bob is not let in", roomMessages.any { it["senderId"] == "1002" && it["groupType"] == "female_group" })
        assertTrue(bobFrames.any { "group_error" in it })
    }
}
