package com.ralrofen.message

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.Host
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.fragment.ChatFragment
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ChatUsersListViewModel
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import ok.WsManager
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.util.concurrent.CopyOnWriteArrayList

/** Job 110: a video call from the chat goes to the partner over the chat socket as an invite. */
class VideoCallTest : AppTest() {

    private var bobSocket: WebSocket? = null

    @After
    fun closeSockets() {
        WsManager.getDefault()?.stopConnect()
        bobSocket?.close(1000, null)
    }

    @Test
    fun partnerGetsTheCallInvite() {
        val store = StandIn.server!!.store
        val aliceToken = store.issueToken("1001")
        UserManager.getInstance().accessToken = AccessToken(accessToken = aliceToken)
        UserManager.getInstance().user = UserEntity(userId = "1001", username = "Alice")
        val bobFrames = CopyOnWriteArrayList<String>()
        bobSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(Host.IM_CONNECT_URL_PREFIX + store.issueToken("1002")).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    bobFrames += text
                }
            })
        WsManager.init(Host.IM_CONNECT_URL_PREFIX + aliceToken).startConnect()
        stage.idleFor(1000)

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        ViewModelProvider(activity)[ChatUsersListViewModel::class.java].chatUsersListItem.value =
            ChatUsersListEntity(userId = "1002", username = "Bob")
        val fragment = ChatFragment.newInstance("Message_List")
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        stage.idleFor(1500)

        fragment.startTRTCCall()
        stage.idleFor(2000)

        assertTrue("Bob gets the invite", bobFrames.any {
            "\"type\":\"say\"" in it && "\"typeId\":${MessageTypeIdEnum.MESSAGE_TYPE_TRTC.value}" in it && "\"fromUid\":\"1001\"" in it
        })
    }
}
