/*
 * Seeds a question owned by user 1007 with one top-level comment, signs in as 1002 and opens the
 * question screen by route. The test posts an answer, then taps the seeded comment and replies to
 * it. It checks both the stored answers and the order in which the rows show them. The @After
 * drops the seeded question and every answer tied to it.
 */
package com.ralrofen.user

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.PrefixEditText
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.SpecificQuestionsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** On Grace's specific question Bob answers, then replies to Grace's comment; the server keeps both in the thread. */
class SpecificQuestionCommentsTest : AppTest() {
    @Suppress("UNCHECKED_CAST")
    private val questions get() = store.bag("specificQuestions") { LinkedHashMap<String, MutableMap<String, Any?>>() }
    @Suppress("UNCHECKED_CAST")
    private val answers get() = store.bag("specificAnswers") { mutableListOf<MutableMap<String, Any?>>() }

    @After
    fun cleanUp() {
        questions.remove("q-uauth")
        answers.removeAll { it["questionId"] == "q-uauth" }
    }

    @Test
    fun answerAndReply() {
        questions["q-uauth"] = mutableMapOf("questionId" to "q-uauth", "question" to "What makes you laugh?", "userId" to "1007")
        // A null commentId makes this a top-level comment. A reply carries the id of the comment
        // it answers, which is checked below.
        answers += mutableMapOf("id" to "c-grace", "questionId" to "q-uauth", "text" to "Puns", "userId" to "1007", "username" to "Grace", "avatar" to "", "commentId" to null)
        signIn("1002")
        // profId 1007 matches the seeded question's owner.
        go("/user/specificQuestions", param = { withString("profId", "1007") })
        stage.idleFor(1500)
        val screen = stage.current as SpecificQuestionsActivity

        (stage.find("et_comment") as EditText).setText("Old movies")
        stage.click("tv_comment_post")
        stage.idleFor(1500)
        assertEquals(listOf("Old movies"), answers.filter { it["userId"] == "1002" }.map { it["text"] })

        val comments = screen.findViewById<RecyclerView>(R.id.rv_specific_question_detail)
        // Child 0 is the seeded comment, the first row shown; tapping it makes the next post a
        // reply to that comment.
        comments.getChildAt(0).performClick()
        val input = screen.findViewById<PrefixEditText>(R.id.et_specific_comment)
        // append keeps whatever the field already holds, where setText would replace it.
        input.append("Me too")
        stage.click("tv_qc_post")
        stage.idleFor(1500)

        val reply = answers.single { it["userId"] == "1002" && it["text"] == "Me too" }
        assertEquals("c-grace", reply["commentId"])
        // This reads only the row views currently attached to the list, so all three rows must be
        // laid out.
        val rows = (0 until comments.childCount).map { comments.getChildAt(it).findViewById<TextView>(R.id.tv_content).text.toString() }
        // The reply sits right after the comment it answers, and the top-level answer comes after
        // both.
        assertEquals(listOf("Puns", "Me too", "Old movies"), rows)
    }
}
