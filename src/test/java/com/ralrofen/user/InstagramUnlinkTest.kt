/*
 * Seeds one Instagram photo for user 1001 before signing in, so Edit profile shows the photo
 * section instead of the connect prompt. It opens that photo in the browser and comes back, then
 * disconnects through the settings link and checks the store and the two sections. The finally
 * block clears both the stored photos and the cached copy under CACHE_KEY_INS_PHOTOS.
 */
package com.ralrofen.user

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.activity.photo.browser.PhotoBrowserActivity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.discover.store
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.EditProfileActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Alice unlinks Instagram on the edit-profile screen; the server forgets her Instagram photos and the screen offers to connect again. */
class InstagramUnlinkTest : AppTest() {

    @Test
    fun disconnectRemovesTheInstagramPhotos() {
        // There is no @Before here, so the session is cleared inline.
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
        // This is seeded before sign-in so that the profile load finds it.
        store.users["1001"]!!["insPhotos"] = listOf(mapOf("id" to "ig1", "url" to "https://img/ig1.jpg", "userId" to "1001"))
        try {
            stage.launch()
            stage.type("et_email", "alice@example.com")
            stage.type("et_password", "alice-pass-1")
            stage.click("next")
            stage.idleFor(1500)
            // Navigation starts from the current activity, so the new screen is pushed on the same
            // stack.
            ARouter.getInstance().build("/user/editProfile").navigation(stage.current)
            stage.idleFor(1500)
            val screen = stage.current as EditProfileActivity
            assertTrue(screen.findViewById<View>(R.id.layout_ins_photo).isShown)
            assertFalse(screen.findViewById<View>(R.id.layout_connect_ins).isShown)
            // a photo opens in the photo browser
            screen.findViewById<View>(R.id.layout_ins_photo).findViewById<RecyclerView>(R.id.recycler).getChildAt(0).performClick()
            stage.settle()
            assertTrue("${stage.current}", stage.current is PhotoBrowserActivity)
            // The browser is finished so that the edit-profile screen is current again for the
            // next clicks.
            stage.current!!.finish()
            stage.settle()

            // The settings link opens the dialog that offers "DISCONNECT".
            stage.click("tv_check_your_settings")
            stage.click("\"DISCONNECT\"")
            stage.idleFor(1500)
            assertFalse("the server keeps no Instagram photos", store.users["1001"]!!.containsKey("insPhotos"))
            assertTrue(screen.findViewById<View>(R.id.layout_connect_ins).isShown)
            assertFalse(screen.findViewById<View>(R.id.layout_ins_photo).isShown)
        } finally {
            store.users["1001"]!!.remove("insPhotos")
            // Without this, a later test could show photos from the cache even though the store
            // has none.
            CacheManager.getInstance().remove("CACHE_KEY_INS_PHOTOS")
        }
    }
}
