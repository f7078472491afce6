/*
 * Opens the ID verification screen for user 1002 with the server's verified flag at 0. It checks
 * that the selfie-video button leads to the video guide and goes back. It then posts a photo
 * selection event carrying one file, submits from the preview that opens, and checks the server
 * record. The @After resets verified to 0 and drops the two entries the flow can add.
 */
package com.ralrofen.user

import android.graphics.Bitmap
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.VerifyIdActivity
import com.ralrofen.user.activity.VerifyIdByVideoGuideActivity
import com.ralrofen.user.activity.VerifyIdPreviewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** Bob sends a photo of his ID for review (the selfie-video entry leads to the video guide). */
class VerifyIdTest : AppTest() {

    @After
    fun restore() {
        store.users["1002"]!!.apply { put("verified", 0); remove("canSendVerifyPhoto"); remove("verifyIdAttach") }
    }

    @Test
    fun sendsTheIdPhoto() {
        signIn("1002")
        // This is set before the route so the screen opens with the server showing the ID as
        // unverified.
        store.users["1002"]!!["verified"] = 0
        go("/user/verifyId", stage.app)
        stage.idleFor(800)
        assertTrue(stage.current is VerifyIdActivity)
        // VERIFY BY SELFIE VIDEO leads to the gesture-video guide
        stage.current!!.findViewById<android.view.View>(R.id.btnVerifyBySelfie).performClick()
        stage.settle()
        assertTrue(stage.current is VerifyIdByVideoGuideActivity)
        // Going back returns to the ID screen before the photo is handed over.
        stage.back()

        // An 80×50 JPEG written to the cache dir gives the event a readable path.
        val id = File(app.cacheDir, "id.jpg").apply {
            outputStream().use { Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // The event carries the same file as both path and truePath; posting it is what leads to
        // the preview checked below.
        EventBusHelper.post(SelectedMutablePhotoEvent(listOf(GalleryModel(path = id.path, truePath = id.path)), 3))
        stage.idleFor(800)
        assertTrue(stage.current is VerifyIdPreviewActivity)
        stage.click("tv_verify_id_submit")
        stage.idleFor(3000)

        // Submitting moves verified from 0 to 2 on the server.
        assertEquals(2, (store.users["1002"]!!["verified"] as Number).toInt())
        assertTrue((store.users["1002"]!!["verifyIdAttach"] as String).isNotEmpty())
    }
}
