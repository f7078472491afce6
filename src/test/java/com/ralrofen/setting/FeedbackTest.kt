/*
 * Opens the help center and checks one question's answer, then files feedback with one photo and
 * checks what the server keeps. The photo is a 40 by 40 PNG in a temp file, handed to the feedback
 * screen through callOnActivityResult. The test then opens the gallery from the add tile to check
 * the extras it receives, goes back and sends. The feedback bag must hold exactly one entry for
 * the user, with the chosen subject and one attachment.
 */
package com.ralrofen.setting

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import com.ralrofen.common.activity.photo.GalleryActivity
import com.ralrofen.common.router.go
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.run.AppTest
import com.ralrofen.setting.activity.FeedbackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The help center answers a question; feedback with a photo reaches the server. */
class FeedbackTest : AppTest() {

    @Test
    fun faqThenFeedbackWithAPhoto() {
        newAccount("9111", "hal@example.com", "hal-pass-1")
        stage.signInAs("hal@example.com", "hal-pass-1")
        go("/setting/help_fqa", stage.app)
        stage.idleFor(1500)
        // The answer text is looked for only after its question has been clicked.
        stage.click("\"How do I hide my profile?\"")
        assertNotNull(stage.find("\"Go to Settings, Privacy and turn on Hide from all members.\""))
        stage.back()

        go("/setting/feedback", stage.app)
        stage.settle()
        // Kept before the gallery opens, because callOnActivityResult below needs the feedback
        // activity itself, not whatever screen is current later.
        val feedback = stage.current as FeedbackActivity
        stage.click("choose_topic")
        stage.click("\"App experience\"")
        stage.type("detail", "The chat screen froze twice today.")
        // the gallery hands back one picture
        val photo = File.createTempFile("shot", ".png").apply {
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(feedback).callOnActivityResult(10001, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("selected_assets", arrayListOf(AssetEntity(photo.path))))
        // the add tile opens the gallery with the photo picked so far (not the tile itself) and the screen's maximum
        stage.click("ivGalleryAdd")
        val gallery = stage.current as GalleryActivity
        // The selected list holds only the picked photo's path.
        assertEquals(listOf(photo.path), gallery.intent.getParcelableArrayListExtra<AssetEntity>("selected_assets")!!.map { it.path })
        assertEquals(4, gallery.intent.getIntExtra("max_selected_size", 0))
        stage.click("iv_gallery_back")
        stage.click("send")
        stage.idleFor(3000)
        val kept = store.bag("feedback") { mutableListOf<MutableMap<String, Any?>>() }.filter { it["userId"] == "9111" }
        // Exactly one entry, so a send made twice would fail here.
        assertEquals(1, kept.size)
        assertEquals("App experience", kept[0]["subject"])
        assertTrue((kept[0]["attachments"] as List<*>).size == 1)
    }
}
