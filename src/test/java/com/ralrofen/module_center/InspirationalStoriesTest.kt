/*
 * Posts two inspirational stories from the add form as users 1002 and 1007, checks that both reach
 * the store and the list, and comments on one from its row's comment button. stories reads the
 * "inspirationalStories" bag again on every use, and the test removes its two subjects when it
 * ends.
 */
package com.ralrofen.module_center

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.StdTreatmentSortManager
import com.ralrofen.common.data.entity.StdInspirationalStoryEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Inspirational stories: two members post a story, the list shows both, and a comment is added to one. */
class InspirationalStoriesTest : AppTest() {

    /**
     * The getter asks the store each time, so it sees rows added by the screens.
     */
    private val stories get() = store.bag("inspirationalStories") { mutableListOf<MutableMap<String, Any?>>() }

    private fun post(user: String, title: String) {
        signIn(user)
        go("/tabAppCenter/std_inspirational_story/add", stage.app)
        stage.idleFor(1500)
        stage.click("livingWIth")
        // The option clicked is the one whose text is the key of the second entry in
        // stdDisabilitySortSortList, so the test follows whatever list the manager holds.
        stage.click("\"${StdTreatmentSortManager.instance.stdDisabilitySortSortList[1].key}\"")
        stage.type("etTitleStory", title)
        // The code's own check: the condition needs 200 characters.
        stage.type("etMyCondition", "Short.")
        stage.type("etAdvice", "Talk to someone you trust.")
        // "Short." is far below the 200 characters the condition needs, so submit stays disabled.
        assertFalse(stage.find("btSubmit")!!.isEnabled)
        // The sentence is 52 characters with its trailing space, so five copies give 260, enough
        // to pass the 200-character rule.
        stage.type("etMyCondition", "I was diagnosed two years ago after a routine test. ".repeat(5))
        stage.click("btSubmit")
        stage.idleFor(1500)
        stage.closeAll()
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun postListAndComment() {
        post("1002", "What helped me")
        post("1007", "My first months")
        // The set of userIds stored under the two subjects must be exactly 1002 and 1007.
        assertEquals(setOf("1002", "1007"), stories.filter { it["subject"] in setOf("What helped me", "My first months") }.map { it["userId"] }.toSet())

        go("/tabAppCenter/std_inspirational_story", stage.app)
        stage.idleFor(2000)
        val list = stage.current!!.findViewById<RecyclerView>(R.id.recycler).adapter as BaseQuickAdapter<StdInspirationalStoryEntity, *>
        assertTrue(list.data.map { it.subject }.containsAll(listOf("What helped me", "My first months")))

        // The list shows the subject in quotes: the row is opened by its comment button.
        stage.click("iv_comment[${list.data.indexOfFirst { it.subject == "What helped me" }}]")
        stage.idleFor(1500)
        stage.type("et_comment", "Thank you for sharing this.")
        stage.click("tv_post")
        stage.idleFor(1500)
        val story = stories.first { it["subject"] == "What helped me" }
        // The story gets exactly one comment, the one just posted.
        assertEquals(listOf("Thank you for sharing this."), (story["comments"] as List<Map<String, Any?>>).map { it["content"] })
        // The two stories are removed so later tests do not see them.
        stories.removeAll { it["subject"] in setOf("What helped me", "My first months") }
    }
}
