/*
 * Two filter flows on the photo-filter route, each with a keep/restore of user 1001's photos and
 * avatar. The first writes a new JPEG, applies "Style 1", switches back to "Original" and uploads
 * it as the only photo. The second filters an existing album photo and checks that the upload
 * replaces it.
 */
package com.ralrofen.user

import android.app.ActivityManager
import android.content.pm.ConfigurationInfo
import android.graphics.Bitmap
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.discover.keep
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.PhotoFilterActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Alice tries the server's cartoon filter on a new photo, goes back to the original and uploads it. */
class PhotoFilterTest : AppTest() {

    /**
     * The no-op default lets restore run safely when a test fails before keep has been called.
     */
    private var putBack = {}

    @After
    fun restore() {
        putBack()
    }

    @Test
    fun triesAFilterThenUploadsTheOriginal() {
        // GPUImage asks the device for OpenGL ES 2.0, as every phone it runs on has.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x20000 })
        signIn("1001")
        putBack = keep("1001", "photos", "avatar")
        // The photos are cleared in both the store and the local user, so the upload is the only
        // photo and the size check is exact.
        store.users["1001"]!!.remove("photos")
        UserManager.getInstance().user!!.photos = mutableListOf()
        val photo = File(app.cacheDir, "new.jpg").apply {
            // Writes a small 60×80 bitmap as a JPEG so the screen has a real image file to load.
            outputStream().use { Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        go("/user/photoFilter", stage.app) {
            withString("photoPath", photo.path)
            withInt("photo_type", 1)
        }
        stage.idleFor(1000)
        val screen = stage.current as PhotoFilterActivity

        stage.click("\"Style 1\"")
        stage.idleFor(1500)
        // The screen keeps the filter result under this fixed name in its cache directory.
        val filtered = File(screen.cacheDir, "filter/photo_filter_temp.jpg")
        assertTrue("the server's picture was kept", filtered.isFile)
        // The test expects the kept file to be exactly as long as the photo it sent.
        assertEquals(photo.length(), filtered.length())

        stage.click("\"Original\"")
        // The button label is read from the string resource, so the click matches whatever that
        // resource holds.
        stage.click("\"" + app.getString(com.ralrofen.common.R.string.photo_upload) + "\"")
        stage.idleFor(3000)
        @Suppress("UNCHECKED_CAST")
        val photos = store.users["1001"]!!["photos"] as List<Map<String, Any?>>
        assertEquals(1, photos.size)
        // The url the server stored must equal the one in the local user's only photo.
        assertEquals(photos[0]["url"], UserManager.getInstance().user!!.photos.single().url)
    }

    @Test
    fun filteringAnAlbumPhotoReplacesIt() {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x20000 })
        // Signs in with member set to 1 for this flow.
        signIn("1001", member = 1)
        putBack = keep("1001", "photos", "avatar")
        @Suppress("UNCHECKED_CAST")
        val old = (store.users["1001"]!!["photos"] as List<Map<String, Any?>>).first().toMutableMap()
        store.users["1001"]!!["photos"] = mutableListOf(old)
        go("/user/photoFilter", stage.app) {
            // Passing attachId with the url marks this as an edit of an existing photo, not a new
            // one.
            withString("photoPath", old["url"].toString())
            withString("attachId", old["attachId"].toString())
            withInt("photo_type", 1)
        }
        stage.idleFor(1000)
        stage.click("\"Style 1\"")
        stage.idleFor(1500)
        stage.click("\"" + app.getString(com.ralrofen.common.R.string.photo_upload) + "\"")
        stage.idleFor(3000)
        @Suppress("UNCHECKED_CAST")
        val photos = store.users["1001"]!!["photos"] as List<Map<String, Any?>>
        assertEquals(1, photos.size)
        // The count stays at 1 while the old attachId is gone, which shows the filtered upload
        // replaced the photo.
        assertTrue("the original is gone", photos.none { it["attachId"] == old["attachId"] })
    }
}
