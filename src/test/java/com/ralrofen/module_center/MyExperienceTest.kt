/*
 * Checks the share-your-story editor and the experience list. Users 1001 and 1002 each post
 * through share(), which signs in, shows that Done is off for a short text, types the real text,
 * sends and closes every screen. A third user, 1003, then opens the list and finds each post by
 * owner id.
 */
package com.ralrofen.module_center

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** My experience: Alice and Bob each share their experience; the experience list shows both. */
class MyExperienceTest : AppTest() {

    private fun share(user: String, text: String) {
        signIn(user)
        go("/user/shareYourStory", stage.app)
        stage.idleFor(1000)
        // The code's own check: Done stays off below the minimum length.
        stage.type("ce_text", "Too short")
        // "Too short" has nine characters, under the screen's minimum, so Done must be off.
        assertFalse(stage.find("btnDone")!!.isEnabled)
        stage.type("ce_text", text)
        assertTrue(stage.find("btnDone")!!.isEnabled)
        stage.click("btnDone")
        stage.idleFor(1500)
        // All screens are closed before the next sign-in, so the next share starts from a new
        // router call.
        stage.closeAll()
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun shareAndList() {
        share("1001", "Moving abroad alone taught me to ask for help early.")
        share("1002", "Losing my job turned out to be the start of my own business.")

        signIn("1003")
        go("/tabAppCenter/my_experience", stage.app)
        stage.idleFor(2000)
        val posts = (stage.current!!.findViewById<RecyclerView>(R.id.dataList).adapter as BaseQuickAdapter<TimeLineEntity, *>).data
        // first() throws if that user has no listed post, so a missing post fails the test.
        assertEquals("Moving abroad alone taught me to ask for help early.", posts.first { it.userId == "1001" }.timelineDes)
        assertEquals("Losing my job turned out to be the start of my own business.", posts.first { it.userId == "1002" }.timelineDes)
    }
}
