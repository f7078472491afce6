/*
 * Runs one custom wink through add, edit and delete on the customizedWink screen as member 1007,
 * checking the customWinks bag after each step. The user's old winks are removed first so the
 * content lists compare exactly. Edit and delete both go through the row's more button, so only
 * one row, the new wink, is there to act on.
 */
package com.ralrofen.setting

import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Custom winks: a member adds a wink of their own, edits it and deletes it. */
class CustomWinkTest : AppTest() {

    @Test
    fun addEditDelete() {
        val winks = store.bag("customWinks") { mutableListOf<MutableMap<String, Any?>>() }
        winks.removeAll { it["userId"] == "1007" }
        signIn("1007", member = 1)
        go("/setting/customizedWink", stage.app)
        stage.idleFor(1500)

        stage.click("btnAdd")
        // The code's own check: a wink needs 10 characters.
        stage.type("etContent", "Hi there")
        assertFalse(stage.find("send")!!.isEnabled)
        stage.type("etContent", "Your smile made my day, hello!")
        stage.click("send")
        stage.idleFor(1500)
        assertEquals(listOf("Your smile made my day, hello!"), winks.filter { it["userId"] == "1007" }.map { it["content"] })
        assertTrue(stage.find("\"Your smile made my day, hello!\"") != null)

        stage.click("ivCustomWinkMore")
        stage.click("\"Edit\"")
        stage.type("etContent", "Your smile made my week, hello!")
        stage.click("send")
        stage.idleFor(1500)
        // Editing replaces the content in place: there is still a single entry for the user, now
        // with the new text.
        assertEquals(listOf("Your smile made my week, hello!"), winks.filter { it["userId"] == "1007" }.map { it["content"] })

        stage.click("ivCustomWinkMore")
        stage.click("\"Delete\"")
        stage.click("\"YES\"")
        stage.idleFor(1500)
        assertTrue(winks.none { it["userId"] == "1007" })
    }
}
