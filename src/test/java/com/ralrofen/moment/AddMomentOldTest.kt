package com.ralrofen.moment

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.activity.photo.GalleryActivity
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.discover.host
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.moment.service.PostMomentService
import com.ralrofen.moment.ui.add.AddMomentActivity
import com.ralrofen.moment.ui.merge.AllFragment
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * Post a moment on the older screen (AddMomentActivity; no route names it, so it is started
 * directly): a photo from the gallery and text go out through PostMomentService and show in the feed.
 */
class AddMomentOldTest : AppTest() {

    private fun moments() = store.bag("moments") { mutableListOf<MutableMap<String, Any?>>() }

    private fun photo() = File.createTempFile("old-moment", ".jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }

    private fun open(): AddMomentActivity {
        app.startActivity(Intent(app, AddMomentActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        stage.follow()
        stage.idleFor(800)
        return stage.current as AddMomentActivity
    }

    /** Taps the add tile, which opens the gallery for a result; the gallery hands [file] back (as a video with [type] 2). */
    private fun pick(file: File, type: Int = 1) {
        val grid = stage.find("photos_recycle") as RecyclerView
        grid.measure(1080 or (1 shl 30), 2000 or (1 shl 30)); grid.layout(0, 0, 1080, 2000)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        stage.settle()
        val gallery = stage.current as GalleryActivity
        gallery.setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra("selected_assets", arrayListOf(AssetEntity(0L, file.path, type))))
        gallery.finish()
        stage.idleFor(500)
    }

    /** Runs the PostMomentService start the screen asked for. */
    private fun runPostService() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(PostMomentService::class.java.name, intent.component?.className)
        Robolectric.buildService(PostMomentService::class.java, intent).create().startCommand(0, 1)
        stage.idleFor(2000)
    }

    @Test
    fun postsAPhotoMomentThatShowsInTheFeed() {
        val text = "Sunset at the old pier, with a photo"
        val before = moments().size
        val uploads = PostMomentService.getCacheMomentList()
        val cached = uploads.list.size
        try {
            signIn("1001")
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_IMAGES")
            // The hashtags on offer, as the main screen loads them at start.
            TypeConfig.getInstance().updateTypeConfig()
            stage.idleFor(1000)

            // Nothing entered: POST is off. A picked photo whose file is gone leaves the post empty:
            // the screen's own note, and the server keeps nothing.
            var screen = open()
            assertFalse(stage.find("\"POST\"")!!.isEnabled)
            val gone = photo()
            pick(gone)
            assertTrue(stage.find("\"POST\"")!!.isEnabled)
            gone.delete()
            stage.click("\"POST\"")
            assertEquals(app.getString(com.ralrofen.common.R.string.image_path_not_found), ShadowToast.getTextOfLatestToast())
            assertTrue(screen.isFinishing)
            runPostService()
            assertEquals(before, moments().size)

            screen = open()
            val picture = photo()
            pick(picture)
            assertEquals(listOf(picture.path), screen.selectedAssetList.map { it.path }.filter { it != screen.photoPlaceHolder })
            // Runs of spaces and line breaks become one space.
            stage.type("et_content", "  Sunset at the old pier,\n\n with a photo ")
            stage.click("\"POST\"")
            runPostService()
            val posted = moments().first { it["timelineDes"] == text }
            assertEquals("1001", posted["userId"])
            @Suppress("UNCHECKED_CAST")
            val attachment = (posted["attachments"] as List<Map<String, Any?>>).single()
            assertTrue(attachment["url"].toString().startsWith(com.ralrofen.run.StandIn.server!!.url + "files/"))

            val feed = host(AllFragment())
            stage.idleFor(1500)
            assertTrue(feed.adapter.data.any { it.timelineId == posted["timelineId"] && it.timelineDes == text })
        } finally {
            moments().removeAll { it["timelineDes"] == text }
            // The two uploads this test started leave the pending list again.
            synchronized(uploads) { while (uploads.list.size > cached) uploads.list.removeAt(uploads.list.size - 1) }
        }
    }

    @Test
    fun anUnreadableVideoIsShownAndNotKept() {
        signIn("1001")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_IMAGES")
        val screen = open()
        // A text file picked as a video: the phone's retriever cannot read it.
        val notAVideo = File.createTempFile("old-moment", ".mp4").apply { writeText("not a video") }
        val failure = "setDataSource failed: status = 0x80000000"
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(notAVideo.path), IllegalArgumentException(failure))
        pick(notAVideo, type = 2)
        assertEquals(failure, ShadowToast.getTextOfLatestToast())
        assertEquals(null, screen.videoPath)
        assertFalse("nothing to post", stage.find("\"POST\"")!!.isEnabled)
    }
}
