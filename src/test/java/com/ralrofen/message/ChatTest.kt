/*
 * Drives the chat screen against the server held by StandIn, with user 1001 talking to 1002. Each
 * test opens the chat in one of two ways: by hosting ChatFragment in a bare FragmentActivity, or
 * by routing to the chat screen. It then acts on the views and checks three things: the server's
 * message store, the fragment's adapter and, for text, the frames a second socket receives. The
 * socket client made by WsManager.init lasts across tests. So setup clears the local message
 * database, and teardown destroys the host activity before it stops the connection. Every step is
 * followed by a stage.idleFor pause before anything is asserted.
 */
package com.ralrofen.message

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.activity.photo.GalleryActivity
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.Host
import com.ralrofen.common.router.go
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.adapter.ConversationProviderMultiAdapter
import com.ralrofen.message.db.MessageRepository
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.fragment.ChatFragment
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ChatUsersListViewModel
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import ok.WsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A text typed in the chat with a match goes over the chat socket, is kept, shows as sent
 * and reaches the match; a picture picked in the gallery goes the same way once uploaded.
 */
class ChatTest : AppTest() {

    /**
     * Issued for 1001 in setup and used for both the REST sign-in and the socket URL, so both act
     * as the same user.
     */
    private lateinit var token: String
    /**
     * Opened only by the text test, so it stays null elsewhere, which is why teardown closes it
     * with a safe call.
     */
    private var bobSocket: WebSocket? = null
    /**
     * Set by openChat so teardown can destroy the activity; it stays null when a test never builds
     * one that way.
     */
    private var host: ActivityController<FragmentActivity>? = null

    @Before
    fun signedInAsAlice() {
        // A fresh token for each test from the server's store; the !! fails the test at once when
        // no server is running.
        token = StandIn.server!!.store.issueToken("1001")
        UserManager.getInstance().accessToken = AccessToken(accessToken = token)
        UserManager.getInstance().user = UserEntity(userId = "1001", username = "Alice")
        // the server's message ids are list positions, used again once other tests' messages leave it
        runBlocking { MessageRepository.getInstance().deleteMessageAllDb() }
    }

    @After
    fun closeSocket() {
        // the chat stops listening to the socket, which the next test's chat shares
        host?.destroy()
        // Runs after the host is destroyed, so the chat has already stopped listening when the
        // connection drops; getDefault is nullable, hence the safe call.
        WsManager.getDefault()?.stopConnect()
        // 1000 is the WebSocket normal-closure status code.
        bobSocket?.close(1000, null)
    }

    private fun openChat(): ChatFragment {
        // setup() drives the activity to resumed, and its controller is kept in host for teardown.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().also { host = it }.get()
        // The partner 1002 is handed over through the activity-scoped ViewModel and set before the
        // fragment is added, so it is already there when the fragment starts.
        ViewModelProvider(activity)[ChatUsersListViewModel::class.java].chatUsersListItem.value =
            ChatUsersListEntity(userId = "1002", username = "Bob")
        val fragment = ChatFragment.newInstance("Message_List")
        // commitNow runs the transaction synchronously, so requireView works straight after this
        // call returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        stage.idleFor(1500)
        return fragment
    }

    @Test
    fun sentTextIsKeptAndShownAsSent() {
        // A thread-safe list, because OkHttp calls onMessage on its own reader thread while the
        // test thread reads the list.
        val bobFrames = CopyOnWriteArrayList<String>()
        // This socket, signed in as 1002, connects before the chat opens, so the server already
        // has a receiver when the message is relayed.
        bobSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(Host.IM_CONNECT_URL_PREFIX + StandIn.server!!.store.issueToken("1002")).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    bobFrames += text
                }
            })
        // The chat socket for 1001 connects before the fragment exists; the one-second idle gives
        // the handshake time to finish.
        WsManager.init(Host.IM_CONNECT_URL_PREFIX + token).startConnect()
        stage.idleFor(1000)

        val fragment = openChat()

        // The text goes through the real input field and send button, the same path a user takes.
        fragment.requireView().findViewById<EditText>(R.id.etInput).setText("Hello Bob")
        fragment.requireView().findViewById<View>(R.id.btnSend).performClick()
        stage.idleFor(2000)

        // The lambda gives an empty list when the store has no messages yet.
        val messages = StandIn.server!!.store.bag("messages") { mutableListOf<MutableMap<String, Any?>>() }
        // The match is by sender, recipient and text rather than by position, since messages from
        // other tests may still be in the list.
        assertTrue("the server keeps it", messages.any { it["from"] == "1001" && it["to"] == "1002" && it["message"] == "Hello Bob" })
        // The check is on status too, so a row that is still pending or failed does not pass.
        assertTrue("the chat shows it as sent", fragment.adapter.data.any {
            it.webSocketData?.content == "Hello Bob" && it.webSocketData?.status == MessageStatusEnum.SEND_SUCCESS.value
        })
        // Substrings of the raw JSON frame are checked, so field order does not matter but the
        // exact key spelling and quoting do.
        assertTrue("Bob gets it", bobFrames.any { "\"content\":\"Hello Bob\"" in it && "\"fromUid\":\"1001\"" in it })
    }

    /** A chat longer than the screen opens at its newest message. */
    @Test
    fun aLongChatOpensAtItsNewestMessage() {
        val messages = StandIn.server!!.store.bag("messages") { mutableListOf<MutableMap<String, Any?>>() }
        // Time is in seconds, matching the time field of the seeded messages.
        val now = System.currentTimeMillis() / 1000
        val lines = (1..30).map { i ->
            mutableMapOf<String, Any?>("from" to if (i % 2 == 0) "1001" else "1002", "to" to if (i % 2 == 0) "1002" else "1001",
                "type" to "1", "message" to "Line $i", "time" to now + i)
        }
        messages += lines
        try {
            // The chat opens through the router, with the partner as JSON under
            // chat_user_item_data_key, rather than through the ViewModel that openChat uses.
            go("/message/messageChat", app, param = { withString("chat_user_item_data_key", JsonUtil.toJson(ChatUsersListEntity(userId = "1002", username = "Bob"))) })
            stage.follow()
            // Each of up to 20 rounds idles 500 ms only while the line is still missing, so the
            // wait ends soon after it shows, capped at 10 s.
            repeat(20) { if (stage.find("\"Line 30\"") == null) stage.idleFor(500) }
            assertTrue("the newest message is in view", stage.find("\"Line 30\"") != null)
        } finally {
            // Removes by identity (===), so only these thirty maps leave the list even if other
            // entries hold equal values.
            messages.removeAll { m -> lines.any { it === m } }
        }
    }

    /** The picture check holding the picture back (its answer names a detectId) sends it again under that id. */
    @Test
    fun pickedPictureIsUploadedAndSentAgainWhenHeldBack() {
        val store = StandIn.server!!.store
        val messages = store.bag("messages") { mutableListOf<MutableMap<String, Any?>>() }
        // Granting the media-read permission up front keeps the gallery from stopping at a
        // permission request.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES")
        // A real 64×48 blue PNG in the cache dir gives the upload actual bytes to send.
        val picture = File(app.cacheDir, "beach.png")
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.PNG, 100, picture.outputStream())
        // the picture in the device's media store, where the gallery finds it
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            // Only the external images URI gets a row. MatrixCursor needs one value per requested
            // column, so this three-value row fits only a three-column query.
            override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) =
                MatrixCursor(columns).apply { if (uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) addRow(arrayOf(1L, picture.path, 1L)) }
            // The gallery only reads, so the write methods return null or zero.
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
        })
        // Tells the server to hold pictures back; it is removed in finally so later tests get
        // normal uploads.
        store.settings["flagPictures"] = true
        try {
            WsManager.init(Host.IM_CONNECT_URL_PREFIX + token).startConnect()
            stage.idleFor(1000)
            val fragment = openChat()

            // The photo button leads to GalleryActivity, which reads the provider registered
            // above.
            fragment.requireView().findViewById<View>(R.id.btnPhoto).performClick()
            stage.settle()
            (stage.current as GalleryActivity).findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_gallery)
                .findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            // Confirming starts the upload and the send; the three-second idle covers the upload,
            // the check and the resend.
            stage.click("tv_gallery_done")
            stage.idleFor(3000)

            val sent = messages.filter { it["from"] == "1001" && it["to"] == "1002" && it["type"] == "2" }
            // Exactly one kept entry, so the first, held-back send must not leave a copy of its
            // own.
            assertEquals("kept once, after the check", 1, sent.size)
            // The url has to be a web address, not the local file path.
            assertTrue(sent[0]["url"].toString().startsWith("http"))
            // The row counts through its adapter view type, which is read with typeOf, together
            // with its sent status.
            assertTrue("the chat shows it as a sent picture", fragment.adapter.data.any {
                ConversationProviderMultiAdapter.typeOf(it) == MessageTypeIdEnum.IMAGE.value && it.webSocketData?.status == MessageStatusEnum.SEND_SUCCESS.value
            })
        } finally {
            store.settings.remove("flagPictures")
            // Removes every picture 1001 has sent, not only this test's, so other tests do not see
            // them.
            messages.removeAll { it["from"] == "1001" && it["type"] == "2" }
        }
    }
}
