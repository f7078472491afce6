/*
 * Signs user 1001 in through the form, then builds two editor screens with Robolectric. The story
 * editor saves through its Done button, and the result is checked on the server record and the
 * cached user. The help-center editor has its offer-help option tapped, its text typed and its
 * save button pressed, and the stored helpContent is checked. The withText helper finds that save
 * button by its label.
 */
package com.ralrofen.user

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.EditMyHelpCenterActivity
import com.ralrofen.user.activity.ShareYourStoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** My story and my help-center entry are saved on my profile by the server. */
class ShareYourStoryTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    @Test
    fun storyAndHelpCenterAreSaved() {
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        assertTrue("signed in", UserManager.getInstance().isLogin())

        val story = "I learned to listen before I speak, and it changed everything."
        val storyScreen = Robolectric.buildActivity(ShareYourStoryActivity::class.java).setup().get()
        storyScreen.findViewById<EditText>(R.id.ce_text).setText(story)
        storyScreen.findViewById<View>(R.id.btnDone).performClick()
        stage.idleFor(1500)
        assertEquals(story, store.users["1001"]!!["learnedFromExperience"])
        assertEquals(story, UserManager.getInstance().user!!.learnedFromExperience)

        val help = "I can help you move house on weekends, and I have a van."
        val helpScreen = Robolectric.buildActivity(EditMyHelpCenterActivity::class.java).setup().get()
        // The offer-help option is tapped first; the text is set only after it.
        helpScreen.findViewById<View>(R.id.tvOfferHelp).performClick()
        helpScreen.findViewById<EditText>(R.id.et_help_center).setText(help)
        // The short idle lets the typed text take effect before the save button's enabled state is
        // read.
        stage.idleFor(300)
        // The lookup searches the whole window from the decor view, and !! fails the test if no
        // view shows that label.
        val save = withText(helpScreen.window.decorView, helpScreen.getString(R.string.label_save_up))!!
        assertTrue("SAVE enabled once typed", save.isEnabled)
        save.performClick()
        stage.idleFor(1500)
        @Suppress("UNCHECKED_CAST")
        val saved = store.users["1001"]!!["helpCenter"] as Map<String, Any?>
        assertEquals(help, saved["helpContent"])
    }
}

/** The first text view under [root] showing [text]. */
fun withText(root: View, text: String): View? = when {
    // The walk is depth-first, parent before children. A TextView showing exactly the text is
    // returned at once, and Buttons count because they are TextView subclasses.
    root is TextView && root.text.toString() == text -> root
    // Each child is searched in order and the first non-null hit wins. An empty group, or a view
    // that is neither a group nor a matching TextView, gives null.
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { withText(root.getChildAt(it), text) }
    else -> null
}
