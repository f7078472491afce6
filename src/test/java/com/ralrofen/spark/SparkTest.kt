package com.ralrofen.spark

import android.view.View
import android.widget.TextView
import com.ralrofen.discover.host
import com.ralrofen.discover.like
import com.ralrofen.discover.likes
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import fragment.CardFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Jobs 16, 17: Mia (a member, so she may rewind) swipes the spark cards of the men she looks for. */
class SparkTest : AppTest() {

    @Before
    fun mia() = signIn("1013", member = 1)

    private lateinit var cards: View

    private fun press(id: Int) {
        cards.findViewById<View>(id).performClick()
        stage.idleFor(1500)
    }

    private fun openSpark() {
        val spark = host(SparkFragment())
        stage.idleFor(2000)
        cards = (spark.childFragmentManager.findFragmentById(R.id.fl_spark_content) as CardFragment).requireView()
    }

    private fun kindOf(to: String) = likes.lastOrNull { it["from"] == "1013" && it["to"] == to }?.get("kind")

    @Test
    fun likePassAndRewind() {
        like("1002", "1013", kind = "pass")
        openSpark()
        // three taps through the spark guide, then one on the card: Bob's profile, loaded once, and back leaves it
        val views = store.views.count { it == "1013" to "1002" }
        repeat(4) { stage.swipe("sfvCard", listOf("0.5,0.5")) }
        stage.idleFor(2000)
        assertEquals(views + 1, store.views.count { it == "1013" to "1002" })
        stage.back()
        assertNull(stage.current)
        press(R.id.ivLike)
        assertEquals("like", kindOf("1002"))
        // Bob passed on her: her like is no match.
        assertFalse(("1013" to "1002") in store.matches)
        assertNull(stage.find("tvUserInfo"))
        press(R.id.ivDislike)
        assertEquals("pass", kindOf("1004"))
        assertTrue("rewind offered after a pass", cards.findViewById<View>(R.id.ivRecall).isShown)
        press(R.id.ivRecall)
        assertNull(kindOf("1004"))
    }

    @Test
    fun aLikeBothWaysShowsTheMatchDialog() {
        like("1004", "1013")
        openSpark()
        press(R.id.ivLike)
        assertTrue(("1013" to "1004") in store.matches && ("1004" to "1013") in store.matches)
        assertEquals("DAVE, 32", (stage.find("tvUserInfo") as TextView).text.toString())
    }
}
