/*
 * Covers topic rooms and event invites as user 1001 with a live socket. The before hook resets
 * rooms t88 (owned by 1002) and t89 (owned by 1001) in the server store and connects. The after
 * hook disconnects and removes the matches, invite messages and event invite the tests add. Tests
 * start screens with explicit intents or host list fragments. They then check membership sets,
 * message and invite stores, and adapter fields.
 */
package com.ralrofen.message

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.Host
import com.ralrofen.discover.host
import com.ralrofen.message.activity.ChatRoomOptionActivity
import com.ralrofen.message.activity.ChatRoomTopicDetailsActivity
import com.ralrofen.message.activity.ChatRoomTopicInviteActivity
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.fragment.ChatRoomTopicDetailsFragment
import com.ralrofen.message.fragment.MyJoinedTopicChatroomFragment
import com.ralrofen.message.fragment.MyTopicChatroomFragment
import com.ralrofen.moment.ui.companion.CompanionFragment
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import ok.WsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** Alice joins, talks in, quits and dismisses topic rooms, invites a match, and lists her rooms. */
class TopicRoomTest : AppTest() {

    private val store get() = StandIn.server!!.store
    private val rooms get() = store.bag("topicRooms") { mutableListOf<MutableMap<String, Any?>>() }
    private val roomMessages get() = store.bag("chatRoomMessages") { mutableListOf<MutableMap<String, Any?>>() }

    @Suppress("UNCHECKED_CAST")
    private fun members(id: String) = rooms.first { it["roomId"] == id }["members"] as MutableSet<String>

    @Before
    fun aliceOnline() {
        val token = store.issueToken("1001")
        UserManager.getInstance().accessToken = AccessToken(accessToken = token)
        UserManager.getInstance().user = UserEntity(userId = "1001", username = "Alice", gender = 2)
        // Removes old copies first, so each test starts with exactly one of each room and its
        // original members.
        rooms.removeAll { it["roomId"] == "t88" || it["roomId"] == "t89" }
        rooms += mutableMapOf("roomId" to "t88", "ownerId" to "1002", "title" to "Hikers", "description" to "Trails near Denver",
            "coverId" to "", "order_value" to 88, "members" to mutableSetOf("1002"))
        rooms += mutableMapOf("roomId" to "t89", "ownerId" to "1001", "title" to "Book club", "description" to "One novel a month",
            "coverId" to "", "order_value" to 89, "members" to mutableSetOf("1001"))
        // The socket uses the same token as the REST calls.
        WsManager.init(Host.IM_CONNECT_URL_PREFIX + token).startConnect()
        stage.idleFor(1000)
    }

    @After
    fun offline() {
        WsManager.getDefault()?.stopConnect()
        // Removes both directions of the 1001 to 1004 match that the invite tests add.
        store.matches -= setOf("1001" to "1004", "1004" to "1001")
        // Removes the messages of types "44" and "48" that 1001 sent.
        store.bag("messages") { mutableListOf<MutableMap<String, Any?>>() }.removeAll { it["from"] == "1001" && it["type"] in setOf("44", "48") }
        // Removes the invite triple for event c4 from 1001 to 1004.
        store.bag("companionInvites") { mutableSetOf<Triple<String, String, String>>() }.remove(Triple("c4", "1001", "1004"))
    }

    private fun openRoom(id: String, title: String, owner: String): ChatRoomTopicDetailsFragment {
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from the application
        // context.
        app.startActivity(Intent(app, ChatRoomTopicDetailsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("CHAT_ROOM_GROUP_ID", id).putExtra("CHAT_ROOM_GROUP_TITLE", title).putExtra("CHAT_ROOM_TOPIC_OWNER_ID", owner))
        stage.idleFor(2000)
        // single() also checks that the activity hosts exactly one details fragment.
        return (stage.current as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<ChatRoomTopicDetailsFragment>().single()
    }

    @Test
    fun joinTalkSeeMembersQuitAndDismiss() {
        val hikers = openRoom("t88", "Hikers", "1002")
        // Membership is checked on the server straight after opening, before anything is sent.
        assertTrue("opening the room joins it", "1001" in members("t88"))
        stage.type("etInput", "Hello hikers")
        stage.click("tvSend")
        stage.idleFor(1500)
        // The message must be stored with groupType topic and the room id as groupId.
        assertTrue(roomMessages.any { it["groupType"] == "topic" && it["groupId"] == "t88" && it["senderId"] == "1001" && it["content"] == "Hello hikers" })

        app.startActivity(Intent(app, ChatRoomOptionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("CHAT_ROOM_GROUP_ID", "t88").putExtra("CHAT_ROOM_TYPE", "topic"))
        stage.idleFor(2000)
        // The first BaseListFragment in the option screen holds the member list.
        val list = (stage.current as FragmentActivity).supportFragmentManager.fragments.first { it is BaseListFragment<*> }
            .let { (it as BaseListFragment<*>).rvList }
        @Suppress("UNCHECKED_CAST")
        val shown = (list.adapter as BaseQuickAdapter<ListUserEntity, *>).data.map { it.userId }
        assertTrue("the members list has Bob and Alice", shown.containsAll(listOf("1001", "1002")))
        stage.back()

        // In a room owned by 1002, the edit menu offers QUIT CHATROOM, and YES confirms it.
        hikers.editTopicRoom()
        stage.settle()
        stage.click("\"QUIT CHATROOM\"")
        stage.click("\"YES\"")
        stage.idleFor(1500)
        assertFalse("Alice quit", "1001" in members("t88"))

        // t89 is owned by 1001, so DISMISS is offered; the second DISMISS click confirms it.
        val bookClub = openRoom("t89", "Book club", "1001")
        bookClub.editTopicRoom()
        stage.settle()
        stage.click("\"DISMISS\"")
        stage.click("\"DISMISS\"")
        stage.idleFor(1500)
        assertTrue("the room is gone", rooms.none { it["roomId"] == "t89" })
    }

    @Test
    fun inviteAMatchToMyRoom() {
        // The match is stored in both directions.
        store.matches += "1001" to "1004"; store.matches += "1004" to "1001"
        app.startActivity(Intent(app, ChatRoomTopicInviteActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("CHAT_ROOM_GROUP_ID", "t89").putExtra("CHAT_ROOM_GROUP_TITLE", "Book club").putExtra("CHAT_ROOM_TOPIC_OWNER_ID", "1001"))
        stage.idleFor(2000)
        val list = stage.find("rv_list") as RecyclerView
        // An exact layout with MeasureSpec.EXACTLY, so the rows exist for
        // findViewHolderForAdapterPosition.
        list.measure(1080 or (1 shl 30), 4000 or (1 shl 30)); list.layout(0, 0, 1080, 4000)
        ShadowLooper.idleMainLooper()
        @Suppress("UNCHECKED_CAST")
        val data = (list.adapter as BaseQuickAdapter<ChatUsersListEntity, *>).data
        val dave = data.indexOfFirst { it.userId == "1004" }
        assertTrue("my match is offered", dave >= 0)
        list.findViewHolderForAdapterPosition(dave)!!.itemView.findViewById<android.view.View>(R.id.tvInvite).performClick()
        stage.idleFor(1500)
        // The server keeps the invite as a (room, user) pair.
        assertTrue(("t89" to "1004") in store.bag("topicRoomInvites") { mutableSetOf<Pair<String, String>>() })
        // The adapter item itself flips invitedRoom to 1 after the click.
        assertEquals(1, data[dave].invitedRoom)
    }

    /** A match invited to my event from its Invite button is on its invites and gets the invite in our chat. */
    @Test
    fun inviteAMatchToAnEvent() {
        store.matches += "1001" to "1004"; store.matches += "1004" to "1001"
        // host(...) attaches the fragment, and the idle lets its list load.
        val events = host(CompanionFragment()).also { stage.idleFor(1500) }
        events.rvList.measure(1080 or (1 shl 30), 8000 or (1 shl 30)); events.rvList.layout(0, 0, 1080, 8000)
        // The position is the index of event c4 plus the header count. If c4 is missing, -1 points
        // at a header or an invalid position and this step fails.
        events.rvList.findViewHolderForAdapterPosition(events.adapter.data.indexOfFirst { it.companionId == "c4" } + events.adapter.headerLayoutCount)!!
            .itemView.findViewById<android.view.View>(com.ralrofen.moment.R.id.ll_requestJoin).performClick()
        events.requireActivity().window.decorView.visibility = android.view.View.GONE
        stage.follow()
        stage.idleFor(2000)
        assertTrue(stage.current is ChatRoomTopicInviteActivity)
        val list = stage.find("rv_list") as RecyclerView
        list.measure(1080 or (1 shl 30), 4000 or (1 shl 30)); list.layout(0, 0, 1080, 4000)
        ShadowLooper.idleMainLooper()
        @Suppress("UNCHECKED_CAST")
        val data = (list.adapter as BaseQuickAdapter<ChatUsersListEntity, *>).data
        val dave = data.indexOfFirst { it.userId == "1004" }
        list.findViewHolderForAdapterPosition(dave)!!.itemView.findViewById<android.view.View>(R.id.tvInvite).performClick()
        stage.idleFor(1500)
        @Suppress("UNCHECKED_CAST")
        val invites = store.bag("companions") { mutableListOf<MutableMap<String, Any?>>() }.first { it["companionId"] == "c4" }["invites"] as MutableSet<String>
        assertTrue("1004" in invites)
        // Removes 1004 here because the after hook does not clear this set.
        invites -= "1004"
        // A type "48" message to 1004 must have been kept as the chat side of the invite.
        assertTrue(store.bag("messages") { mutableListOf<MutableMap<String, Any?>>() }.any { it["from"] == "1001" && it["to"] == "1004" && it["type"] == "48" })
        assertEquals(1, data[dave].invitedRoom)
    }

    @Test
    fun myCreatedAndJoinedRooms() {
        // 1001 is added to t88 directly in the store, without opening the room.
        members("t88") += "1001"
        val created = host(MyTopicChatroomFragment())
        val joined = host(MyJoinedTopicChatroomFragment())
        stage.idleFor(2000)
        // Items are cast to ChatRoomTopicListEntity because the fragment's adapter type is a
        // wildcard.
        fun ids(f: BaseListFragment<*>) = f.adapter.data.map { (it as com.ralrofen.common.data.entity.ChatRoomTopicListEntity).roomId }
        assertTrue("t89" in ids(created))
        // t88 belongs to 1002, so it must appear only in the joined list.
        assertFalse("t88" in ids(created))
        assertTrue("t88" in ids(joined))
    }
}
