/*
 * Writes a 900 by 1200 red PNG to the cache and starts EditPhotoProvider on it from the launched
 * activity. It then presses upload on the crop screen. The onResult callback stores the list it
 * receives. That list must hold one crop that points back to the source path and has a non-empty
 * output file, and the crop screen must have closed.
 */
package com.ralrofen.common.photo

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import com.ralrofen.common.activity.photo.EditPhotoActivity2
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.picker.EditPhotoProvider
import com.ralrofen.common.widget.clip.ImageClipData
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A picker screen: the crop screen (/common/editPhoto2) crops a photo file and hands the crop back. */
class EditPhotoPickerTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    @Test
    fun cropIsSavedAndHandedBack() {
        // Both permissions are granted so the run does not depend on which one the platform level
        // asks for.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_IMAGES")
        val source = File(app.cacheDir, "source.png")
        // The quality of 100 is ignored for PNG, which is lossless.
        Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, source.outputStream())
        stage.launch()
        var result: List<ImageClipData>? = null
        EditPhotoProvider(stage.current!!).setImagePath(source.path).onResult { result = it }.start()
        stage.settle()
        assertTrue(stage.current is EditPhotoActivity2)
        stage.idleFor(500)

        stage.click("iv_upload")
        stage.idleFor(1500)

        // result stays null until the callback runs, so a missing callback fails here too.
        assertEquals(1, result?.size)
        val crop = result!![0]
        assertEquals(source.path, crop.originalPath)
        assertNotNull(crop.imagePath)
        assertTrue(File(crop.imagePath!!).length() > 0)
        assertTrue(stage.current !is EditPhotoActivity2)
    }
}
