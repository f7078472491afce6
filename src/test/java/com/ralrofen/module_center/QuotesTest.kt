package com.ralrofen.module_center

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.module_center.quotes.QuotesEditActivity
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Quotes: Alice and Bob each save a favorite quote and the quotes list shows both. */
class QuotesTest : AppTest() {

    private fun write(user: String, quote: String, author: String) {
        signIn(user)
        go("/tabAppCenter/quotes_edit", stage.app)
        stage.idleFor(1000)
        val edit = stage.current as QuotesEditActivity
        val save = QuotesEditActivity::class.java.getDeclaredField("btnDone").apply { isAccessible = true }.get(edit) as TextView
        // The code's own check: the quote itself is required (20 characters at least).
        stage.type("et_author", author)
        assertFalse(save.isEnabled)
        stage.type("ce_text", quote)
        assertTrue(save.isEnabled)
        save.performClick()
        stage.idleFor(1500)
        stage.closeAll()
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun saveAndList() {
        write("1001", "The best way out is always through.", "Robert Frost")
        write("1002", "Well done is better than well said.", "Benjamin Franklin")

        go("/tabAppCenter/quotes_list", stage.app)
        stage.idleFor(2000)
        val quotes = (stage.current!!.findViewById<RecyclerView>(R.id.rv_list).adapter as BaseQuickAdapter<MoreInfoStoryEntity, *>).data
        // The list shows each quote in double quotes.
        assertEquals("\"The best way out is always through.\"", quotes.first { it.userId == "1001" }.content)
        assertEquals("\"Well done is better than well said.\"", quotes.first { it.userId == "1002" }.content)
        assertEquals("Robert Frost", quotes.first { it.userId == "1001" }.smallerContent)
        // Each quote's author shows as its author line.
        assertTrue(stage.find("\"— Robert Frost\"") != null && stage.find("\"— Benjamin Franklin\"") != null)
    }
}
