/*
 * Drives ChatFragment for signed-in user 1001 against the server's store over REST and the chat
 * socket, checking both what the server keeps and what the chat rows show. Each test first gets a
 * fresh token, a local user, an emptied local message database and an open socket. Chats are built
 * by hosting ChatFragment in a plain FragmentActivity whose ChatUsersListViewModel holds the
 * partner, and rows are found by forcing a layout and mapping adapter data to view holders.
 * Afterwards every opened chat is destroyed, the socket stops, and messages and winks added during
 * the test are taken back out of the store.
 */
package com.ralrofen.message

import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.ItemsCacheManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.Host
import com.ralrofen.message.activity.ChatSelectThemeActivity
import com.ralrofen.message.activity.SurveyUserOriginActivity
import com.ralrofen.message.adapter.ConversationProviderMultiAdapter
import com.ralrofen.message.db.MessageRepository
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.entity.StickerIconInfo
import com.ralrofen.message.fragment.ChatFragment
import com.ralrofen.message.fragment.ConversationAndUnreadMessageFragment
import com.ralrofen.message.fragment.ConversationFragment
import com.ralrofen.message.fragment.MessageStickerFragment
import com.ralrofen.message.msgenum.MessageReactionTypeIdEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ChatUsersListViewModel
import com.ralrofen.message.viewmodel.SendMessageStickerModel
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import kotlinx.coroutines.runBlocking
import ok.WsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * A wink in the chat (winks and greeting cards from it), a private album request and an event invite answered, the chat history (replies and
 * reactions come back) and message menu (reply, react, unsend), and the chat screen's ways into stickers, themes, the
 * survey and the team channel.
 */
class ChatActionsTest : AppTest() {

    /**
     * Read through StandIn.server on each use, so every access sees the current server's store.
     */
    private val store get() = StandIn.server!!.store
    private val messages get() = store.bag("messages") { mutableListOf<MutableMap<String, Any?>>() }
    private val winks get() = store.bag("winks") { mutableListOf<MutableMap<String, Any?>>() }
    /**
     * Alice's token; tests that act as Bob switch the access token and then put this one back.
     */
    private lateinit var token: String
    /**
     * A shallow copy of the message list taken before each test; closeSocket compares by identity
     * against it.
     */
    private lateinit var before: List<MutableMap<String, Any?>>
    /**
     * Controllers of the activities built by chat, kept so closeSocket can destroy them.
     */
    private val opened = mutableListOf<ActivityController<FragmentActivity>>()

    @Before
    fun signedInAsAlice() {
        token = store.issueToken("1001")
        UserManager.getInstance().accessToken = AccessToken(accessToken = token)
        // Alice gets a verified profile with one photo.
        UserManager.getInstance().user = UserEntity(userId = "1001", username = "Alice", gender = 2, verified = 1,
            photos = mutableListOf(PhotoEntity(id = "1", url = "https://img/1001.jpg", userId = "1001")))
        // Old winks in either direction would let the wink assertions pass without anything being
        // sent.
        winks.removeAll { it["from"] == "1001" || it["to"] == "1001" }
        before = messages.toList()
        // the server's message ids are list positions, used again once a test's messages leave it: the rows the app
        // stored in earlier tests go too
        runBlocking { MessageRepository.getInstance().deleteMessageAllDb() }
        // The socket URL is the IM prefix with Alice's token appended; the wait gives the
        // connection time to open.
        WsManager.init(Host.IM_CONNECT_URL_PREFIX + token).startConnect()
        stage.idleFor(1000)
    }

    @After
    fun closeSocket() {
        // the chats and the Messages list built here go, so that they answer no later test's socket frames
        opened.forEach { it.destroy() }
        // getDefault may return null, so the safe call skips stopping when no manager exists.
        WsManager.getDefault()?.stopConnect()
        // the messages these tests sent leave the server (other tests count Alice's conversations)
        messages.removeAll { m -> before.none { it === m } }
        winks.removeAll { it["from"] == "1001" || it["to"] == "1001" }
    }

    private fun chat(with: ChatUsersListEntity): ChatFragment {
        // The controller goes into opened before the activity is used, so it is destroyed even
        // when the test fails later.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().also { opened += it }.get()
        // The partner is set in the activity-scoped view model before the fragment is added, so it
        // is there when ChatFragment starts.
        ViewModelProvider(activity)[ChatUsersListViewModel::class.java].chatUsersListItem.value = with
        val fragment = ChatFragment.newInstance("Message_List")
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // The wait lets the chat history load and the rows fill.
        stage.idleFor(2000)
        return fragment
    }

    /** The shown row of the message matching [which]. */
    private fun row(chat: ChatFragment, which: (com.ralrofen.message.entity.ChatMessageViewEntity) -> Boolean): View {
        val list = chat.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvList)
        // Both sizes carry 1 shl 30, the exact measure mode, so the list lays out at 1080 by 4000
        // pixels with no parent.
        list.measure(1080 or (1 shl 30), 4000 or (1 shl 30)); list.layout(0, 0, 1080, 4000)
        ShadowLooper.idleMainLooper()
        // Adapter positions count the header rows, so with one header an entry at data index 3
        // sits at position 4; no match gives index -1, no holder, and the !! throws.
        return list.findViewHolderForAdapterPosition(chat.adapter.data.indexOfFirst(which) + chat.adapter.headerLayoutCount)!!.itemView
    }

    /**
     * A row's sender is read from webSocketData when it has one, else from the entity's own
     * fromUid, so rows from both sources are matched.
     */
    private fun isWink(from: String) = { it: com.ralrofen.message.entity.ChatMessageViewEntity ->
        ConversationProviderMultiAdapter.typeOf(it) == MessageTypeIdEnum.WINK.value && (it.webSocketData?.fromUid ?: it.fromUid) == from
    }

    @Test
    fun aWinkShowsInTheChatAndIsWinkedBack() {
        // Bob winks at Alice
        UserManager.getInstance().accessToken = AccessToken(accessToken = store.issueToken("1002"))
        ApiService.api.sendWink("1001", "1002", null, "2").blockingFirst()
        // Alice's token is back before the chat opens, so the chat loads as her.
        UserManager.getInstance().accessToken = AccessToken(accessToken = token)

        val chat = chat(ChatUsersListEntity(userId = "1002", username = "Bob"))
        assertTrue("Bob's wink is a wink row", chat.adapter.data.any(isWink("1002")))
        // The reply button on Bob's wink row sends Alice's wink back.
        row(chat, isWink("1002")).findViewById<View>(R.id.btn_conversation_reply).performClick()
        stage.idleFor(2000)
        assertTrue("the server keeps Alice's wink", winks.any { it["from"] == "1001" && it["to"] == "1002" && it["kind"] == "wink" })
        assertTrue("and the chat shows it", chat.adapter.data.any(isWink("1001")))
    }

    @Test
    fun winkAndGreetingCardGoFromTheChat() {
        // greeting cards are for members: Alice is one by test code
        UserManager.getInstance().user!!.member = 1
        // The wink items are requested before the wink dialog is opened, and the test picks the
        // first of them from the dialog's list.
        ItemsCacheManager.getInstance().requestWink()
        chat(ChatUsersListEntity(userId = "1002", username = "Bob"))
        stage.click("\"Wink\"")
        stage.idleFor(800)
        stage.click("tv_tab_basic")
        stage.idleFor(300)
        (stage.find("recycler_wink_dialog") as androidx.recyclerview.widget.RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        stage.idleFor(1500)
        assertTrue("the server keeps the wink", winks.any { it["from"] == "1001" && it["to"] == "1002" && it["kind"] == "wink" })

        // The dialog is opened a second time for the greeting card.
        stage.click("\"Wink\"")
        stage.idleFor(800)
        stage.click("tv_send_greeting_card")
        stage.idleFor(1500)
        assertTrue("and the greeting card", winks.any { it["from"] == "1001" && it["to"] == "1002" && it["kind"] == "greetingCard" })
    }

    @Test
    fun aMessageIsReactedToRepliedToAndUnsentFromItsMenu() {
        // Bob's message is put into the store one minute in the past before the chat opens, so it
        // arrives with the history.
        messages += mutableMapOf("from" to "1002", "to" to "1001", "type" to "1", "message" to "Coffee tomorrow?",
            "time" to System.currentTimeMillis() / 1000 - 60)
        // The server's own map, so the reaction written to it can be read back below.
        val asked = messages.last()
        val chat = chat(ChatUsersListEntity(userId = "1002", username = "Bob"))
        // A long click on the message text opens its menu; settle lets the menu appear before the
        // next click.
        val press = { content: String ->
            row(chat) { it.content == content }.findViewById<View>(R.id.tv_conversation).performLongClick()
            stage.settle()
        }

        press("Coffee tomorrow?")
        stage.click("tvReactionLove")
        stage.idleFor(1000)
        // The server records the reaction on the message map itself.
        assertEquals(MessageReactionTypeIdEnum.LOVE.value, asked["reactionType"])
        assertEquals("the row shows it", View.VISIBLE, row(chat) { it.content == "Coffee tomorrow?" }.findViewById<View>(R.id.img_reaction_first).visibility)

        press("Coffee tomorrow?")
        stage.click("ll_reply")
        chat.requireView().findViewById<EditText>(R.id.etInput).setText("Sure")
        chat.requireView().findViewById<View>(R.id.btnSend).performClick()
        stage.idleFor(1500)
        // Alice's reply is the last type 35 message from her, and its x_info carries the quoted
        // text.
        val reply = messages.last { it["from"] == "1001" && it["type"] == "35" }
        assertEquals("35", reply["type"])
        assertTrue(reply["x_info"].toString().contains("Coffee tomorrow?"))

        // Unsending needs the menu, then the confirmation; the server marks the reply map
        // recalled.
        press("Sure")
        stage.click("recall")
        stage.click("\"UNSEND\"")
        stage.idleFor(1000)
        assertEquals("unsent", 1, reply["recalled"])
    }

    @Test
    fun aPrivateAlbumRequestIsAnsweredInTheChat() {
        // Keyed by the pair owner and viewer; 1 marks access that was granted.
        val access = store.bag("privateAlbumAccess") { mutableMapOf<Pair<String, String>, Int>() }
        // Bob asks to see Alice's private album; the request's chat message (type 8) as the server keeps it
        UserManager.getInstance().accessToken = AccessToken(accessToken = store.issueToken("1002"))
        // Both requests are made with Bob's token, so they come from him.
        ApiService.api.actionPrivateAlbum("1001", "request").blockingFirst()
        // and invites her to his climbing meetup (c1): the invite's chat message (type 48)
        ApiService.api.companionInvite("c1", "1001").blockingFirst()
        UserManager.getInstance().accessToken = AccessToken(accessToken = token)
        // The two request messages are tagged so that the finally block can remove them.
        messages.last { it["from"] == "1002" && it["to"] == "1001" && it["type"] == "8" }["test"] = "request"
        messages.last { it["from"] == "1002" && it["to"] == "1001" && it["type"] == "48" }["test"] = "request"
        // finally undoes every store change the test makes, even when an assertion fails.
        try {
            val chat = chat(ChatUsersListEntity(userId = "1002", username = "Bob"))
            // the Messages list takes the pushes beside the chat (the answer's own type 9 too), as on the main screen
            val list = ConversationAndUnreadMessageFragment().also { chat.parentFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow() }
            stage.idleFor(1500)
            val isRequest = { it: com.ralrofen.message.entity.ChatMessageViewEntity ->
                ConversationProviderMultiAdapter.typeOf(it) == MessageTypeIdEnum.PRIVATE_ALBUM_REQUEST.value
            }
            // Accepting on the request row is what grants Bob access in the server's store.
            row(chat, isRequest).findViewById<View>(R.id.msgAcceptRequest).performClick()
            stage.idleFor(1500)
            assertEquals("Bob may see Alice's private album", 1, access["1001" to "1002"])
            // Gives the request row's button text and the visibility of its refused mark, compared
            // as one pair.
            val answer = { c: ChatFragment -> row(c, isRequest).let { it.findViewById<android.widget.TextView>(R.id.msgAcceptRequest).text.toString() to it.findViewById<View>(R.id.refused_access_private).visibility } }
            assertEquals("the request shows answered", "Accepted" to View.GONE, answer(chat))
            val isInvite = { it: com.ralrofen.message.entity.ChatMessageViewEntity ->
                ConversationProviderMultiAdapter.typeOf(it) == MessageTypeIdEnum.MESSAGE_TYPE_INVITE_COMPANION.value
            }
            row(chat, isInvite).findViewById<View>(R.id.ll_accept_invite).performClick()
            stage.idleFor(1500)
            assertEquals("the invite shows answered", "Attending", row(chat, isInvite).findViewById<android.widget.TextView>(R.id.tv_attend).text.toString())
            // The conversation entry for 1002 is taken from the Messages list's child
            // ConversationFragment.
            val listed = list.childFragmentManager.fragments.filterIsInstance<ConversationFragment>().single().adapter.data.first { it.userId == "1002" }
            // A new chat opened from that entry reloads the history, so this checks the answer as
            // the server sent it back.
            assertEquals("and still once the chat is reopened from the list", "Accepted" to View.GONE, answer(chat(listed)))
        } finally {
            messages.removeAll { it["test"] == "request" }
            access.remove("1001" to "1002")
            // The invite record and Alice's place in the c1 attendees are both taken out again,
            // since accepting the invite added her.
            store.bag("companionInvites") { mutableSetOf<Triple<String, String, String>>() }.remove(Triple("c1", "1002", "1001"))
            @Suppress("UNCHECKED_CAST")
            (store.bag("companions") { mutableListOf<MutableMap<String, Any?>>() }.first { it["companionId"] == "c1" }["attendees"] as MutableSet<String>) -= "1001"
        }
    }

    @Test
    fun repliesAndReactionsComeBackWithTheHistory() {
        val now = System.currentTimeMillis() / 1000
        // Erin's message carries a type 2 reaction by 1001 in the server's map, so the history
        // returns it as reacted to by the signed-in user.
        messages += mutableMapOf("from" to "1005", "to" to "1001", "type" to "1", "message" to "Dinner at eight?", "time" to now - 60,
            "reactionType" to 2, "reactedBy" to "1001", "test" to "history")
        // The reply's x_info holds the quoted text and the name that the chat must parse into
        // replyInfo.
        messages += mutableMapOf("from" to "1001", "to" to "1005", "type" to "35", "message" to "Yes!", "time" to now - 30,
            "x_info" to "{\"replyContent\":\"Dinner at eight?\",\"history_id\":\"m${messages.size}\",\"to_username\":\"Erin\"}", "test" to "history")
        try {
            val chat = chat(ChatUsersListEntity(userId = "1005", username = "Erin"))
            val asked = chat.adapter.data.first { it.content == "Dinner at eight?" }
            // The reaction can sit on webSocketData or on the entity; single also checks that
            // there is exactly one.
            val reaction = (asked.webSocketData?.reactionInfo ?: asked.reactionInfo).single()
            assertEquals(2, reaction.type)
            // reacted is 1 because the reaction's reactedBy is the signed-in user.
            assertEquals("I reacted", 1, reaction.reacted)
            val reply = chat.adapter.data.first { it.content == "Yes!" }
            assertEquals("Dinner at eight?", (reply.webSocketData?.replyInfo ?: reply.replyInfo).replyContent)
        } finally {
            messages.removeAll { it["test"] == "history" }
        }
    }

    @Test
    fun stickersThemesSurveyAndTeamChannelOpenFromTheChat() {
        val chat = chat(ChatUsersListEntity(userId = "1002", username = "Bob"))
        // The sticker button shows the sticker panel, and the panel's fragment goes into
        // layoutSticker.
        chat.requireView().findViewById<View>(R.id.btnSticker).performClick()
        stage.idleFor(500)
        assertTrue(chat.childFragmentManager.findFragmentById(R.id.layoutSticker) is MessageStickerFragment)
        assertEquals(View.VISIBLE, chat.requireView().findViewById<View>(R.id.layoutSticker).visibility)
        // what the panel hands the chat when a sticker is tapped
        ViewModelProvider(chat)[SendMessageStickerModel::class.java].sendSticker(
            MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value, StickerIconInfo(3, 0, "[HEARTS]", "emoji/hearts.png"))
        stage.idleFor(1500)
        assertTrue("the sticker goes to Bob", messages.any { it["from"] == "1001" && it["to"] == "1002" && it["type"] == "40" && it["message"] == "[HEARTS]" })
        // a GIF of the panel's search, then both show as pictures
        ViewModelProvider(chat)[SendMessageStickerModel::class.java].sendCustomSticker(PhotoEntity(id = "g1", url = "https://media.tenor.example/g1.gif"))
        stage.idleFor(1500)
        // Both sticker kinds show the picture view and hide the text view.
        for (type in listOf(MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value, MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value)) {
            val sent = row(chat) { ConversationProviderMultiAdapter.typeOf(it) == type }
            assertEquals(View.VISIBLE, sent.findViewById<View>(R.id.sticker_conversation).visibility)
            assertEquals(View.GONE, sent.findViewById<View>(R.id.tv_conversation).visibility)
        }

        stage.click("\"Theme\"")
        stage.idleFor(1000)
        val themes = stage.current as ChatSelectThemeActivity
        // The theme screen gets the partner's id, not a name, under CHAT_USER_NAME_ID.
        assertEquals("1002", themes.intent.getStringExtra("CHAT_USER_NAME_ID"))
        stage.back()

        // The survey flag is set to false before the team channel chat is built.
        SurveyUserOriginManager.getInstance().currentUserJoinedSurvey = false
        // The team channel chat uses user id 1, room 1_1001 and the team channel message type.
        val team = chat(ChatUsersListEntity(userId = "1", username = "Team", roomId = "1_1001",
            messageType = MessageTypeIdEnum.MESSAGE_TYPE_TEAM_CHANNEL.value.toString()))
        stage.click("\"Manage\"")
        assertTrue("the team channel switch opens", stage.find("checkbox") != null)
        team.requireView().findViewById<View>(R.id.tvSurveyEntry).performClick()
        stage.idleFor(1000)
        assertTrue(stage.current is SurveyUserOriginActivity)
    }
}
