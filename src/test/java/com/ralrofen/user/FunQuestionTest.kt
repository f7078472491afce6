/*
 * Signs in as user 1001, seeds one stored fun answer, builds the question screen directly with
 * Robolectric and checks the two count labels. It then opens the answered list and checks that it
 * has as many rows as seeded answers.
 */
package com.ralrofen.user

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.AnsweredListActivity
import com.ralrofen.user.activity.FunQuestionActivity2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** The fun-question screen counts the questions left and those I answered, as the server has them. */
class FunQuestionTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    @Test
    fun countsQuestionsLeftAndAnswered() {
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        assertTrue("signed in", UserManager.getInstance().isLogin())
        // The answer is seeded after sign-in and before the screen is built, so the screen's first
        // load sees it.
        store.users["1001"]!!["funAnswers"] = mutableMapOf("1" to "1-2")

        // setup() runs the activity through create, start and resume, so its loading requests
        // start here.
        val screen = Robolectric.buildActivity(FunQuestionActivity2::class.java).setup().get()
        stage.idleFor(1500)

        // These texts follow from the store's question set: with one answer seeded, two questions
        // are still open.
        assertEquals("2 questions to answer", screen.findViewById<TextView>(R.id.tv_question_title).text.toString())
        assertEquals("1 answered", screen.findViewById<TextView>(R.id.tv_answered_title).text.toString())

        stage.click("ll_answered")
        stage.idleFor(1500)
        val answered = stage.current as AnsweredListActivity
        // One row, matching the single seeded entry in funAnswers.
        assertEquals(1, answered.findViewById<RecyclerView>(R.id.mAnsweredList).adapter!!.itemCount)
    }
}
