/*
 * Walks the first-date ideas screen through listing, filtering, liking and messaging. One idea is
 * written in the editor after an email sign-in, and user 1012's idea is put straight into the
 * store as a pending entry. User 1002 then checks the order, applies the women-only filter,
 * switches category, likes the one row left and sends a chat message over the socket. shown()
 * keeps only rows from the users in mine, so rows from other users cannot change the asserts. The
 * finally block stops the socket and removes the ideas and the likes that 1002 added.
 */
package com.ralrofen.module_center

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.FirstDateIdeaEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.Host
import com.ralrofen.common.router.CompAppCenter
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.module_center.firstdateidea.FirstDateIdeaActivity
import com.ralrofen.module_center.firstdateidea.FirstDateIdeaAdapter
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ok.WsManager
import org.robolectric.shadows.ShadowToast

/**
 * First-date ideas: Grace saves her idea in the app's editor and Leo has one on the server;
 * Bob finds both (and the seed's Henry) under "Coffee date", narrows the list to women, switches to
 * "Hiking", likes Irene's idea and writes to her.
 */
class FirstDateIdeasTest : AppTest() {

    /**
     * These are the only users whose rows the asserts look at; rows from anyone else are ignored.
     */
    private val mine = setOf("1007", "1008", "1009", "1012")
    private val graceIdea = "Flat whites at the harbor cafe, then a walk out to the lighthouse to watch the boats come in. " +
        "If it rains we stay and play cards by the window."

    /**
     * Filtering keeps the adapter's order, so index checks on the result follow what the list
     * shows.
     */
    private fun shown(screen: FirstDateIdeaActivity): List<FirstDateIdeaEntity> {
        val list = screen.findViewById<RecyclerView>(R.id.recycler)
        return (list.adapter as FirstDateIdeaAdapter).data.filter { it.userId in mine }
    }

    /**
     * Finds a category label by walking the whole view tree under rv_category and collecting each
     * TextView whose text begins with the name followed by " (". single() throws unless exactly
     * one label matches, then the click is given time to reload the list.
     */
    private fun category(screen: FirstDateIdeaActivity, name: String) {
        val found = ArrayList<TextView>()
        fun walk(v: View) {
            if (v is TextView && v.text.startsWith("$name (")) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(screen.findViewById<View>(R.id.rv_category))
        found.single().performClick()
        stage.idleFor(1500)
    }

    @Test
    fun listFilterLikeAndMessage() {
        try {
            // Grace saves her idea through the editor.
            UserManager.getInstance().user = null
            UserManager.getInstance().accessToken = null
            stage.launch()
            stage.type("et_email", "grace@example.com")
            stage.type("et_password", "grace-pass-7")
            stage.click("next")
            stage.idleFor(1500)
            // Unlike the other calls, this go passes no context.
            go("/user/editMyFirstDateIdea")
            stage.idleFor(500)
            stage.click("epCategory")
            stage.click("\"Coffee date\"")
            stage.type("etLocation", "Harbor Cafe")
            stage.type("etContent", graceIdea)
            stage.click("\"SAVE\"")
            stage.idleFor(1500)
            stage.closeAll()
            // Leo's is on the server (waiting for review, as the editor leaves it), newer than Grace's.
            store.users["1012"]!!["perfectDate"] = listOf(mutableMapOf<String, Any?>("id" to "${System.nanoTime()}", "content" to "",
                "contentPending" to "Cold brew at the farmers market and then we pick ingredients for a picnic lunch by the bay.",
                "place" to "", "placePending" to "Jack London Square", "categoryId" to 11L, "category" to "Coffee date",
                "cityName" to "Oakland", "stateName" to "CA", "attachments" to emptyList<Any>(), "videoAttachments" to emptyList<Any>()))

            signIn("1002")
            go(CompAppCenter.FirstDateIdea.PATH, stage.app)
            stage.idleFor(2000)
            val screen = stage.current as FirstDateIdeaActivity
            // "Coffee date" (the first category) lists the newest first.
            assertEquals(listOf("1012", "1007", "1008"), shown(screen).map { it.userId })
            assertEquals(graceIdea, shown(screen)[1].content)
            assertEquals("Coffee date", shown(screen)[1].category)

            // The filter: women only.
            stage.click("tv_sort")
            (stage.find("rvSortBy") as RecyclerView).apply { scrollToPosition(adapter!!.itemCount - 1) }
            stage.settle()
            stage.click("\"Women\"")
            stage.idleFor(1500)
            // With the women filter on, 1007 is the only one of the four users left under "Coffee
            // date".
            assertEquals(listOf("1007"), shown(screen).map { it.userId })

            // Another category: Irene's hike.
            category(screen, "Hiking")
            // Changing category keeps the women filter, and 1009 is the only matching user.
            assertEquals(listOf("1009"), shown(screen).map { it.userId })

            // Like it: the server keeps the like and the row counts it.
            stage.click("iv_like")
            stage.idleFor(1500)
            // The like is kept as a pair of the liker's id and the idea id "2".
            assertTrue(("1002" to "2") in store.bag("firstDateLikes") { mutableSetOf<Pair<String, String>>() })
            assertEquals(1, shown(screen).single().likeCnt)
            // This is the first likeCnt view found, which is the only row on screen.
            assertEquals("1", (stage.find("likeCnt") as TextView).text.toString())

            // Writing to her (over the chat socket): nothing to send while the box is empty.
            WsManager.init(Host.IM_CONNECT_URL_PREFIX + UserManager.getInstance().accessToken!!.accessToken).startConnect()
            // The idle lets the socket connect before the chat controls are checked.
            stage.idleFor(1000)
            assertFalse(stage.find("send_message")!!.isEnabled)
            stage.type("input_message", "I know that trail, the falls were full last week!")
            assertTrue(stage.find("send_message")!!.isEnabled)
            stage.click("send_message")
            // The toast is checked right after the click, before any idle, so it is shown as part
            // of the send itself.
            assertEquals("message sent", ShadowToast.getTextOfLatestToast())
            // Right after sending, the button is disabled again.
            assertFalse(stage.find("send_message")!!.isEnabled)
            stage.idleFor(2000)
            // The message must reach the store with the sender's id, the recipient's id and the
            // exact text.
            assertTrue("the server keeps it", store.bag("messages") { mutableListOf<MutableMap<String, Any?>>() }.any {
                it["from"] == "1002" && it["to"] == "1009" && it["message"] == "I know that trail, the falls were full last week!" })
        } finally {
            // The safe call lets cleanup run even if the socket was never set up.
            WsManager.getDefault()?.stopConnect()
            store.users["1007"]!!.remove("perfectDate")
            store.users["1012"]!!.remove("perfectDate")
            // Every like pair made by 1002 is removed, not only the one added here.
            store.bag("firstDateLikes") { mutableSetOf<Pair<String, String>>() }.removeAll { it.first == "1002" }
        }
    }
}
