/*
 * Tests the help center list, the detail page's like and comment, the owner's Edit menu, and
 * undoing likes the server refuses. post() signs in and writes the help text straight through the
 * API, skipping the editor, and blocks until the call returns. The two refusal tests delete the
 * owner's helpCenter entry from the store after the screen has loaded, so the screen must put the
 * heart and count back when the like fails.
 */
package com.ralrofen.module_center

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.ItemHelpCenterEntity
import com.ralrofen.common.manager.HelpCenterManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.EditMyHelpCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Help center: Alice asks for help and Bob offers it; Carol reads both, likes Alice's and comments. */
class HelpCenterTest : AppTest() {

    private fun post(user: String, help: String, type: Int) {
        signIn(user)
        // blockingFirst waits for the response, so the post is stored before the next step. The
        // type is sent as a string.
        ApiService.api.updateUserHelpCenter(mapOf("help" to help, "type" to "$type")).blockingFirst()
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun listLikeAndComment() {
        post("1001", "Looking for someone to practice Spanish with.", 1)
        post("1002", "Happy to help with resumes and interviews.", 2)

        signIn("1003")
        go("/tabAppCenter/help_center", stage.app)
        stage.idleFor(2000)
        val posts = (stage.current!!.findViewById<RecyclerView>(R.id.recycler).adapter as BaseQuickAdapter<ItemHelpCenterEntity, *>).data
        assertEquals("Looking for someone to practice Spanish with.", posts.first { it.userId == "1001" }.help)
        // The type was sent as "2" but reads back as the integer 2.
        assertEquals(2, posts.first { it.userId == "1002" }.type)

        // The detail screen gets the post as JSON in the "Help_center_entity" extra.
        go("/tabAppCenter/help_center_detail", stage.app) { withString("Help_center_entity", JsonUtil.toJson(posts.first { it.userId == "1001" })) }
        stage.idleFor(1500)
        stage.click("iv_like")
        stage.idleFor(1000)
        // helpCenterLikes maps a post owner's id to the ids that liked it. The !! fails if no like
        // reached the store for 1001.
        assertTrue("1003" in store.bag("helpCenterLikes") { mutableMapOf<String, MutableSet<String>>() }["1001"]!!)
        assertEquals("1", (stage.find("tv_like_count") as TextView).text.toString())

        // The code's own check: a blank comment cannot be sent.
        stage.type("et_comment", "  ")
        // A comment made only of spaces counts as blank, so the post button stays disabled.
        assertFalse(stage.find("tv_post")!!.isEnabled)
        stage.type("et_comment", "I can help, I am a native speaker")
        stage.click("tv_post")
        stage.idleFor(1000)
        // Comments are grouped by the post owner's id, and the new one is the last entry.
        val comments = store.bag("helpCenterComments") { mutableMapOf<String, MutableList<MutableMap<String, Any?>>>() }["1001"]!!
        assertEquals("I can help, I am a native speaker", comments.last()["content"])
    }

    /** Her own post's menu offers Edit: her help-center editor opens with her text. */
    @Suppress("UNCHECKED_CAST")
    @Test
    fun ownPostOpensTheEditor() {
        // post() leaves 1001 signed in, so the post opened below is the user's own, and "Edit" is
        // offered for it.
        post("1001", "Looking for a running partner.", 1)
        HelpCenterManager.instance.requestHelpCenter()
        go("/tabAppCenter/help_center", stage.app)
        stage.idleFor(2000)
        val mine = (stage.current!!.findViewById<RecyclerView>(R.id.recycler).adapter as BaseQuickAdapter<ItemHelpCenterEntity, *>).data.first { it.userId == "1001" }
        go("/tabAppCenter/help_center_detail", stage.app) { withString("Help_center_entity", JsonUtil.toJson(mine)) }
        stage.idleFor(1500)
        // The toolbar's more icon has no id; the hidden in-layout one opens the same menu.
        stage.current!!.findViewById<View>(R.id.ic_more).performClick()
        stage.settle()
        stage.click("\"Edit\"")
        stage.idleFor(1000)
        val editor = stage.current as EditMyHelpCenterActivity
        // The editor opens already holding the posted text.
        assertEquals("Looking for a running partner.", editor.findViewById<EditText>(R.id.et_help_center).text.toString())
    }

    /** A like the server refuses (Alice deleted her post meanwhile) is taken back on the row too. */
    @Suppress("UNCHECKED_CAST")
    @Test
    fun refusedLikeIsUndoneOnTheRow() {
        post("1001", "Looking for a hiking buddy.", 1)
        signIn("1004")
        go("/tabAppCenter/help_center", stage.app)
        stage.idleFor(2000)
        val recycler = stage.current!!.findViewById<RecyclerView>(R.id.recycler)
        val posts = (recycler.adapter as BaseQuickAdapter<ItemHelpCenterEntity, *>).data
        val position = posts.indexOfFirst { it.userId == "1001" }
        // The like count before the click is kept to compare with after the rollback.
        val likes = posts[position].likeCnt
        // The entry is removed only after the list has loaded, so the row is still on screen while
        // the server now refuses the like.
        store.users["1001"]!!.remove("helpCenter")
        // Clicking inside this row's own view targets 1001's post rather than whichever like
        // button is found first.
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.iv_like).performClick()
        stage.idleFor(1000)
        // The holder is fetched again after the idle because the row may have been rebound.
        val row = recycler.findViewHolderForAdapterPosition(position)!!.itemView
        assertFalse(row.findViewById<View>(R.id.iv_like).isSelected)
        assertEquals("$likes", row.findViewById<TextView>(R.id.tv_like_count).text.toString())
    }

    /** The same refusal on the post's own page: its heart and count go back too. */
    @Test
    fun refusedLikeIsUndoneOnTheDetailPage() {
        post("1001", "Looking for a chess partner.", 1)
        signIn("1004")
        // The entity is built by hand with two likes. Expecting "2" after the refusal shows the
        // count went back from 3, not that it matches the store.
        val entity = ItemHelpCenterEntity(userId = "1001", help = "Looking for a chess partner.", likeCnt = 2)
        go("/tabAppCenter/help_center_detail", stage.app) { withString("Help_center_entity", JsonUtil.toJson(entity)) }
        stage.idleFor(1500)
        // Deleting the owner's entry makes the server refuse the like below.
        store.users["1001"]!!.remove("helpCenter")
        stage.click("iv_like")
        stage.idleFor(1000)
        assertFalse(stage.find("iv_like")!!.isSelected)
        assertEquals("2", (stage.find("tv_like_count") as TextView).text.toString())
    }
}
