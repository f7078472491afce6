package com.ralrofen.user

import androidx.fragment.app.Fragment
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.ProfileChooseItemView
import com.ralrofen.discover.host
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.fragment.editor.SchoolEditor
import com.ralrofen.user.service.UploadUserInfoService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The edit-profile layout, for an editor of the page to work on. */
class EditorPage : Fragment(R.layout.fragment_edit_profile)

/** An edited field is saved in the background (UploadUserInfoService), read back after signing in again, and can be saved empty. */
class EditProfileFieldTest : AppTest() {

    @Before
    fun signedOut() {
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

    /** Runs the background saves the screen started, as the system would. */
    private fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            Robolectric.buildService(UploadUserInfoService::class.java, intent).create().startCommand(0, 1)
        }
        stage.idleFor(1500)
    }

    @Test
    fun schoolIsSavedReadBackAndSavedEmpty() {
        signIn()
        val page = host(EditorPage())
        val editor = SchoolEditor(page).apply { attach() }
        val input = page.requireView().findViewById<ProfileChooseItemView>(R.id.pc_school).getInputView()

        input.setText("Rice University")
        editor.saveSchool()
        runStartedServices()
        assertEquals("Rice University", store.users["1001"]!!["school"])

        // Signed in again, the profile carries the saved school.
        stage.closeAll()
        signedOut()
        signIn()
        assertEquals("Rice University", UserManager.getInstance().user!!.school)

        // Saved empty once: the blank input is cleared (the row shows its hint) and the server keeps "".
        val page2 = host(EditorPage())
        val editor2 = SchoolEditor(page2).apply { attach() }
        val input2 = page2.requireView().findViewById<ProfileChooseItemView>(R.id.pc_school).getInputView()
        input2.setText("   ")
        editor2.saveSchool()
        runStartedServices()
        assertEquals("", input2.text.toString())
        assertEquals("", store.users["1001"]!!["school"])
    }
}
