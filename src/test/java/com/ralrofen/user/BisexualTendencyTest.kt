/*
 * Signs in through the form, opens the question screen by its route, answers four questions by
 * their wording and submits. It checks that the result screen shows label_bisexual_main and that
 * the start screen is finishing. The @Before step clears the shared user and token, so the form
 * sign-in starts signed out.
 */
package com.ralrofen.user

import android.widget.TextView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.BisexualTendencyQuestionActivity
import com.ralrofen.user.activity.BisexualTendencyQuestionResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The test's answers are scored by the server and the result screen shows the matching result. */
class BisexualTendencyTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    @Test
    fun answersGiveTheResult() {
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        assertTrue("signed in", UserManager.getInstance().isLogin())

        go("/user/BisexualTendency")
        stage.idleFor(500)
        val home = stage.current as BisexualTendencyQuestionActivity
        stage.click("btn_start_test")
        stage.idleFor(1000)
        // The quoted strings address the answers by their shown wording, one per question, in
        // order.
        listOf("Often", "Yes", "Several times", "Not at all").forEach { stage.click("\"$it\"") }
        stage.click("btn_submit_test")
        stage.idleFor(1500)

        val result = stage.current as BisexualTendencyQuestionResultActivity
        assertEquals(result.getString(R.string.label_bisexual_main), result.findViewById<TextView>(R.id.resultTv).text.toString())
        // The start screen was captured before the test began, and it must be finishing once the
        // result has opened.
        assertTrue("the test's start page closed", home.isFinishing)
    }
}
