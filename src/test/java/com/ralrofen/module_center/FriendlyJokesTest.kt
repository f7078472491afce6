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

/** Job 94, friendly jokes: Alice and Bob each write one, the list shows both, Bob comments on Alice's. */
class FriendlyJokesTest : AppTest() {

    private val aliceJoke = "Why did the scarecrow win an award? He was outstanding in his field."
    private val bobJoke = "I told my wife she draws her eyebrows too high. She looked surprised, really."

    private fun write(user: String, joke: String) {
        signIn(user)
        go("/tabAppCenter/edit_friendly_jokes", stage.app)
        stage.idleFor(1000)
        val edit = stage.current as EditFriendlyJokesActivity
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
        val jokes = (stage.current!!.findViewById<RecyclerView>(R.id.dataList).adapter as BaseQuickAdapter<TimeLineEntity, *>).data
        assertTrue(jokes.any { it.timelineDes == aliceJoke })
        assertTrue(jokes.any { it.timelineDes == bobJoke })

        val alices = jokes.first { it.timelineDes == aliceJoke }
        go("/tabAppCenter/jokes_details", stage.app) { withString("jokes_info", JsonUtil.toJson(alices)) }
        stage.idleFor(1500)
        stage.type("et_comment", "Ha, that one is good")
        stage.click("tv_post")
        stage.idleFor(1500)
        val moment = store.bag("moments") { mutableListOf<MutableMap<String, Any?>>() }.first { it["timelineId"] == alices.timelineId }
        assertEquals("15", moment["timelineType"])
        assertEquals("Ha, that one is good", (moment["comments"] as List<Map<String, Any?>>).last()["commentContent"])
    }
}
