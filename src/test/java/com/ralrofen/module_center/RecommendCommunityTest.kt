/*
 * Tests posting to the recommend community section and reading the posts back. recommend() opens
 * the list, taps add, checks the length rule in the editor, sends, and expects no dialog still
 * showing. The test runs it for users 1001 and 1002, then checks that the list adapter holds both
 * texts.
 */
package com.ralrofen.module_center

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.run.AppTest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Recommend community: Alice and Bob each recommend something and the list shows both. */
class RecommendCommunityTest : AppTest() {

    /**
     * Both texts are over 50 characters, so they pass the editor's length check.
     */
    private val alices = "The riverside trail at dawn is quiet and beautiful, a perfect first walk together."
    private val bobs = "The little jazz bar on Fifth Street has live music every Friday and great coffee."

    private fun recommend(user: String, text: String) {
        signIn(user)
        go("/tabAppCenter/recommend_community", stage.app)
        stage.idleFor(1500)
        stage.click("tv_add")
        stage.idleFor(500)
        // The code's own check: a recommendation needs 50 characters.
        stage.type("et_content", "A nice park.")
        // "A nice park." has 12 characters, under the limit, so Done stays off.
        assertFalse(stage.find("btnDone")!!.isEnabled)
        stage.type("et_content", text)
        assertTrue(stage.find("btnDone")!!.isEnabled)
        stage.click("btnDone")
        stage.idleFor(1500)
        // DONE saves the post and closes the editor.
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().none { it.isShowing })
        // Robolectric keeps every dialog shown so far, so the check above asks that none is still
        // showing, not that none was shown.
        stage.closeAll()
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun recommendAndList() {
        recommend("1001", alices)
        recommend("1002", bobs)

        // Still signed in as 1002 here, the last user to post.
        go("/tabAppCenter/recommend_community", stage.app)
        stage.idleFor(2000)
        val posts = (stage.current!!.findViewById<RecyclerView>(R.id.dataList).adapter as BaseQuickAdapter<MoreInfoStoryEntity, *>).data
        // contains() accepts listed content that holds the text with more around it.
        assertTrue(posts.first { it.userId == "1001" }.content.contains(alices))
        assertTrue(posts.first { it.userId == "1002" }.content.contains(bobs))
    }
}
