/*
 * Signs in as user 1001, hosts the Me tab in a bare FragmentActivity and checks the name line. It
 * then accepts the guidelines, posts a gallery selection event to upload one picture, and opens
 * Manage photos to find it. Fields changed by the upload and agreement are saved with keep and
 * restored in finally.
 */
package com.ralrofen.user

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.discover.keep
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.ManagePhotoActivity
import com.ralrofen.user.fragment.PublicPhotoFragment
import com.ralrofen.user.fragment.TabMeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

/** The Me tab shows the signed-in user's profile summary, and a photo uploaded from it is in her album. */
class MeTabTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    @Test
    fun meTabShowsTheSignedInUser() {
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        assertTrue("signed in", UserManager.getInstance().isLogin())

        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val tab = TabMeFragment()
        // commitNow attaches the fragment at once, so requireView works right after the wait.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        stage.idleFor(1500)

        val name = tab.requireView().findViewById<TextView>(R.id.tvUsername)
        // The name is shown upper-cased and followed by the age.
        assertEquals("ALICE, 31", name.text.toString())

        // The guidelines accepted over the loaded tab, a photo uploaded from it shows in Manage photos at once.
        val putBack = keep("1001", "photos", "avatar", "agreeGuidelines")
        try {
            // The guidelines are accepted before the event is posted, so the upload follows an
            // accepted agreement.
            go("/main/guideline")
            stage.idleFor(500)
            stage.click("btn_guideline_agree")
            stage.idleFor(1000)
            // Posts the same selection event the gallery would send, pointing at a picture from
            // the test resources.
            EventBusHelper.post(SelectedMutablePhotoEvent(listOf(GalleryModel(path = File("src/test/resources/media/blue-circle.png").absolutePath)), 1100))
            stage.idleFor(2000)
            tab.requireView().findViewById<View>(R.id.go_photo_album).performClick()
            stage.idleFor(1000)
            val page = (stage.current as ManagePhotoActivity).fragments[0] as PublicPhotoFragment
            // Two entries: the photo already in the album plus the new upload, read from the
            // page's list right after opening.
            assertEquals(2, page.photoList.size)
        } finally {
            // Runs even when an assertion fails, so other tests see the original photos, avatar
            // and agreement.
            putBack()
        }
    }
}
