package com.ralrofen.user

import android.content.Intent
import android.view.View
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.discover.host
import com.ralrofen.discover.keep
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.profile.activity.UserProfileActivity
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.ManagePhotoActivity
import com.ralrofen.user.activity.PhotoCommentActivity
import com.ralrofen.user.fragment.PublicPhotoFragment
import com.ralrofen.user.fragment.TabMeFragment
import com.ralrofen.user.fragment.album.CustomAlbumInterface
import com.ralrofen.user.service.UploadPhotoService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Alice uploads two photos to her public album, then drags the second one first (it becomes her avatar). */
class ManagePhotoTest : AppTest() {

    private val alice get() = store.users["1001"]!!

    @Suppress("UNCHECKED_CAST")
    private fun album(name: String) = (alice[name] as? List<Map<String, Any?>>).orEmpty()

    private var putBack = {}

    @Before
    fun signedIn() {
        signIn("1001")
        putBack = keep("1001", "photos", "avatar")
        alice.remove("photos")
        UserManager.getInstance().user!!.photos = mutableListOf()
    }

    @After
    fun restore() {
        putBack()
    }

    /** Runs the upload service the page started, as the system would. */
    private fun runUploads() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(UploadPhotoService::class.java.name, intent.component?.className)
        Robolectric.buildService(UploadPhotoService::class.java, intent).create().startCommand(0, 1)
        stage.idleFor(2500)
    }

    @Test
    fun uploadsTwoPhotosAndReordersThem() {
        // Me → My photos
        host(TabMeFragment()).requireView().findViewById<View>(R.id.go_photo_album).performClick()
        stage.idleFor(1000)
        val screen = stage.current as ManagePhotoActivity
        val page = screen.fragments[0] as PublicPhotoFragment

        val picked = (1..2).map { n -> File.createTempFile("pick$n", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, n.toByte())) } }
        EventBusHelper.post(SelectedMutablePhotoEvent(picked.map { GalleryModel(path = it.path, truePath = it.path) }, 1))
        runUploads()

        assertEquals(2, album("photos").size)
        assertEquals(album("photos").map { it["attachId"] }, page.photoList.map { it.attachId })
        assertTrue(page.photoList[0].avatar)

        page.manageAdapter.onItemMove(1, 0)
        page.manageAdapter.onClearView()
        stage.idleFor(1500)

        assertEquals(page.photoList.map { it.attachId }, album("photos").map { it["attachId"] })
        assertEquals(page.photoList[0].url, alice["avatar"])
        assertEquals(page.photoList[0].url, UserManager.getInstance().user!!.avatar)
    }

    /** With no photo, liking Bob asks for one first; the tip's Add Photos opens her album ready to add. */
    @Test
    fun addPhotosTipOpensTheAlbum() {
        app.startActivity(Intent(app, UserProfileActivity::class.java).putExtra("profile_user_id", "1002")
            .putExtra("Page_from", "Browse").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        stage.idleFor(2500)
        // The like of the action bar (Bob's posts have their own).
        (stage.find("iv_wink")!!.parent as View).findViewById<View>(com.ralrofen.profile.R.id.iv_like).performClick()
        stage.settle()
        stage.click("\"Add Photos\"")
        stage.idleFor(1000)
        val album = stage.stack.map { it.activity }.filterIsInstance<ManagePhotoActivity>().single()
        assertTrue(album.intent.getBooleanExtra("jump_to_add", false))
    }

    /** With no public photo, the comment button on her second private photo opens that photo's comments. */
    @Test
    fun commentOnAPrivatePhoto() {
        val before = putBack
        putBack = keep("1001", "privateAlbum").let { back -> { back(); before() } }
        alice["privateAlbum"] = listOf("p1", "p2").map { id ->
            mutableMapOf<String, Any?>("id" to id, "attachId" to id, "url" to "img/4001.png", "userId" to "1001", "type" to 1002, "status" to 1)
        }
        // Me → My photos → Private, then her second photo
        host(TabMeFragment()).requireView().findViewById<View>(R.id.go_photo_album).performClick()
        stage.idleFor(1000)
        stage.click("\"Private\"")
        stage.idleFor(1000)
        stage.click("iv_photo[1]")
        stage.click("iv_comment")
        stage.idleFor(1500)
        assertEquals("p2", (stage.current as PhotoCommentActivity).intent.getStringExtra("key_attach_id"))
    }

    /** As a member she makes the album "Trips" with the add button; its page gets the id the server gave it. */
    @Test
    fun createsACustomAlbum() {
        val before = putBack
        putBack = keep("1001", "customAlbum", "member").let { back -> { back(); before() } }
        alice["member"] = 1
        UserManager.getInstance().user!!.member = 1
        host(TabMeFragment()).requireView().findViewById<View>(R.id.go_photo_album).performClick()
        stage.idleFor(1000)
        val screen = stage.current as ManagePhotoActivity
        stage.click("iv_add_menu")
        stage.type("et_custom_album_name", "Trips")
        stage.click("btn_save_custom_album")
        stage.idleFor(1000)
        assertEquals("Trips", screen.pageTitles.last())
        assertEquals(album("customAlbum").single()["id"], (screen.fragments.last() as CustomAlbumInterface).albumId)
    }
}
