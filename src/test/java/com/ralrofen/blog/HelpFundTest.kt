/*
 * Runs two checks on the help-fund round opened for contest hf1. The first posts a story through
 * the editor, then checks the stored server entry and the round's list. The second taps like on an
 * entry whose post was removed from the server, then checks that the like is rolled back. Both
 * reach the list through the HelpFundFragment in HelpFundActivity's fragment manager, and both
 * idle after each navigation or network step before asserting.
 */
package com.ralrofen.blog

import com.ralrofen.blog.helpfund.HelpFundActivity
import com.ralrofen.blog.helpfund.HelpFundAddActivity
import com.ralrofen.blog.helpfund.HelpFundFragment
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.discover.signIn
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Bob enters the running help-fund round with his story from its list. */
class HelpFundTest : AppTest() {

    @Test
    fun entersTheRunningRound() {
        signIn("1002")
        // Clears the saved blog tag list so the run starts without tags stored by an earlier one.
        SharedPreferenceUtil.remove("key_blog_tag_list")
        go("/blog/help_fund", stage.app) { withString("contest_id", "hf1") }
        stage.idleFor(1500)
        stage.click("iv_add_help_fun")
        stage.idleFor(1500)
        assertTrue("help fund editor, not ${stage.current}", stage.current is HelpFundAddActivity)
        stage.type("et_title", "Help me fix my bike shop")
        (stage.find("et_body") as android.widget.EditText).append(" The roof leaks and winter is coming. Any help to fix it would keep the shop open for the neighbourhood kids who learn to ride here.")
        stage.click("\"POST\"")
        stage.idleFor(1500)
        // last picks the newest entry with this title, so a same-titled entry left earlier does
        // not answer for this post.
        val entry = serverBlogs.last { it["title"] == "Help me fix my bike shop" }
        assertEquals("1002", entry["userId"])
        assertEquals("hf1", (entry["contest"] as Map<*, *>)["contestId"])
        // The entry must carry exactly one hashtag, and its descr must be #HelpReward.
        assertEquals(listOf("#HelpReward"), (entry["hashtag"] as List<*>).map { (it as Map<*, *>)["descr"] })
        // the round's list, empty before, shows the entry at once
        val top = (stage.current as HelpFundActivity).supportFragmentManager.fragments.filterIsInstance<HelpFundFragment>().first()
        assertTrue(top.adapter.data.any { it.title == "Help me fix my bike shop" })
    }

    @Test
    fun failedLikeIsTakenBack() {
        signIn("1002")
        serverPost("bFund", "1007", "Roof for the bike shop")
        // The contest map makes the post an entry of round hf1 with 2 votes, the count the
        // rollback must restore.
        serverBlogs.first { it["blogId"] == "bFund" }["contest"] = mapOf("contestId" to "hf1", "voteUp" to 2)
        go("/blog/help_fund", stage.app) { withString("contest_id", "hf1") }
        stage.idleFor(1500)
        val adapter = (stage.current as HelpFundActivity).supportFragmentManager.fragments.filterIsInstance<HelpFundFragment>().first().adapter
        val item = adapter.data.first { it.blogId == "bFund" }
        // getViewByPosition counts header rows, so the position is the header count plus the
        // item's index in data: with one header and the item at index 0, at is 1.
        val at = adapter.headerLayoutCount + adapter.data.indexOf(item)
        // the post is gone from the server before the tap, so the like fails
        serverBlogs.removeAll { it["blogId"] == "bFund" }
        adapter.getViewByPosition(at, R.id.iv_like)!!.performClick()
        stage.idleFor(1000)
        // After the failed call the item is back to not voted, keeps the seeded 2 votes, and its
        // heart is not selected.
        assertEquals(0, item.isVoted)
        assertEquals(2, item.contest.voteUp)
        assertFalse(adapter.getViewByPosition(at, R.id.iv_like)!!.isSelected)
    }
}
