/*
 * Tests the STD treatment stories section against the store's "treatmentStories" bag. post() signs
 * in, picks the second living-with option, fills every field, shows that a short condition text
 * blocks Submit, then submits a long one and closes all screens. One test posts two stories, lists
 * them, comments on one, and checks both the store and the list count. The other adds 25 comments
 * straight into a story's store entry and checks that the detail shows 20 and loads the rest on
 * scroll. Each test removes its own stories at the end.
 */
package com.ralrofen.module_center

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.StdTreatmentSortManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.StdTreatmentStoryEntity
import com.ralrofen.common.data.entity.TreatmentStoryComment
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** STD treatment stories: two members post a story, the list shows both, and a comment is added to one. */
class TreatmentStoriesTest : AppTest() {

    /**
     * A getter, so each use looks the bag up again.
     */
    private val stories get() = store.bag("treatmentStories") { mutableListOf<MutableMap<String, Any?>>() }

    private fun post(user: String, title: String) {
        signIn(user)
        go("/tabAppCenter/std_story/add", stage.app)
        stage.idleFor(1500)
        stage.click("livingWIth")
        // Taps the option labelled with the key of entry 1 in stdDisabilitySortSortList; that list
        // needs at least two entries.
        stage.click("\"${StdTreatmentSortManager.instance.stdDisabilitySortSortList[1].key}\"")
        stage.type("etTitleStory", title)
        // The code's own check: the condition needs 200 characters.
        stage.type("etMyCondition", "Short.")
        stage.type("etDrugsDosages", "One tablet each morning with food.")
        stage.type("etEfficacy", "Symptoms eased within two weeks.")
        stage.type("etSideEffect", "Mild tiredness at first.")
        // "Short." is far below 200 characters, so Submit stays off even with every other field
        // filled.
        assertFalse(stage.find("btSubmit")!!.isEnabled)
        // 52 characters repeated five times gives 260, over the 200 needed.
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
        // Filters by title first, since the bag can hold other stories.
        assertEquals(setOf("1002", "1007"), stories.filter { it["title"] in setOf("What helped me", "My first months") }.map { it["userId"] }.toSet())

        go("/tabAppCenter/std_story", stage.app)
        stage.idleFor(2000)
        val list = stage.current!!.findViewById<RecyclerView>(R.id.recycler).adapter as BaseQuickAdapter<StdTreatmentStoryEntity, *>
        assertTrue(list.data.map { it.title }.containsAll(listOf("What helped me", "My first months")))

        // Opens the story by its visible title text.
        stage.click("\"What helped me\"")
        stage.idleFor(1500)
        stage.type("et_comment", "Thank you for sharing this.")
        stage.click("tv_post")
        stage.idleFor(1500)
        val story = stories.first { it["title"] == "What helped me" }
        assertEquals(listOf("Thank you for sharing this."), (story["comments"] as List<Map<String, Any?>>).map { it["content"] })
        // The list counts it at once.
        stage.back()
        // list is the adapter taken before the story was opened. Its data must already show
        // commentCnt 1 after going back, with no new load of the screen.
        assertEquals(1, list.data.first { it.title == "What helped me" }.commentCnt)
        // Removes only this test's two stories from the shared bag.
        stories.removeAll { it["title"] in setOf("What helped me", "My first months") }
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun loadMoreCommentsAddsThePageBelowTheFirst() {
        signIn("1002")
        // The living-with options, as the main screen loads them at start.
        TypeConfig.getInstance().updateTypeConfig()
        // Gives the config load time to finish before the editor needs the options.
        stage.idleFor(1000)
        post("1002", "Twenty five replies")
        // Comments c1 to c25 from user 1007, all with time 0, are then written straight into this
        // story's store entry.
        val story = stories.first { it["title"] == "Twenty five replies" }
        (story["comments"] as MutableList<MutableMap<String, Any?>>).addAll((1..25).map {
            mutableMapOf("commentId" to "c$it", "userId" to "1007", "content" to "Comment $it", "time" to 0L)
        })

        signIn("1007")
        go("/tabAppCenter/std_story", stage.app)
        stage.idleFor(2000)
        stage.click("\"Twenty five replies\"")
        stage.idleFor(1500)
        val comments = stage.current!!.findViewById<RecyclerView>(R.id.recycler_comments).adapter as BaseQuickAdapter<TreatmentStoryComment, *>
        // The detail shows only the first page, 20 of the 25.
        assertEquals(20, comments.data.size)
        // Scrolled to the end of the first 20, the next page loads.
        repeat(6) { stage.swipe("nsv_top", listOf("0.5,0.9", "0.5,0.1")) }
        stage.idleFor(1500)
        // All 25 end up listed from highest number down: Comment 25 to Comment 6 on the first
        // page, then Comment 5 to Comment 1 below them.
        assertEquals((25 downTo 1).map { "Comment $it" }, comments.data.map { it.content })
        // Removes the story with its injected comments.
        stories.removeAll { it["title"] == "Twenty five replies" }
    }
}
