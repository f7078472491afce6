package com.ralrofen.user

import android.widget.EditText
import com.ralrofen.common.manager.UserManager
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.EditProfileContentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** Job 34: a specific question written on the long-text screen is kept by the server when leaving it. */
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
        screen.onBackPressed()
        stage.idleFor(1500)

        @Suppress("UNCHECKED_CAST")
        val mine = (store.bag("specificQuestions") { LinkedHashMap<String, MutableMap<String, Any?>>() }).values.filter { it["userId"] == "1001" }
        assertEquals(listOf(question), mine.map { it["question"] })
        assertEquals(question, UserManager.getInstance().user!!.myQuestion!!.question)
        assertTrue("closed after saving", screen.isFinishing)
    }
}
