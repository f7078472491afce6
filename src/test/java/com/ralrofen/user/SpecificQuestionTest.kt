/*
 * Signs user 1001 in through the form, writes a question on the long-text editor and leaves it
 * with back. It then checks specificQuestions on the server, the cached user's myQuestion, and
 * that the editor closed. Next it adds a second question from her own list screen, deletes one,
 * and checks the summary the server keeps under myQuestion.
 */
package com.ralrofen.user

import android.widget.EditText
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.EditProfileContentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** A specific question written on the long-text screen is kept by the server when leaving it; deleting one leaves the count. */
class SpecificQuestionTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    @Test
    fun writtenQuestionIsSaved() {
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        assertTrue("signed in", UserManager.getInstance().isLogin())

        val question = "What is the best trip you have ever taken?"
        val screen = Robolectric.buildActivity(EditProfileContentActivity::class.java).setup().get()
        screen.findViewById<EditText>(com.ralrofen.common.R.id.et_content).setText(question)
        // Leaving with back is what saves here; there is no save tap.
        screen.onBackPressed()
        stage.idleFor(1500)

        @Suppress("UNCHECKED_CAST")
        val mine = (store.bag("specificQuestions") { LinkedHashMap<String, MutableMap<String, Any?>>() }).values.filter { it["userId"] == "1001" }
        assertEquals(listOf(question), mine.map { it["question"] })
        assertEquals(question, UserManager.getInstance().user!!.myQuestion!!.question)
        assertTrue("closed after saving", screen.isFinishing)

        // a second question added on her list, then deleted: the profile's summary counts the one left
        go("/user/specificQuestions") { withString("profId", "1001"); withBoolean("show_add_button", true) }
        stage.idleFor(1000)
        stage.click("iv_add_menu")
        stage.type("et_content", "Where would you go on a free weekend?")
        stage.click("btnDone")
        stage.idleFor(1000)
        // This opens row 0's menu. For the summary below to keep the first question, row 0 must
        // hold the question just added.
        stage.click("iv_specific_menu[0]")
        stage.click("\"Delete\"")
        stage.click("btn_right")
        stage.idleFor(1000)
        // Two questions were written and one deleted, so the summary holds the remaining question
        // and a count of 1.
        assertEquals(mapOf("question" to question, "questionCount" to 1), store.users["1001"]!!["myQuestion"])
    }
}
