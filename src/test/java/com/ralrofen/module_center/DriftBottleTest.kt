/*
 * Exercises the drift-bottle flow across two accounts. User 1002 throws two bottles from the post
 * screen, user 1007 picks one and replies, and then 1002 opens his bottles and the conversation to
 * find both bottles and the reply. The store's "bottles" list is shared, so rows tied to either
 * user are cleared before the run and their bottles are removed in finally. postBottle reaches the
 * throw button through the private rightText field, and conversation() reads the reply screen's
 * adapter data.
 */
package com.ralrofen.module_center

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.data.entity.DraftBottleReplyEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.module_center.bottle.MyBottleAdapter
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Drift bottle: Bob throws two bottles, Grace picks one and replies, Bob reads both bottles and the reply back. */
class DriftBottleTest : AppTest() {

    private val first = "Whoever finds this: the sunsets from the pier are worth the walk."
    private val second = "A second bottle: tell me the best book you read this year."

    @Suppress("UNCHECKED_CAST")
    private val bottles get() = store.bag("bottles") { mutableListOf<MutableMap<String, Any?>>() } as MutableList<MutableMap<String, Any?>>

    private fun postBottle(text: String, checkEmpty: Boolean = false) {
        go("/tabAppCenter/postDraftBottle", stage.app)
        stage.idleFor(1000)
        val post = stage.current!!
        // The screen is checked by the end of its class name, not by its type.
        assertTrue(post.javaClass.name.endsWith("bottle.DriftBottlePostActivity"))
        val throwText = post.javaClass.getDeclaredField("rightText").apply { isAccessible = true }.get(post) as TextView
        val content = post.findViewById<EditText>(R.id.content)
        // Only the first bottle runs the empty-text check, so it happens once per test.
        if (checkEmpty) {
            // The code's own check: an empty bottle cannot be thrown, and the counter asks for 10 characters.
            content.setText("")
            stage.settle()
            assertFalse(throwText.isEnabled)
            // find returns null when no view shows that exact text, so a non-null result means the
            // counter asks for 10 more characters.
            assertTrue(stage.find("\"0/1000 (10 more needed)\"") != null)
        }
        content.setText(text)
        // Settling after setText lets the screen update the throw button's enabled state before it
        // is asserted.
        stage.settle()
        assertTrue(throwText.isEnabled)
        throwText.performClick()
        stage.idleFor(1500)
        stage.closeAll()
    }

    @Suppress("UNCHECKED_CAST")
    private fun conversation(): List<DraftBottleReplyEntity> =
        (stage.current!!.findViewById<RecyclerView>(R.id.recycler).adapter as BaseProviderMultiAdapter<DraftBottleReplyEntity>).data

    @Test
    fun throwPickReplyAndReadBack() {
        // Rows where either user is the thrower or the picker are removed, so a leftover bottle
        // from an earlier run cannot be the one picked.
        bottles.removeAll { it["userId"] in setOf("1002", "1007") || it["pickedBy"] in setOf("1002", "1007") }
        try {
            signIn("1002")
            postBottle(first, checkEmpty = true)
            postBottle(second)

            signIn("1007")
            go("/tabAppCenter/draftBottle", stage.app)
            stage.idleFor(1500)
            stage.click("btn_pick")
            stage.idleFor(2000)
            assertTrue(stage.current!!.javaClass.name.endsWith("bottle.DriftBottleReplyActivity"))
            // Row 0 of the reply screen is the bottle itself. Either bottle may be picked, so the
            // test records which one and uses it below.
            val picked = conversation()[0].descr
            assertTrue(picked == first || picked == second)
            stage.type("etInput", "The sunsets are lovely indeed!")
            stage.click("btnSend")
            stage.idleFor(1500)
            stage.closeAll()

            signIn("1002")
            go("/tabAppCenter/draftBottle", stage.app)
            stage.idleFor(1500)
            stage.click("btn_my_bottles")
            stage.idleFor(1500)
            // The bottle list appears in an overlay, not in the current activity, so the overlays
            // are searched for the first one that contains bottleList.
            val mine = (stage.overlays().firstNotNullOf { it.findViewById<RecyclerView>(R.id.bottleList) }.adapter as MyBottleAdapter).data
            assertEquals(setOf(first, second), mine.map { it.descr }.toSet())
            // Only the picked bottle got a reply, so its lastMessage must be the reply text.
            assertEquals("The sunsets are lovely indeed!", mine.first { it.descr == picked }.lastMessage)
            stage.click("name")
            stage.idleFor(2000)
            // The conversation lists the bottle first and then the reply.
            assertEquals(listOf(picked, "The sunsets are lovely indeed!"), conversation().map { it.descr })
        } finally {
            // Cleanup matches on userId only; both bottles were thrown by 1002, so this removes
            // them along with the reply state kept on them.
            bottles.removeAll { it["userId"] in setOf("1002", "1007") }
        }
    }
}
