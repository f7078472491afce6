/*
 * Tests the wedding company section. add() signs in, opens and lays out the list, opens the add
 * form, and fills name, street, an optional California city, phone and site. It then shows that a
 * short description blocks the button, submits, and checks that the list already holds the new
 * company. Users 1001 and 1002 each add one in San Diego. The test then checks both names, one
 * URL, and the city filter for San Diego, Austin and All cities.
 */
package com.ralrofen.module_center

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.UnscaleWeddingEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Upscale wedding: Alice and Bob each add their wedding company and the list shows both. */
class UpscaleWeddingTest : AppTest() {

    /**
     * The two joined strings are well over 150 characters.
     */
    private val about = "We plan elegant weddings from the first idea to the last dance: venues, flowers, music, " +
        "photography and a calm team on the day, so the couple can simply enjoy every moment together."

    private fun add(user: String, name: String, site: String, city: String? = null) {
        signIn(user)
        go("/tabAppCenter/unscaleWedding", stage.app)
        stage.idleFor(1500)
        val list = stage.find("weddingRv") as RecyclerView
        // EXACTLY specs at 1080x1920 give the list a real size before the add button is tapped.
        list.measure(1080 or (1 shl 30), 1920 or (1 shl 30)); list.layout(0, 0, 1080, 1920)
        stage.idleFor(200)
        stage.click("tv_add_wedding")
        stage.idleFor(1000)
        stage.type("et_wedding_planner_name", name)
        stage.type("street_address", "1 Park Avenue")
        if (city != null) {
            // The state and then the city are picked from the shown options by their text.
            stage.click("state_content"); stage.click("\"California\"")
            stage.click("city_content"); stage.click("\"$city\"")
        }
        stage.type("et_phone_num", "5551234567")
        stage.type("et_url", site)
        // The code's own check: the description needs 150 characters.
        stage.type("about_wedding", "We plan weddings.")
        // "We plan weddings." has 17 characters, so the button stays off.
        assertFalse(stage.find("btn_button")!!.isEnabled)
        stage.type("about_wedding", about)
        assertTrue(stage.find("btn_button")!!.isEnabled)
        stage.click("btn_button")
        stage.idleFor(1500)
        // The list is loaded again at once with the new company.
        assertTrue(companies().any { it.subject == name })
        stage.closeAll()
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun addAndList() {
        add("1001", "Golden Vows", "https://goldenvows.example", city = "San Diego")
        add("1002", "Silver Bells", "https://silverbells.example", city = "San Diego")

        go("/tabAppCenter/unscaleWedding", stage.app)
        stage.idleFor(2000)
        assertEquals(setOf("Golden Vows", "Silver Bells"), companies().map { it.subject }.toSet())
        assertEquals("https://silverbells.example", companies().first { it.subject == "Silver Bells" }.url)
        // Both are listed under their city, San Diego, and none under Austin, where no company is.
        for ((city, listed) in listOf("San Diego" to setOf("Golden Vows", "Silver Bells"), "Austin" to emptySet<String>(), "All cities" to setOf("Golden Vows", "Silver Bells"))) {
            // For each pair, opens the weddingSpot filter, taps the option by its text and waits
            // for the reload. All cities comes last and must show both companies again.
            stage.click("weddingSpot"); stage.click("\"$city\""); stage.idleFor(1000)
            assertEquals(listed, companies().map { it.subject }.toSet())
        }
    }

    /**
     * Reads the current screen's adapter on every call, so it sees reloads and new screens.
     */
    @Suppress("UNCHECKED_CAST")
    private fun companies() = (stage.current!!.findViewById<RecyclerView>(R.id.weddingRv).adapter as BaseQuickAdapter<UnscaleWeddingEntity, *>).data
}
