/*
 * Signs in, sets a category, place and text in the first-date editor, checks what the test store
 * saved for user 1001, then signs out and in again to confirm the editor reloads the same values.
 * signIn and openEditor are called in that order twice, and the finally block removes perfectDate
 * even when an assertion fails.
 */
package com.ralrofen.user

import android.widget.EditText
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.DownArrowItem
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.EditMyFirstDateIdeaActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** My first-date idea (category, place, text) is saved by the server and shown again after signing in again. */
class FirstDateIdeaEditTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    /**
     * The sign-in assertion is repeated on each call, so a failed second sign-in is reported there
     * and not later as a wrong cast.
     */
    private fun signIn() {
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        assertTrue("signed in", UserManager.getInstance().isLogin())
    }

    /** Edit profile → the first-date idea row. */
    private fun openEditor(): EditMyFirstDateIdeaActivity {
        go("/user/editProfile", stage.app)
        stage.idleFor(1500)
        stage.click("layout_my_first_date_idea")
        stage.idleFor(500)
        // The cast fails the test if the row opened any other screen.
        return stage.current as EditMyFirstDateIdeaActivity
    }

    @Test
    fun ideaIsSavedAndShownAgain() {
        signIn()
        var screen = openEditor()
        val idea = "A morning hike on the greenbelt trail, then tacos at a food truck by the creek. " +
            "Easy pace, lots of talking, and we can swim if the water is high enough."
        stage.click("epCategory")
        stage.click("\"Hiking\"")
        stage.type("etLocation", "Barton Creek Greenbelt")
        stage.type("etContent", idea)
        // Asserts the button is enabled once all three fields have values, before clicking it.
        assertTrue("save enabled", stage.find("\"SAVE\"")!!.isEnabled)
        stage.click("\"SAVE\"")
        stage.idleFor(1500)
        try {
            @Suppress("UNCHECKED_CAST")
            val saved = (store.users["1001"]!!["perfectDate"] as List<Map<String, Any?>>).single()
            // Content and place are read from the "Pending" keys, while the category is read from
            // its plain key.
            assertEquals(idea, saved["contentPending"])
            assertEquals("Barton Creek Greenbelt", saved["placePending"])
            assertEquals("Hiking", saved["category"])
            assertTrue("the editor closed", screen.isFinishing)

            // Signed in again, the editor shows what was saved.
            stage.closeAll()
            // closeAll only closes screens, so the session is cleared by hand before signing in
            // again.
            signedOut()
            signIn()
            screen = openEditor()
            assertEquals("Hiking", screen.findViewById<DownArrowItem>(R.id.epCategory).arrowTitle)
            assertEquals("Barton Creek Greenbelt", screen.findViewById<EditText>(R.id.etLocation).text.toString())
            assertEquals(idea, screen.findViewById<EditText>(R.id.etContent).text.toString())
        } finally {
            // Removing the saved idea keeps user 1001 unchanged for other tests that use the same
            // store.
            store.users["1001"]!!.remove("perfectDate")
        }
    }
}
