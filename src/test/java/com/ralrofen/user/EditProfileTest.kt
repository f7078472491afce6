/*
 * Signs in through the form, opens the edit-profile screen by its route and edits the headline and
 * the school. It then runs the UploadUserInfoService starts that the screen queued and checks the
 * server store. After signing out and in again, the screen must show the saved values, and a blank
 * school must be saved as an empty string. Two more tests seed a first-date idea with a photo or a
 * video and check where a tap on its first item leads, removing the seed in finally.
 */
package com.ralrofen.user

import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.activity.photo.browser.PhotoBrowserActivity
import com.ralrofen.common.activity.video.PlayVideoActivity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.ProfileChooseItemView
import com.ralrofen.discover.store
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.EditProfileActivity
import com.ralrofen.user.service.UploadUserInfoService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** On the edit-profile screen the headline and the school are saved in the background, one once empty, and shown again after signing in again. */
class EditProfileTest : AppTest() {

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
        // The main screen's new-matches popup is closed first, so back reaches the edit screen.
        org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss()
        stage.settle()
    }

    /** As the Me tab opens it. */
    private fun openEditProfile(): EditProfileActivity {
        // The route is opened from the current screen, and whatever is on top after the wait is
        // returned cast. Any other screen there fails the cast.
        ARouter.getInstance().build("/user/editProfile").navigation(stage.current)
        stage.idleFor(1500)
        return stage.current as EditProfileActivity
    }

    /** Runs the background saves the screen started, as the system would. */
    private fun runStartedServices() {
        // Started services are drained one intent at a time until none is left, so a start made
        // while the loop runs is picked up too.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Each queued intent is handed to UploadUserInfoService, whatever component it names,
            // and run once through create and startCommand.
            Robolectric.buildService(UploadUserInfoService::class.java, intent).create().startCommand(0, 1)
        }
        stage.idleFor(1500)
    }

    private fun school(screen: EditProfileActivity) = screen.findViewById<ProfileChooseItemView>(R.id.pc_school)

    @Test
    fun fieldsAreSavedAndShownAgain() {
        signIn()
        var screen = openEditProfile()
        // Dragging from 90% to 10% of the height scrolls the page down; the check only asks that
        // it moved.
        stage.swipe("sv_root", listOf("0.5,0.9", "0.5,0.1"))
        assertTrue("the page scrolls", screen.findViewById<ScrollView>(R.id.sv_root).scrollY > 0)

        stage.click("layout_headline")
        stage.type("et_content", "Coffee first, then mountains")
        stage.click("btnDone")
        // Done on the headline gives the pending-review toast at once, before any save has run.
        assertEquals(screen.getString(com.ralrofen.common.R.string.label_info_pending_tips), ShadowToast.getTextOfLatestToast())
        school(screen).getInputView().setText("Rice University")
        stage.back() // leaving the screen saves the school
        // Both saves stay queued until they are run here, so the store is read only afterwards.
        runStartedServices()
        assertEquals("Coffee first, then mountains", store.users["1001"]!!["headline"])
        assertEquals("Rice University", store.users["1001"]!!["school"])

        // Signed in again, the screen shows what was saved.
        stage.closeAll()
        // signedOut is called directly to clear the shared user and token between the two
        // sign-ins.
        signedOut()
        signIn()
        screen = openEditProfile()
        assertEquals("Coffee first, then mountains", screen.findViewById<TextView>(R.id.tvHeadlineContent).text.toString())
        assertEquals("Rice University", school(screen).getInputView().text.toString())

        // The school saved empty: the row is cleared to its hint and the server keeps "".
        school(screen).getInputView().setText("   ")
        // The same screen object is read after back, so the assertions see its views as the save
        // left them.
        stage.back()
        runStartedServices()
        assertEquals("", school(screen).getInputView().text.toString())
        assertEquals(screen.getString(R.string.profile_school_hint), school(screen).getInputView().hint.toString())
        assertEquals("", store.users["1001"]!!["school"])
    }

    @Test
    fun firstDateIdeaPhotoOpensInTheBrowserOnTap() {
        // The seed goes on user 1001's record before signing in, so the profile loaded at sign-in
        // carries it. The finally block removes it again for the other tests.
        store.users["1001"]!!["perfectDate"] = listOf(mutableMapOf<String, Any?>("id" to "fd-1", "category" to "Hiking",
            "contentPending" to "A morning hike", "attachments" to listOf(mutableMapOf<String, Any?>("id" to "p-1", "url" to "img/4001.png"))))
        try {
            signIn()
            openEditProfile()
            (stage.find("rv_first_date_photos") as RecyclerView).getChildAt(0).performClick()
            stage.settle()
            // A tap on the first photo opens the browser, which gets the attachments as a JSON
            // list in its photos extra.
            val browser = stage.current as PhotoBrowserActivity
            // The extra is parsed back with a TypeToken for List<PhotoEntity>, and only the urls
            // are compared.
            assertEquals(listOf("img/4001.png"), JsonUtil.fromJson<List<PhotoEntity>>(browser.intent.getStringExtra("photos"),
                object : TypeToken<List<PhotoEntity>>() {}.type).map { it.url })
        } finally {
            store.users["1001"]!!.remove("perfectDate")
        }
    }

    @Test
    fun firstDateIdeaVideoPlaysOnTap() {
        // This seed has videoAttachments instead of attachments, and its file url points to
        // nothing, so the test only checks which screen opens.
        store.users["1001"]!!["perfectDate"] = listOf(mutableMapOf<String, Any?>("id" to "fd-1", "category" to "Hiking",
            "contentPending" to "A morning hike", "videoAttachments" to listOf(mutableMapOf<String, Any?>("id" to "v-1", "url" to "file:///tmp/none.mp4"))))
        try {
            signIn()
            openEditProfile()
            // The idea's only attachment is a video; a tap on it opens the player.
            (stage.find("rv_first_date_photos") as RecyclerView).getChildAt(0).performClick()
            stage.settle()
            assertTrue("the video plays", stage.current is PlayVideoActivity)
        } finally {
            store.users["1001"]!!.remove("perfectDate")
        }
    }
}
