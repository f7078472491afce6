/*
 * Tests the valuable idea screen for user 1002. send() opens the screen, can show the short-text
 * rule, types the idea, and shows that Send stays off until a topic is picked. It then sends, taps
 * btn_right and closes all screens. The test sends two ideas and reopens the screen to find both,
 * newest first, with their topics. It comments on the older idea and checks the comment both on
 * screen and in the "valuableIdeas" bag. Every idea of user 1002 is removed from the bag before
 * and after.
 */
package com.ralrofen.module_center

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.ValuableIdeaEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Valuable idea: Bob sends two ideas, finds both in his pending ideas and comments on one. */
class ValuableIdeaTest : AppTest() {

    /**
     * Both ideas are over 50 characters.
     */
    private val ideaOne = "Let members record a short voice greeting on their profile so matches can hear them first."
    private val ideaTwo = "Suggest a safe public place halfway between two matches when they plan their first date."

    @Suppress("UNCHECKED_CAST")
    private val ideas get() = store.bag("valuableIdeas") { mutableListOf<MutableMap<String, Any?>>() } as MutableList<MutableMap<String, Any?>>

    private fun send(topic: String, idea: String, checkShort: Boolean = false) {
        go("/tabAppCenter/innovation_idea", stage.app)
        stage.idleFor(1500)
        if (checkShort) {
            // The code's own check: under 50 characters (and without a topic) the idea cannot be sent.
            stage.type("ed_idea", "Too short")
            // "Too short" has nine characters; the count tip view must exist while under the
            // limit.
            assertTrue(stage.find("tv_count_tip") != null)
            assertFalse(stage.find("tv_send")!!.isEnabled)
        }
        stage.type("ed_idea", idea)
        // A long enough idea still leaves Send off until a topic is chosen.
        assertFalse(stage.find("tv_send")!!.isEnabled)
        stage.click("vi_topic")
        stage.click("\"$topic\"")
        assertTrue(stage.find("tv_send")!!.isEnabled)
        stage.click("tv_send")
        stage.idleFor(1500)
        // btn_right must be on screen after sending.
        stage.click("btn_right")
        stage.idleFor(500)
        stage.closeAll()
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun sendAndReadBack() {
        // Clears earlier ideas of 1002, so the exact list checked below holds only this test's
        // two.
        ideas.removeAll { it["userId"] == "1002" }
        try {
            signIn("1002")
            send("Product", ideaOne, checkShort = true)
            send("Safety", ideaTwo)

            // The screen's "pending ideas" tab lists both; a comment is sent under one.
            go("/tabAppCenter/innovation_idea", stage.app)
            stage.idleFor(1500)
            val sent = (stage.find("dataList") as RecyclerView).adapter as BaseQuickAdapter<ValuableIdeaEntity, *>
            // ideaTwo was sent second and comes first, so the list is newest first.
            assertEquals(listOf(ideaTwo, ideaOne), sent.data.map { it.content })
            assertEquals(listOf("Safety", "Product"), sent.data.map { it.typeName })
            // Given the order checked above, the tv_comment at index 1 belongs to ideaOne, whose
            // stored comments are checked below.
            stage.click("tv_comment[1]")
            stage.type("et_comment", "Voice greetings would break the ice.")
            stage.click("tv_post")
            stage.idleFor(1000)
            assertEquals("Voice greetings would break the ice.", (stage.find("tv_idea_comments") as TextView).text.toString())
            assertEquals(listOf("Voice greetings would break the ice."),
                (ideas.first { it["content"] == ideaOne }["comments"] as List<Map<String, Any?>>).map { it["comment"] })
        } finally {
            // Runs even when an assertion fails, so no idea of 1002 stays in the shared bag.
            ideas.removeAll { it["userId"] == "1002" }
        }
    }
}
