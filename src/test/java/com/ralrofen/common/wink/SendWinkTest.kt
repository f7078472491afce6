/*
 * Loads the wink items into ItemsCacheManager and opens WinkDialog for Bob on a bare
 * FragmentActivity. It clicks the first wink of the basic tab. The dialog's callback sends the
 * chosen id through ApiService as Alice, so the send runs as a caller would wire it. The store
 * must then hold a wink from 1001 to 1002 whose message is the clicked row's text, and a
 * notification for 1002 from 1001.
 */
package com.ralrofen.common.wink

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.WinkDialog
import com.ralrofen.common.manager.ItemsCacheManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** A wink picked in the wink dialog reaches the server, which keeps it for Bob. */
class SendWinkTest : AppTest() {

    @Before
    fun signedInAsAlice() {
        val store = StandIn.server!!.store
        UserManager.getInstance().accessToken = AccessToken(accessToken = store.issueToken("1001"))
        UserManager.getInstance().user = UserEntity(userId = "1001", username = "Alice", member = 0)
    }

    @Test
    fun winkFromTheDialogIsKeptByTheServer() {
        // The wink items are requested before the dialog opens, and the idle lets the answer
        // arrive so the tabs have rows.
        ItemsCacheManager.getInstance().requestWink()
        stage.idleFor(800)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val bob = ListUserEntity(userId = "1002", username = "Bob")
        // The callback sends with no message, runs the call on the io scheduler, delivers on main,
        // and ignores the result.
        WinkDialog(activity, bob, { winkId ->
            ApiService.api.sendWink(bob.userId, "1001", null, winkId)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(onSuccess = {}))
        }, activity.supportFragmentManager, activity.lifecycle).show()
        stage.idleFor(800)

        stage.click("tv_tab_basic")
        val list = stage.find("recycler_wink_dialog") as RecyclerView
        stage.idleFor(300)
        // Row 0 must already be laid out, or the !! throws.
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        val text = first.findViewById<TextView>(R.id.tv).text.toString()
        first.performClick()
        stage.idleFor(1000)

        val winks = StandIn.server!!.store.bag("winks") { mutableListOf<MutableMap<String, Any?>>() }
        // Matching on kind as well leaves out other entries between the same users, and lastOrNull
        // takes the newest one.
        val sent = winks.lastOrNull { it["from"] == "1001" && it["to"] == "1002" && it["kind"] == "wink" }
        assertTrue("the server keeps the wink", sent != null)
        assertEquals(text, sent!!["message"])
        assertTrue("Bob is told", StandIn.server!!.store.notifications["1002"].orEmpty().any { it["fromUserId"] == "1001" })
    }
}
