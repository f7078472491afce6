/*
 * Runs the body-shape flow against the career list: two users each write a story in
 * EditCareerListActivity, and a third user's list must show both, told apart by user id.
 */
package com.ralrofen.module_center

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.module_center.careerlist.EditCareerListActivity
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Business career list: Alice and Bob each write their career story in its editor; the list shows both. */
class BusinessCareerTest : AppTest() {

    private fun write(user: String, story: String) {
        signIn(user)
        go("/tabAppCenter/edit_career_list", stage.app)
        stage.idleFor(1000)
        val edit = stage.current as EditCareerListActivity
        // btnDone is private, so reflection is how the test reaches the Save view; renaming the
        // field breaks this line.
        val save = EditCareerListActivity::class.java.getDeclaredField("btnDone").apply { isAccessible = true }.get(edit) as TextView
        // The code's own check: the story needs 50 characters at least.
        stage.type("etContent", story.take(40))
        assertFalse(save.isEnabled)
        // Both stories run past 50 characters, so the full text turns Save on.
        stage.type("etContent", story)
        assertTrue(save.isEnabled)
        save.performClick()
        stage.idleFor(1500)
        // Closing every screen lets the next sign-in start from the router with no editor left
        // open.
        stage.closeAll()
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun postAndList() {
        val alice = "I started as a junior accountant, opened my own bookkeeping firm at thirty and now employ twelve people."
        val bob = "Ten years in restaurant kitchens taught me the trade; last spring I finally opened a bakery of my own."
        write("1001", alice)
        write("1002", bob)

        signIn("1003")
        go("/tabAppCenter/business_career", stage.app)
        stage.idleFor(2000)
        val posts = (stage.current!!.findViewById<RecyclerView>(R.id.dataList).adapter as BaseQuickAdapter<MoreInfoStoryEntity, *>).data
        // first() finds each author's post even when other posts are in the list.
        assertEquals(alice, posts.first { it.userId == "1001" }.content)
        assertEquals(bob, posts.first { it.userId == "1002" }.content)
    }
}
