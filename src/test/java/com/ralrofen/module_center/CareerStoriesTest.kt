/*
 * Writes two work stories as Alice through the router-opened editor and checks that her career
 * stories list holds both. write() fills the three text fields, checks that Save stays off until
 * both year pickers are confirmed, then saves and closes every screen before the next story.
 */
package com.ralrofen.module_center

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.VitaeWorkEntity
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.DownArrowItem
import com.ralrofen.discover.signIn
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** My career stories: Alice writes two stories and her career stories list shows both. */
class CareerStoriesTest : AppTest() {

    private fun pickYear(item: String) {
        (stage.find(item) as DownArrowItem).getLLContentView().performClick()
        stage.idleFor(300)
        stage.click("tv_wheel_done")
        stage.idleFor(300)
    }

    private fun write(job: String, company: String, story: String) {
        go("/tabAppCenter/edit_my_career_stories", stage.app)
        stage.idleFor(1000)
        stage.type("et_job_title", job)
        stage.type("et_company", company)
        stage.type("etStoryContent", story)
        // The code's own check: without the start and end years the story cannot be saved.
        assertFalse(stage.find("saveBtn")!!.isEnabled)
        pickYear("startYear")
        pickYear("endYear")
        assertTrue(stage.find("saveBtn")!!.isEnabled)
        stage.click("saveBtn")
        stage.idleFor(1500)
        // Closing every screen lets the second story open a fresh editor.
        stage.closeAll()
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun writeTwoAndList() {
        signIn("1001")
        write("Pastry chef", "Sweet Corner", "I baked for a small family bakery, learned patience, and met wonderful people every morning.")
        write("Ship engineer", "Blue Line", "I kept the engines of a cargo ship running across the Atlantic and learned to love the sea.")

        go("/tabAppCenter/my_career_stories", stage.app)
        stage.idleFor(2000)
        val stories = (stage.current!!.findViewById<RecyclerView>(R.id.rv_career_stories).adapter as BaseQuickAdapter<VitaeWorkEntity, *>).data
        // Compared as sets, so the order of the list does not matter; the company check then ties
        // the second story to its own row.
        assertEquals(setOf("Pastry chef", "Ship engineer"), stories.map { it.jobName }.toSet())
        assertEquals("Blue Line", stories.first { it.jobName == "Ship engineer" }.companyName)
    }
}
