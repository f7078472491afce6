/*
 * Runs the quote list and its detail screen end to end against the in-memory store. A quote is put
 * into user 1001's profile, then user 1002 opens it from the list, likes it and comments on it.
 * Both actions are read back from the "moreInfoStates" bag under the key "favoriteQuotes|1001", so
 * the test depends on the detail screen writing its state there.
 */
package com.ralrofen.module_center

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.module_center.morestory.DetailMoreInfoActivity
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** "more info" post detail: Bob opens Alice's quote from the list, likes it and comments on it. */
class MoreInfoDetailTest : AppTest() {

    @Suppress("UNCHECKED_CAST")
    @Test
    fun likeAndComment() {
        // Alice's quote, as her profile keeps it once saved.
        store.users["1001"]!!["favoriteQuotes"] = mutableMapOf("content" to "Stay hungry, stay foolish always.", "smallerContent" to "Steve Jobs", "attachments" to emptyList<Any>())

        // Signing in as 1002 before opening the list makes 1002 the author of the like, which the
        // voters check below expects.
        signIn("1002")
        go("/tabAppCenter/quotes_list", stage.app)
        stage.idleFor(2000)
        val list = stage.current!!.findViewById<RecyclerView>(R.id.rv_list)
        val adapter = list.adapter as BaseQuickAdapter<MoreInfoStoryEntity, *>
        // Looks the row up by owner id, so the test does not depend on where the seeded quote sits
        // in the list.
        val index = adapter.data.indexOfFirst { it.userId == "1001" }
        adapter.getOnItemClickListener()!!.onItemClick(adapter, list, index)
        stage.idleFor(1500)
        assertTrue(stage.current is DetailMoreInfoActivity)
        assertTrue(stage.find("\"— Steve Jobs\"") != null)

        stage.click("iv_like")
        stage.idleFor(1000)
        // The state entry is keyed by section and owner id. The !! fails the test here if liking
        // created no entry, and the same reference is read again after the comment is sent.
        val post = store.bag("moreInfoStates") { java.util.concurrent.ConcurrentHashMap<String, MutableMap<String, Any?>>() }["favoriteQuotes|1001"]!!
        assertEquals(setOf("1002"), post["voters"])

        // The code's own check: an empty comment cannot be sent.
        stage.type("et_comment", "   ")
        // Three spaces must count as empty, so Post stays disabled for input that is only
        // whitespace.
        assertTrue(!stage.find("tv_post")!!.isEnabled)
        stage.type("et_comment", "So true")
        stage.click("tv_post")
        stage.idleFor(1000)
        // single() also demands exactly one stored comment, so a duplicate send fails the test.
        assertEquals("So true", (post["comments"] as List<Map<String, Any?>>).single()["content"])
    }
}
