package com.ralrofen.message

import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.Host
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.fragment.ChatFragment
import com.ralrofen.message.msgenum.MessageStatusEnum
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
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Job 57: a text typed in the chat with a match goes over the chat socket, is kept, shows as sent
 * and reaches the match.
 */
class ChatTest : AppTest() {

    private lateinit var token: String
    private var bobSocket: WebSocket? = null

    @Before
    fun signedInAsAlice() {
        token = StandIn.server!!.store.issueToken("1001")
        UserManager.getInstance().accessToken = AccessToken(accessToken = token)
        UserManager.getInstance().user = UserEntity(userId = "1001", username = "Alice")
    }

    @After
    fun closeSocket() {
        WsManager.getDefault()?.stopConnect()
        bobSocket?.close(1000, null)
    }

    @Test
    fun sentTextIsKeptAndShownAsSent() {
        val bobFrames = CopyOnWriteArrayList<String>()
        bobSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(Host.IM_CONNECT_URL_PREFIX + StandIn.server!!.store.issueToken("1002")).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    bobFrames += text
                }
            })
        WsManager.init(Host.IM_CONNECT_URL_PREFIX + token).startConnect()
        stage.idleFor(1000)

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        ViewModelProvider(activity)[ChatUsersListViewModel::class.java].chatUsersListItem.value =
            ChatUsersListEntity(userId = "1002", username = "Bob")
        val fragment = ChatFragment.newInstance("Message_List")
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        stage.idleFor(1500)

        fragment.requireView().findViewById<EditText>(R.id.etInput).setText("Hello Bob")
        fragment.requireView().findViewById<View>(R.id.btnSend).performClick()
        stage.idleFor(2000)

        val messages = StandIn.server!!.store.bag("messages") { mutableListOf<MutableMap<String, Any?>>() }
        assertTrue("the server keeps it", messages.any { it["from"] == "1001" && it["to"] == "1002" && it["message"] == "Hello Bob" })
        assertTrue("the chat shows it as sent", fragment.adapter.data.any {
            it.webSocketData?.content == "Hello Bob" && it.webSocketData?.status == MessageStatusEnum.SEND_SUCCESS.value
        })
        assertTrue("Bob gets it", bobFrames.any { "\"content\":\"Hello Bob\"" in it && "\"fromUid\":\"1001\"" in it })
    }
}
