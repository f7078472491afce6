package com.ralrofen.profile

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.contact.ui.like.LikesActivity
import com.ralrofen.discover.store
import com.ralrofen.profile.activity.UserProfileActivity
import com.ralrofen.profile.adapter.UserProfileAdapter
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config

/** Another user's profile, opened from a list, shows what the server has on them (their volunteer story too). */
class UserProfileTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    @Test
    @Config(qualifiers = "w360dp-h760dp-xhdpi") // a phone's screen (as ./run.sh's): the profile's lower rows draw at once
    fun anotherUsersProfileShowsTheirDetails() {
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        assertTrue("signed in", UserManager.getInstance().isLogin())

        // Bob's row of her MATCHES, tapped: the profile is first drawn from the row's entity
        store.matches += "1001" to "1002"; store.matches += "1002" to "1001"
        // Bob has asked two specific questions
        store.users["1002"]!!["myQuestion"] = mapOf("question" to "What makes a perfect Sunday?", "questionCount" to 2)
        // and written his volunteer story (as user/updateMoreInfo keeps it)
        store.users["1002"]!!["storyOfCharity"] = mapOf("content" to "I coach a youth soccer team.", "attachments" to emptyList<Any>())
        // his business and body-shape stories and his personality in words
        store.users["1002"]!!["businessStory"] = mapOf("content" to "I run a small bakery.", "attachments" to emptyList<Any>())
        store.users["1002"]!!["bodyShapeStory"] = mapOf("content" to "I swim every morning.", "attachments" to emptyList<Any>())
        store.users["1002"]!!["personalityDesc"] = "Calm and curious."
        try {
            app.startActivity(Intent(app, LikesActivity::class.java).putExtra("init_index", 1).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            stage.idleFor(2000)
            stage.click("\"Bob\"")
            stage.idleFor(2000)
            val screen = stage.current as UserProfileActivity

            assertEquals("Bob, 35", screen.findViewById<TextView>(R.id.tv_identity_name).text.toString())
            assertEquals("Denver, CO, United States", screen.findViewById<TextView>(R.id.tv_identity_location).text.toString())
            // a lower row is drawn once scrolled to, with what the server has on him (as long as a busy machine needs)
            val list = screen.findViewById<RecyclerView>(R.id.infoRecycler)
            val showRow = { type: String, key: String ->
                repeat(20) { if (stage.find(key) == null) { list.scrollToPosition((list.adapter as UserProfileAdapter).data.indexOf(type)); stage.idleFor(500) } }
            }
            showRow("24", "volunteer_content")
            assertEquals("I coach a youth soccer team.", (stage.find("volunteer_content") as TextView).text.toString())
            showRow("11", "\"What makes a perfect Sunday?\"")
            assertTrue("his question shows", stage.find("\"What makes a perfect Sunday?\"") != null)
            for ((type, text) in listOf("19" to "I run a small bakery.", "20" to "I swim every morning.", "17" to "Calm and curious.")) {
                showRow(type, "\"$text\"")
                assertTrue("row $type shows \"$text\"", stage.find("\"$text\"") != null)
            }
        } finally {
            listOf("myQuestion", "storyOfCharity", "businessStory", "bodyShapeStory", "personalityDesc")
                .forEach { store.users["1002"]!!.remove(it) }
        }
    }
}
