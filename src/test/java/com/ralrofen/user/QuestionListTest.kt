/*
 * Signs user 1001 in through the form, clears her stored fun answers and opens the question list
 * by route. One test answers two questions in turn and checks the server's map of question id to
 * answer id. The other answers once and checks what the cached user holds.
 */
package com.ralrofen.user

import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.QuestionListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Fun questions answered one page after another are kept by the server as my answers. */
class QuestionListTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    /** Alice signs in through the form with no fun answers stored and opens the question list. */
    private fun openQuestionListAsAlice() {
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        assertTrue("signed in", UserManager.getInstance().isLogin())
        // This runs after sign-in and before the list opens, so the list starts with nothing
        // answered and the map checked below holds only this test's answers.
        store.users["1001"]!!.remove("funAnswers")

        go("/user/question_list")
        stage.idleFor(1500)
        assertTrue(stage.current is QuestionListActivity)
    }

    @Test
    fun answerIsKept() {
        openQuestionListAsAlice()
        stage.click("\"Coffee\"")
        stage.idleFor(1500)
        stage.click("\"Beach\"")
        stage.idleFor(1500)

        // Each tap answers the current page's question and moves on, so two taps give exactly two
        // entries, keyed by question ids 1 and 2.
        assertEquals(mapOf("1" to "1-1", "2" to "2-1"), store.users["1001"]!!["funAnswers"])
    }

    @Test
    fun answeredQuestionIsCachedAsLatest() {
        openQuestionListAsAlice()
        stage.click("\"Coffee\"")
        stage.idleFor(2500)

        val user = UserManager.getInstance().getUser()!!
        // After a single answer, both the question field and the funQuestionAnswer field of the
        // cached user must point at question 1.
        assertEquals("latest answered question", "1", user.question.questionId)
        assertEquals("latest answered question", "1", user.funQuestionAnswer?.questionId)
    }
}
