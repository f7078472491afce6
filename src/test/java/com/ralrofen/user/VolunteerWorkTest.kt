/*
 * Checks the volunteer-work editor and its row on the profile editor for user 1001. signedOut
 * clears the session before every test, so each test signs in through the email form. The first
 * test saves text, signs out and in again, then opens the editor with the extras the profile
 * editor gives it. Tests that seed or write storyOfCharity remove it in finally, so a failed
 * assertion does not leave it behind for other tests.
 */
package com.ralrofen.user

import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.activity.photo.browser.PhotoBrowserActivity
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.discover.store
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.EditMyVolunteerWorkActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config

/** My volunteer work is saved on my profile by the server and shown again after signing in again. */
class VolunteerWorkTest : AppTest() {

    @Before
    fun signedOut() {
        // Both are cleared so that isLogin is false and launch shows the form that signIn fills.
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    private fun signIn() {
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        assertTrue("signed in", UserManager.getInstance().isLogin())
    }

    @Test
    fun volunteerWorkIsSavedAndShownAgain() {
        signIn()
        go("/user/editMyVolunteerWork")
        stage.idleFor(500)
        val screen = stage.current as EditMyVolunteerWorkActivity
        val work = "Every Saturday I sort donations at the food bank and drive the van to three shelters. " +
            "In winter I also help run the coat drive at the community centre, and twice a year I teach a free first-aid class."
        // Makes sure the sample reaches MIN_TEXT_COUNT before the test relies on SAVE being
        // enabled.
        assertTrue(work.length >= EditMyVolunteerWorkActivity.MIN_TEXT_COUNT)
        stage.type("etVolunteer", work)
        val save = stage.find("\"SAVE\"")!!
        assertTrue("save enabled", save.isEnabled)
        stage.click("\"SAVE\"")
        stage.idleFor(1500)
        try {
            @Suppress("UNCHECKED_CAST")
            assertEquals(work, (store.users["1001"]!!["storyOfCharity"] as Map<String, Any?>)["content"])
            assertTrue("the editor closed", screen.isFinishing)

            // Signed in again, the editor opened as the profile editor opens it shows the saved text.
            stage.closeAll()
            // Clearing the session and signing in again makes the story come from the user loaded
            // at sign-in, not from what the editor left in memory.
            signedOut()
            signIn()
            val story = UserManager.getInstance().user!!.storyOfCharity!!
            go("/user/editMyVolunteerWork") {
                // Attachment ids are strings and become Long here, so a non-numeric id would throw
                // NumberFormatException.
                withParcelableArrayList("VOLUNTEER_PHOTO_LIST", ArrayList(story.attachments.map { a: AttachmentEntity -> AssetEntity(a.id.toLong(), a.url) }))
                withString("VOLUNTEER_CONTENT", story.content)
            }
            stage.idleFor(500)
            assertEquals(work, stage.current!!.findViewById<EditText>(R.id.etVolunteer).text.toString())
        } finally {
            store.users["1001"]!!.remove("storyOfCharity")
        }
    }

    /**
     * The fixed 360 by 760 dp xhdpi screen keeps the scroll and the tap on the row at known
     * positions.
     */
    @Test
    @Config(qualifiers = "w360dp-h760dp-xhdpi")
    fun emptyRowsReadAsWhatTheyAreAndTheVolunteerRowOpensItsEditor() {
        signIn()
        ARouter.getInstance().build("/user/editProfile").navigation(stage.current)
        stage.idleFor(1500)
        val screen = stage.current!!
        // each empty row carries its label
        val row = screen.findViewById<View>(R.id.clMyVolunteerWork)
        // A label must be a direct child of its row, so the parent of the found text identifies
        // the row.
        assertEquals(screen.findViewById<View>(R.id.clMyHelpCenter), stage.find("\"Help center\"")?.parent)
        assertEquals(row, stage.find("\"${screen.getString(R.string.volunteer_work_hint)}\"")?.parent)
        // Scrolls so the row's bottom meets the viewport's bottom. ScrollView clamps a negative
        // offset to 0.
        screen.findViewById<ScrollView>(R.id.sv_root).let { it.scrollTo(0, row.bottom - it.height) } // the row on screen
        stage.settle()
        stage.swipe("clMyVolunteerWork", listOf("0.5,0.5")) // a tap on the row's middle
        stage.idleFor(500)
        assertTrue("the editor opened", stage.current is EditMyVolunteerWorkActivity)
    }

    @Test
    fun aStoryPhotoTappedInTheProfileEditorOpensTheViewer() {
        // Seeded before sign-in, so the user loaded at sign-in already carries one photo for the
        // profile editor to show.
        store.users["1001"]!!["storyOfCharity"] = mapOf("content" to "I teach a free first-aid class.",
            "attachments" to listOf(mapOf("id" to "4001", "url" to "img/4001.png")))
        try {
            signIn()
            ARouter.getInstance().build("/user/editProfile").navigation(stage.current)
            stage.idleFor(1500)
            stage.click("iv_verify_gallery_photo")
            stage.idleFor(500)
            assertTrue("the viewer opened", stage.current is PhotoBrowserActivity)
        } finally {
            store.users["1001"]!!.remove("storyOfCharity")
        }
    }
}
