/*
 * Tests the blog detail screen. Each test places a post, and sometimes comments, straight into the
 * server's store through serverPost and blogComments, then opens the screen through the router
 * using the post id. The screen's loaded state is read from blogEntity. Actions in the screen are
 * checked on both sides: in the server's comment list and in the entity shown. The stores are
 * shared between tests, so each test first removes its own ids.
 */
package com.ralrofen.blog

import androidx.constraintlayout.widget.ConstraintLayout
import com.ralrofen.blog.event.BlogFollowEvent
import com.ralrofen.blog.event.BlogStateEvent
import com.ralrofen.blog.ui.detail.BlogDetailActivity
import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.run.AppTest
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/** Bob opens Carol's post, comments on it, replies to Dan's comment; a blank comment is not sent. */
class BlogDetailTest : AppTest() {

    @Test
    fun commentsAndReplies() {
        signIn("1002")
        serverPost("bDetail", "1007", "Books for the beach")
        // Removes comments left on this post id by earlier runs so that the counts below start
        // from one.
        blogComments.removeAll { it["blogId"] == "bDetail" }
        blogComments += mutableMapOf("commentId" to "cDan", "blogId" to "bDetail", "userId" to "1004", "content" to "Any crime novels?",
            "parentId" to "", "rootId" to "cDan", "created" to System.currentTimeMillis() / 1000 - 60)
        // The post's comment count is set to match the one comment seeded above.
        serverBlogs.first { it["blogId"] == "bDetail" }["commentsCnt"] = 1

        go("/blog/blogDetail", stage.app) { withString("key_blog_id", "bDetail") }
        stage.idleFor(1500)
        val detail = stage.current as BlogDetailActivity
        assertEquals("Books for the beach", (stage.find("tvTitle") as android.widget.TextView).text.toString())
        // The screen loads the seeded comment into its entity, and there are no others.
        assertEquals(listOf("cDan"), detail.blogEntity.comments.map { it.commentId })

        // a blank comment: the post button does nothing but close the keyboard
        stage.type("et_comment", "   ")
        // The blank text is only spaces; the check below shows that no comment was added on the
        // server.
        stage.click("tv_post")
        stage.idleFor(500)
        assertEquals(1, blogComments.count { it["blogId"] == "bDetail" })

        stage.type("et_comment", "Great picks!")
        stage.click("tv_post")
        stage.idleFor(1000)
        val mine = blogComments.single { it["blogId"] == "bDetail" && it["userId"] == "1002" && it["parentId"] == "" }
        assertEquals("Great picks!", mine["content"])
        // The new comment is first in the entity's list, and its text is read from contentPending.
        assertEquals("Great picks!", detail.blogEntity.comments.first().contentPending)

        // reply to Dan: tapping his comment puts "@name" in the box
        stage.click("tv_item_detail_comment_content[1]")
        (stage.find("et_comment") as android.widget.EditText).append(" Try Tana French.")
        // The box holds "@name" followed by the appended text, but the server stores only the text
        // after the mention.
        stage.click("tv_post")
        stage.idleFor(1000)
        val reply = blogComments.single { it["parentId"] == "cDan" }
        assertEquals("Try Tana French.", reply["content"])
        // The reply is counted on the comment it answers and is not added as a new top-level
        // comment.
        assertEquals(1, detail.blogEntity.comments.first { it.commentId == "cDan" }.replyCnt)
        // Worked count: 1 seeded, plus 1 new comment, plus 1 reply makes 3 on the server.
        assertEquals(3, serverBlogs.first { it["blogId"] == "bDetail" }["commentsCnt"])
        // The screen's count is only checked as at least 3, so a later refresh may raise it.
        assertTrue(detail.blogEntity.commentsCnt >= 3)
    }

    @Test
    fun videoPostOpens() {
        signIn("1002")
        serverPost("bVideo", "1007", "My cover song")
        serverBlogs.first { it["blogId"] == "bVideo" }["youtubeUrl"] = "https://www.youtube.com/watch?v=dQw4w9WgXcQ"
        go("/blog/blogDetail", stage.app) { withString("key_blog_id", "bVideo") }
        stage.idleFor(1500)
        // the overlay that takes the taps is tied to the player's edges
        val overlay = stage.find("overlay_view")!!.layoutParams as ConstraintLayout.LayoutParams
        // The overlay's top is tied to the player's top, so it lies over the player.
        assertEquals(R.id.youtube_player, overlay.topToTop)
    }

    @Test
    fun eventsFromOtherScreensWhileThePostFailedToLoad() {
        signIn("1002")
        // Removing the id makes loading fail, so the screen is left with no loaded post.
        serverBlogs.removeAll { it["blogId"] == "bGone" }
        go("/blog/blogDetail", stage.app) { withString("key_blog_id", "bGone") }
        stage.idleFor(1500)
        // the post could not be had; other screens then like a post, follow Grace and block her
        EventBusHelper.post(BlogStateEvent(BlogEntity(blogId = "bOther"), 1001))
        EventBusHelper.post(BlogFollowEvent("1007", true))
        EventBusHelper.post(UpdateUserStateEvent(userId = "1007", isBlocked = 1))
        stage.settle()
        // none of them fails in this screen (the bus logs a handler that throws, and goes on)
        assertTrue(ShadowLog.getLogsForTag("EventBus").none { "BlogDetailActivity" in it.msg })
    }

    @Test
    fun loadsEachCommentPageOnce() {
        signIn("1002")
        serverPost("bLong", "1007", "Your best holiday?")
        blogComments.removeAll { it["blogId"] == "bLong" }
        val now = System.currentTimeMillis() / 1000
        // "created" is now minus the index, so cL1 is the newest comment and cL45 the oldest.
        blogComments += (1..45).map { mutableMapOf<String, Any?>("commentId" to "cL$it", "blogId" to "bLong", "userId" to "1004",
            "content" to "Holiday $it", "parentId" to "", "rootId" to "cL$it", "created" to now - it) }
        go("/blog/blogDetail", stage.app) { withString("key_blog_id", "bLong") }
        stage.idleFor(1500)
        val detail = stage.current as BlogDetailActivity
        // The first page holds 20 comments.
        assertEquals(20, detail.blogEntity.comments.size)
        // two loads at the end of the list bring pages 2 and 3
        repeat(2) {
            (stage.find("refresh") as SmartRefreshLayout).autoLoadMore()
            stage.idleFor(1500)
        }
        // Worked count: 20 + 20 + 5 makes 45, newest first, with no gaps and no repeats, which
        // shows each page was loaded only once.
        assertEquals((1..45).map { "cL$it" }, detail.blogEntity.comments.map { it.commentId })
    }

    @Test
    fun replyToAReply() {
        signIn("1002")
        serverPost("bReply", "1007", "Lakes or mountains?")
        blogComments.removeAll { it["blogId"] == "bReply" }
        val now = System.currentTimeMillis() / 1000
        // Seeds a top-level comment and a reply to it that share the same root.
        blogComments += mutableMapOf("commentId" to "cDave", "blogId" to "bReply", "userId" to "1004", "content" to "Lakes, always.",
            "parentId" to "", "rootId" to "cDave", "created" to now - 120)
        blogComments += mutableMapOf("commentId" to "cAlice", "blogId" to "bReply", "userId" to "1001", "content" to "Mountains!",
            "parentId" to "cDave", "rootId" to "cDave", "created" to now - 60)
        go("/blog/blogDetail", stage.app) { withString("key_blog_id", "bReply") }
        stage.idleFor(1500)
        val detail = stage.current as BlogDetailActivity
        // tapping Alice's reply under Dave's comment answers her
        stage.click("tv_item_detail_comment_content[1]")
        (stage.find("et_comment") as android.widget.EditText).append(" Why not both?")
        stage.click("tv_post")
        stage.idleFor(1000)
        // The new comment's parent is the reply that was tapped, not the root comment.
        assertEquals("cAlice", blogComments.single { it["blogId"] == "bReply" && it["content"] == "Why not both?" }["parentId"])
        // The root's reply count goes from 1 to 2, because replies to replies are counted on the
        // root.
        assertEquals(2, detail.blogEntity.comments.single { it.commentId == "cDave" }.replyCnt)
        // After posting, the parent id the screen kept for the reply is cleared.
        assertEquals(null, detail.parentCommentId)
    }
}
