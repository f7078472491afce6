/*
 * Covers friendly jokes: writing jokes in the editor as two users, finding both in the list,
 * commenting on one from its details screen, and paging the list with pull-to-refresh and
 * load-more. write() reaches the private btnDone field to check that an empty text keeps save
 * disabled. The paging test adds 31 old jokes to the store's shared "moments" list and removes
 * them in finally.
 */
package com.ralrofen.module_center

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.joke.EditFriendlyJokesActivity
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Friendly jokes: Alice and Bob each write one, the list shows both, Bob comments on Alice's. */
class FriendlyJokesTest : AppTest() {

    private val aliceJoke = "Why did the scarecrow win an award? He was outstanding in his field."
    private val bobJoke = "I told my wife she draws her eyebrows too high. She looked surprised, really."

    private fun write(user: String, joke: String) {
        signIn(user)
        go("/tabAppCenter/edit_friendly_jokes", stage.app)
        stage.idleFor(1000)
        val edit = stage.current as EditFriendlyJokesActivity
        // The save button is read from the private btnDone field by reflection.
        val save = EditFriendlyJokesActivity::class.java.getDeclaredField("btnDone").apply { isAccessible = true }.get(edit) as TextView
        // The code's own check: a joke needs 50 characters, so a short or empty one cannot be saved.
        stage.type("etContent", "")
        assertFalse(save.isEnabled)
        stage.type("etContent", joke)
        assertTrue(save.isEnabled)
        save.performClick()
        stage.idleFor(1500)
        stage.closeAll()
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun writeReadAndComment() {
        write("1001", aliceJoke)
        write("1002", bobJoke)

        go("/tabAppCenter/friendly_jokes", stage.app)
        stage.idleFor(2000)
        // The list's adapter data is what the assertions below search by text.
        val jokes = (stage.current!!.findViewById<RecyclerView>(R.id.dataList).adapter as BaseQuickAdapter<TimeLineEntity, *>).data
        assertTrue(jokes.any { it.timelineDes == aliceJoke })
        assertTrue(jokes.any { it.timelineDes == bobJoke })

        val alices = jokes.first { it.timelineDes == aliceJoke }
        // The details screen gets the chosen joke as JSON in the "jokes_info" extra.
        go("/tabAppCenter/jokes_details", stage.app) { withString("jokes_info", JsonUtil.toJson(alices)) }
        stage.idleFor(1500)
        stage.type("et_comment", "Ha, that one is good")
        stage.click("tv_post")
        stage.idleFor(1500)
        // The moment is matched by the joke's timelineId. Its type must be "15", the same type the
        // paging test gives its seeded jokes and counts as jokes.
        val moment = store.bag("moments") { mutableListOf<MutableMap<String, Any?>>() }.first { it["timelineId"] == alices.timelineId }
        assertEquals("15", moment["timelineType"])
        // The comment is appended, so the newest one is last.
        assertEquals("Ha, that one is good", (moment["comments"] as List<Map<String, Any?>>).last()["commentContent"])
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun pullToRefreshThenLoadMoreShowsPageTwo() {
        val moments = store.bag("moments") { mutableListOf<MutableMap<String, Any?>>() }
        // Times are in seconds, so "ago" values are subtracted as seconds.
        val now = System.currentTimeMillis() / 1000
        // Builds a joke by 1002 with id "fj$i", dated ago seconds before now, with no likes or
        // comments.
        fun joke(i: Int, ago: Long) = mutableMapOf<String, Any?>("timelineId" to "fj$i", "userId" to "1002", "timelineType" to "15",
            "timelineDes" to "Old joke number $i", "timelineDate" to now - ago, "likedBy" to mutableSetOf<String>(),
            "comments" to mutableListOf<Any>(), "attachments" to emptyList<Any>())
        // 31 jokes older than any other: 30 fill page 1, the oldest waits on page 2.
        val seeded = (1..31).map { joke(it, 10_000L + it) }.toMutableList()
        // seeded keeps the same maps that were added, so finally can remove exactly those.
        moments += seeded
        try {
            signIn("1001")
            go("/tabAppCenter/friendly_jokes", stage.app)
            stage.idleFor(2000)
            val jokes = (stage.current!!.findViewById<RecyclerView>(R.id.dataList).adapter as BaseQuickAdapter<TimeLineEntity, *>).data
            // Page 1 holds 30 jokes.
            assertEquals(30, jokes.size)
            // A newer joke arrives; pulling the list down refreshes page 1, which then holds it.
            seeded += joke(0, 5_000).also { moments += it }
            // Swiping from 10% to 80% of the list's height is a pull down, which refreshes page 1.
            stage.swipe("dataList", listOf("0.5,0.1", "0.5,0.8"))
            stage.idleFor(2000)
            // The refresh replaces page 1 instead of appending, so the size stays 30 while fj0 now
            // appears.
            assertEquals(30, jokes.size)
            assertTrue(jokes.any { it.timelineId == "fj0" })
            // Scrolling to the end loads page 2: every joke is shown once, the oldest last.
            repeat(8) { stage.swipe("dataList", listOf("0.5,0.8", "0.5,0.05")) }
            // Eight upward swipes reach the end of the list, and the idle lets page 2 load.
            stage.idleFor(2000)
            // The count of distinct ids equals the number of jokes in the store, so every joke was
            // loaded.
            assertEquals(moments.count { it["timelineType"] == "15" }, jokes.distinctBy { it.timelineId }.size)
            // The plain size is the same number, so no joke appears twice after refresh plus
            // load-more.
            assertEquals(moments.count { it["timelineType"] == "15" }, jokes.size)
            // fj31 is dated 10,031 seconds ago, older than any other joke, so it is last.
            assertEquals("fj31", jokes.last().timelineId)
        } finally {
            // fj0 was added to seeded too, so all 32 added maps are removed.
            moments.removeAll(seeded)
        }
    }
}
