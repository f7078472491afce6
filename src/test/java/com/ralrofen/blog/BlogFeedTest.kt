package com.ralrofen.blog

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.blog.ui.blog.BlogAdapter
import com.ralrofen.blog.ui.blog.BlogFragment
import com.ralrofen.common.manager.UserManager
import com.ralrofen.discover.host
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The blog feed; Bob (1002) follows an author, votes in a poll, deletes his own post and blocks an author. */
class BlogFeedTest : AppTest() {

    @Test
    fun feedFollowsVotesAndDeletes() {
        signIn("1002")
        UserManager.getInstance().user?.existBlog = 1
        val feed = host(BlogFragment().apply { arguments = bundleOf("hasFollowFeat" to true) })
        stage.idleFor(1500)
        // a clean start: no follow, no vote of Bob's, one post of his own
        blogFollows.remove("1002" to "1007")
        @Suppress("UNCHECKED_CAST")
        serverBlogs.first { it["blogId"] == "b3" }.let { b -> (b["pollOptions"] as List<MutableMap<String, Any?>>).forEach { (it["votes"] as MutableSet<String>).remove("1002") } }
        serverPost("bFeed1002", "1002", "Bob's post to delete")
        feed.refreshPage()
        stage.idleFor(1500)
        val list = feed.requireView().findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)
        val adapter = list.adapter as BlogAdapter
        assertTrue(adapter.data.map { it.blogId }.containsAll(listOf("bFeed1002", "b1", "b2", "b3")))

        // follow Carol's author page from the post's menu
        blogRow(list, "b2").findViewById<android.view.View>(R.id.ib_more).performClick()
        stage.settle()
        stage.click("\"Follow author\"")
        stage.idleFor(1000)
        assertTrue(("1002" to "1007") in blogFollows)
        assertEquals(1, adapter.data.first { it.blogId == "b2" }.isFollowed)

        // vote "Hiking" in the poll
        blogRow(list, "b3").findViewById<RecyclerView>(R.id.rvVoteList).getChildAt(0).performClick()
        stage.idleFor(1000)
        @Suppress("UNCHECKED_CAST")
        val hiking = (serverBlogs.first { it["blogId"] == "b3" }["pollOptions"] as List<Map<String, Any?>>).first { it["descr"] == "Hiking" }
        assertTrue("1002" in (hiking["votes"] as Set<*>))

        // delete his own post
        blogRow(list, "bFeed1002").findViewById<android.view.View>(R.id.ib_more).performClick()
        stage.settle()
        stage.click("\"Delete\"")
        stage.click("\"YES\"")
        stage.idleFor(1000)
        assertFalse(serverBlogs.any { it["blogId"] == "bFeed1002" })
        assertFalse(adapter.data.any { it.blogId == "bFeed1002" })

        // block the poll's author from the post's menu: he is blocked and his posts go
        blogRow(list, "b3").findViewById<android.view.View>(R.id.ib_more).performClick()
        stage.settle()
        stage.click("\"Block\"")
        stage.click("tv_block_confirm")
        stage.idleFor(1000)
        assertTrue(("1002" to "1004") in store.blocks)
        assertFalse(adapter.data.any { it.userId == "1004" })
        store.blocks.remove("1002" to "1004")
    }
}
