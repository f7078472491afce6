/*
 * Signs Alice in as user 1001, opens a plain OkHttp socket as Bob (1002) that records every text
 * frame, connects the app's own chat socket for Alice, and then hosts a ChatFragment whose partner
 * is set through the activity's ChatUsersListViewModel. The call is started twice. On the first
 * try the permission request is answered with denials, and the test checks that the settings
 * prompt shows and Bob has no invite. On the second try the microphone is granted, and the test
 * waits until Bob holds an invite frame and the adapter holds a call row marked sent.
 */
package com.ralrofen.message

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.Host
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A video call from the chat goes to the partner over the chat socket as an invite, and
 * its row shows as sent; without the microphone the call's prompt shows instead.
 */
class VideoCallTest : AppTest() {

    /**
     * Both are kept in fields so closeSockets can close them even when an assertion fails midway;
     * they stay null when the test never got that far, and the safe calls skip them.
     */
    private var bobSocket: WebSocket? = null
    private var host: ActivityController<FragmentActivity>? = null

    @After
    fun closeSockets() {
        // the chat stops listening to the socket, which later tests' chats share
        host?.destroy()
        WsManager.getDefault()?.stopConnect()
        // 1000 is the WebSocket normal-closure code; no reason text is sent.
        bobSocket?.close(1000, null)
    }

    @Test
    fun partnerGetsTheCallInvite() {
        val store = StandIn.server!!.store
        val aliceToken = store.issueToken("1001")
        UserManager.getInstance().accessToken = AccessToken(accessToken = aliceToken)
        UserManager.getInstance().user = UserEntity(userId = "1001", username = "Alice")
        // Bob's listener runs on OkHttp's own thread while the test reads the frames on its
        // thread, hence the copy-on-write list.
        val bobFrames = CopyOnWriteArrayList<String>()
        bobSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(Host.IM_CONNECT_URL_PREFIX + store.issueToken("1002")).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    bobFrames += text
                }
            })
        // the server's message ids are list positions, used again once other tests' messages leave it
        runBlocking { MessageRepository.getInstance().deleteMessageAllDb() }
        // Alice's connection is started before the chat screen exists, and the idle gives it time
        // to come up first.
        WsManager.init(Host.IM_CONNECT_URL_PREFIX + aliceToken).startConnect()
        stage.idleFor(1000)

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().also { host = it }.get()
        // Set on the hosting activity's view model before the fragment is added; this is how the
        // test names Bob as the chat partner.
        ViewModelProvider(activity)[ChatUsersListViewModel::class.java].chatUsersListItem.value =
            ChatUsersListEntity(userId = "1002", username = "Bob")
        val fragment = ChatFragment.newInstance("Message_List")
        // commitNow attaches the fragment at once, so the idle that follows already runs with the
        // chat on screen.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        stage.idleFor(1500)

        // An invite is recognised by three substrings of the raw JSON frame rather than by parsing
        // it: a say frame, the call type id, and Alice as the sender.
        val isInvite = { it: String ->
            "\"type\":\"say\"" in it && "\"typeId\":${MessageTypeIdEnum.MESSAGE_TYPE_TRTC.value}" in it && "\"fromUid\":\"1001\"" in it
        }
        fragment.startTRTCCall()
        stage.idleFor(500)
        // the user taps Deny on the system's prompt
        val asked = shadowOf(activity).lastRequestedPermission!!
        // Robolectric delivers the answer through the same internal result path the framework uses
        // for permission requests: RESULT_OK, with one PERMISSION_DENIED for each requested name.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }))
        stage.idleFor(500)
        assertTrue("the microphone prompt", stage.find("\"SETTINGS\"") != null)
        // Checked after the idle, so a frame from the denied attempt has had time to reach Bob's
        // listener.
        assertFalse(bobFrames.any(isInvite))

        // Granted on the application, so the second attempt finds the microphone already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        fragment.startTRTCCall()
        val sent = {
            fragment.adapter.data.any {
                ConversationProviderMultiAdapter.typeOf(it) == MessageTypeIdEnum.MESSAGE_TYPE_TRTC.value &&
                    it.webSocketData?.status == MessageStatusEnum.SEND_SUCCESS.value
            }
        }
        // as long as a busy machine needs
        repeat(40) { if (!bobFrames.any(isInvite) || !sent()) stage.idleFor(500) }

        assertTrue("Bob gets the invite", bobFrames.any(isInvite))
        assertTrue("the call shows as sent", sent())
    }
}
