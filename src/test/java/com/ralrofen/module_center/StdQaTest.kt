/*
 * Covers the STD question flow. ask() signs in, opens the submit screen, shows that a short
 * question cannot be saved, saves the real one and closes every screen; users 1001 and 1002 each
 * ask one. The list is then checked for both titles, with 1001's carrying the type "Herpes". That
 * question's detail screen gets a comment from 1002, the last signed-in user.
 */
package com.ralrofen.module_center

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.StdQuestionItemEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** STD Q&A: Alice and Bob each ask anonymously, the list shows both, Bob answers Alice's. */
class StdQaTest : AppTest() {

    /**
     * Both questions are over 15 characters.
     */
    private val alices = "How long after exposure should I get tested for herpes?"
    private val bobs = "Can herpes spread when there are no visible symptoms at all?"

    private fun ask(user: String, question: String) {
        signIn(user)
        go("/tabAppCenter/std_submit", stage.app)
        stage.idleFor(1500)
        // The code's own check: a question needs 15 characters.
        stage.type("questionInput", "Is it safe?")
        // "Is it safe?" has 11 characters, so Save stays off.
        assertFalse(stage.find("saveBtn")!!.isEnabled)
        stage.type("questionInput", question)
        assertTrue(stage.find("saveBtn")!!.isEnabled)
        stage.click("saveBtn")
        stage.idleFor(1500)
        stage.closeAll()
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun askListAndAnswer() {
        ask("1001", alices)
        ask("1002", bobs)

        go("/tabAppCenter/std", stage.app)
        stage.idleFor(2000)
        val list = stage.current!!.findViewById<RecyclerView>(R.id.dataList)
        val adapter = list.adapter as BaseQuickAdapter<StdQuestionItemEntity, *>
        // The test never picks a type; stdType is expected to come back as "Herpes" for this
        // question.
        assertTrue(adapter.data.any { it.questionTitle == alices && it.stdType == "Herpes" })
        assertTrue(adapter.data.any { it.questionTitle == bobs })

        adapter.getOnItemClickListener()!!.onItemClick(adapter, list, adapter.data.indexOfFirst { it.questionTitle == alices })
        stage.idleFor(1500)
        val details = stage.current!!
        // Checked by the end of the class name, without importing the class.
        assertTrue(details.javaClass.name.endsWith("std.StdDetailsActivity"))
        stage.type("et_comment", "A clinic can test about two weeks after.")
        stage.click("tv_post")
        // commentNum is read from the details activity captured before posting.
        stage.idleFor(1500)
        // The AI's first answer, then Bob's (anonymous by default).
        assertEquals("2 Comments", details.findViewById<android.widget.TextView>(R.id.commentNum).text.toString())
    }
}
