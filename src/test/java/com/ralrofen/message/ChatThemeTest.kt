/*
 * Exercises four screens as user 1001 with member set to 1, on both the server record and the
 * local UserEntity. They are the theme picker and its restore, the survey across a recreated
 * activity, the GIF tab of the sticker panel, and the team channel dialog. Screens are opened
 * through the router or hosted in bare FragmentActivity instances. Each test then checks the
 * server store or a manager singleton. The after hook sets the server's member flag back to 0.
 */
package com.ralrofen.message

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.TeamChannelManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseFragment
import com.ralrofen.message.dialog.TeamChannelManageDialog
import com.ralrofen.message.entity.TenorCategoriesEntity
import com.ralrofen.message.fragment.MessageStickerFragment
import com.ralrofen.message.viewmodel.SendMessageStickerModel
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** GIFs in the sticker panel, the chat theme, the survey and the team channel through their screens and the stand-in server. */
class ChatThemeTest : AppTest() {

    /**
     * A getter, so each access reads the current server; the !! fails fast when none is running.
     */
    private val store get() = StandIn.server!!.store

    /**
     * Callers take the last entry for a sender and recipient as the newest one.
     */
    private fun messages() = store.bag("messages") { mutableListOf<MutableMap<String, Any?>>() }

    @Before
    fun signedInAsGoldAlice() {
        // Set on the server record as well as on the local user below, so the two agree.
        store.users["1001"]!!["member"] = 1
        UserManager.getInstance().accessToken = AccessToken(accessToken = store.issueToken("1001"))
        UserManager.getInstance().user = UserEntity(userId = "1001", username = "Alice", member = 1)
    }

    @After
    fun aliceNotGold() {
        // Sets 0 instead of removing the key, so later tests see an explicit non-member.
        store.users["1001"]!!["member"] = 0
    }

    @Test
    fun pickedThemeAndRestoreReachTheChat() {
        // Clears the manager's background list before the screen opens.
        ChatBackgroundListManager.getInstance().chatBackgroundListEntity = mutableListOf()
        go("/message/messageSelectOriginTheme", app) {
            withString("CHAT_USER_NAME_ID", "1002")
            // An empty attach id means no theme is set for this chat yet.
            withString("CHAT_USER_NAME_BACKGROUND_ATTACH_ID", "")
        }
        stage.follow()
        stage.idleFor(1500)
        val list = stage.find("rvChatSearchList") as RecyclerView
        // Position 1 is picked; the assertions below expect it to be bg2.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        stage.click("\"Save\"")
        stage.idleFor(1500)
        // last(...) takes the newest kept message between the pair, which is the one the save
        // produced.
        val set = messages().last { it["from"] == "1001" && it["to"] == "1002" }
        // The save shows up as a type "30" message that names the chosen background.
        assertEquals("30", set["type"])
        assertEquals("bg2", set["attachId"])

        go("/message/messageSelectOriginTheme", app) {
            withString("CHAT_USER_NAME_ID", "1002")
            // This time bg2 is passed as the current theme, which the restore acts on.
            withString("CHAT_USER_NAME_BACKGROUND_ATTACH_ID", "bg2")
        }
        stage.follow()
        stage.idleFor(1000)
        stage.click("tvRestoreToOriginal")
        stage.idleFor(1500)
        // Restoring yields a type "34" message to the same partner.
        assertEquals("34", messages().last { it["from"] == "1001" && it["to"] == "1002" }["type"])
    }

    @Test
    fun surveyAnswerIsKept() {
        // Reset so the survey opens as unanswered; the test expects it to be true at the end.
        SurveyUserOriginManager.getInstance().currentUserJoinedSurvey = false
        go("/message/surveyUserOrigin", app)
        stage.follow()
        stage.idleFor(1500)
        stage.click("\"App store\"")
        stage.click("btnNextOrComplete")
        stage.idleFor(1500)
        // Answers are keyed by user id; if the key is missing, the cast of null to List<*> throws.
        val answers = store.bag("surveyAnswers") { mutableMapOf<String, Any?>() }["1001"] as List<*>
        // single() also checks that exactly one answer was kept.
        assertEquals("a1", (answers.single() as Map<*, *>)["answerId"])
        assertTrue(SurveyUserOriginManager.getInstance().currentUserJoinedSurvey)
    }

    @Test
    fun surveyAnswersOutliveARecreatedScreen() {
        // Only the token switches to 1004, so this test's answers land under a key that the other
        // survey test does not use.
        UserManager.getInstance().accessToken = AccessToken(accessToken = store.issueToken("1004"))
        SurveyUserOriginManager.getInstance().currentUserJoinedSurvey = false
        go("/message/surveyUserOrigin", app)
        stage.follow()
        stage.idleFor(1500)
        stage.click("\"Social media\"")
        stage.click("btnNextOrComplete")
        stage.idleFor(1000)
        // The activity is recreated between the two steps; the second answer must still join the
        // first under the same user.
        stage.stack.last().controller.recreate()
        stage.idleFor(1000)
        stage.click("\"Instagram\"")
        stage.click("btnNextOrComplete")
        stage.idleFor(1500)
        val answers = store.bag("surveyAnswers") { mutableMapOf<String, Any?>() }["1004"] as List<*>
        // Order is checked: first the answer from step one, then the one from step two.
        assertEquals(listOf("a3", "a5"), answers.map { (it as Map<*, *>)["answerId"] })
    }

    @Test
    fun gifPickedInTheStickerPanelGoesToTheChat() {
        UserManager.getInstance().user = UserEntity(userId = "1001", username = "Alice", member = 1, agreeTenorPrivacyPolicy = 1)
        // Preloads one category, "happy", into the manager for the tab list.
        TenorGifManager.getInstance().tenorCategoriesEntity = TenorCategoriesEntity(listOf(TenorCategoriesEntity.Tag("happy")))
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val chat = HostFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, chat).commitNow()
        // The panel goes into the host's child manager inside R.id.container, so its parent is
        // HostFragment.
        chat.childFragmentManager.beginTransaction().add(R.id.container, MessageStickerFragment()).commitNow()
        stage.idleFor(500)
        (stage.find("tab_recycler") as RecyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        stage.idleFor(1500)
        (stage.find("rv_tenor_gifs") as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The choice is read from the ViewModel scoped to the host fragment, not to the activity.
        val picked = ViewModelProvider(chat)[SendMessageStickerModel::class.java].customSticker.value
        // The expected URL is the server's base URL plus img/gallery1.png.
        assertEquals(StandIn.server!!.url + "img/gallery1.png", picked?.url)
    }

    @Test
    fun teamChannelSwitchIsKept() {
        // Starts from 0 so the toggle has to move it to 1.
        TeamChannelManager.getInstance().teamChannelSwitchEntity.ret = 0
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val host = HostFragment()
        // Added without a container, only as a fragment that the dialog can be given.
        activity.supportFragmentManager.beginTransaction().add(host, "host").commitNow()
        TeamChannelManageDialog(activity, host).show()
        stage.idleFor(300)
        (stage.find("checkbox") as Switch).performClick()
        stage.idleFor(1000)
        // The server keeps the switch as some Number, and toInt makes the comparison independent
        // of Int or Long.
        assertEquals(1, (store.users["1001"]!!["teamChannel"] as Number).toInt())
        // The local manager must be updated as well, not just the server.
        assertEquals(1, TeamChannelManager.getInstance().teamChannelSwitchEntity.ret)
    }
}

/** A chat-like host: a BaseFragment whose view holds R.id.container. */
class HostFragment : BaseFragment() {
    /**
     * A bare FrameLayout with id R.id.container gives child fragments a place to attach.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.container }
}
