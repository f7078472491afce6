/*
 * Signs Alice in as a member straight through UserManager and hosts ChatRoomTopicListFragment in a
 * bare FragmentActivity. It creates a topic through ChatRoomCreateTopicDialog and checks the
 * store's topicRooms bag. It then reloads page 1 so the adapter holds the new topic, and opens the
 * category screen of her own rooms.
 */
package com.ralrofen.common.topicroom

import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.message.activity.ChatRoomTopicClassificationActivity
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** A topic created through the create dialog is kept by the server and listed; my rooms open by category. */
class TopicListTest : AppTest() {

    @Before
    fun signedInAsGoldAlice() {
        val store = StandIn.server!!.store
        UserManager.getInstance().accessToken = AccessToken(accessToken = store.issueToken("1001"))
        // member is 1 here, where the other dialog tests sign Alice in with 0.
        UserManager.getInstance().user = UserEntity(userId = "1001", username = "Alice", member = 1)
    }

    @Test
    fun createdTopicShowsInTheList() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = ChatRoomTopicListFragment()
        // commitNow adds the fragment at once, so its view exists before the idle.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        stage.idleFor(800)

        // The dialog's callback does nothing, so the checks rest on the server's copy and the
        // reloaded list.
        val dialog = ChatRoomCreateTopicDialog(activity) {}
        dialog.show()
        stage.idleFor(800)
        dialog.findViewById<EditText>(com.ralrofen.common.R.id.etContent).setText("Weekend hikes")
        dialog.findViewById<EditText>(com.ralrofen.common.R.id.etDesContent)
            .setText("Trails near the city, who is going this Saturday, and what to bring along.")
        dialog.findViewById<android.view.View>(com.ralrofen.common.R.id.tvCreateTopic).performClick()
        stage.idleFor(1000)

        val rooms = StandIn.server!!.store.bag("topicRooms") { mutableListOf<MutableMap<String, Any?>>() }
        assertTrue("the server keeps the topic", rooms.any { it["title"] == "Weekend hikes" && it["ownerId"] == "1001" })

        // Page 1 is requested again so the adapter reflects the server after the create.
        fragment.httpRequest(1)
        stage.idleFor(1000)
        assertTrue("the list shows it", fragment.adapter.data.any { it.title == "Weekend hikes" })

        // The button is found by its exact English text.
        stage.click("\"My topic chatrooms\"")
        assertTrue("my topic rooms by category", stage.current is ChatRoomTopicClassificationActivity)
    }
}
