/*
 * Adds two auto-reply messages on the set_auto_message screen, reopens it to read the list back,
 * then deletes one and checks both the screen and the server bag. add opens the add dialog, can
 * first check the blank-text rule, then types the text and sends it. shown reads the RecyclerView
 * adapter's data rather than the row views. Entries for user 1011 are cleared before and after the
 * test, so reruns start from the same state.
 */
package com.ralrofen.setting

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.AutoMessageEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Auto-reply message: a user adds two auto-reply messages, finds both in the list and deletes one. */
class AutoMessageTest : AppTest() {

    private val first = "Thanks for your message! I'm away this week and will answer soon."
    private val second = "Hi! I read every message, give me a little time to write back."

    /**
     * A getter, so each use fetches the bag from the current store instead of holding one list
     * across tests.
     */
    private val messages get() = store.bag("autoMessages") { mutableListOf<MutableMap<String, Any?>>() }

    private fun open() {
        go("/setting/set_auto_message", stage.app)
        stage.idleFor(1500)
    }

    /**
     * Returns the contents in adapter order; the cast assumes the adapter holds AutoMessageEntity
     * items.
     */
    @Suppress("UNCHECKED_CAST")
    private fun shown() = ((stage.find("rvAutoMessageList") as RecyclerView).adapter as BaseQuickAdapter<AutoMessageEntity, *>).data.map { it.content }

    private fun add(text: String, checkEmpty: Boolean = false) {
        stage.click("btnAdd")
        if (checkEmpty) {
            // The dialog's own rule: blank text cannot be sent.
            stage.type("etContent", "   ")
            assertFalse(stage.find("send")!!.isEnabled)
        }
        stage.type("etContent", text)
        stage.click("send")
        stage.idleFor(1500)
    }

    @Test
    fun addReadBackDelete() {
        messages.removeAll { it["userId"] == "1011" }
        try {
            signIn("1011")
            open()
            add(first, checkEmpty = true)
            add(second)
            stage.closeAll()

            open()
            // Newest first: the second message added is listed before the first.
            assertEquals(listOf(second, first), shown())

            // The more button clicked is the first one found, which belongs to the top row, so the
            // newest message (second) is the one deleted and only first remains.
            stage.click("ivAutoMessageMore")
            stage.click("\"Delete\"")
            stage.click("\"YES\"")
            stage.idleFor(1500)
            assertEquals(listOf(first), shown())
            assertEquals(listOf(first), messages.filter { it["userId"] == "1011" }.map { it["content"] })
        } finally {
            messages.removeAll { it["userId"] == "1011" }
            stage.closeAll()
        }
    }
}
