/*
 * Signs in as 1001, opens the profile of 1002 and taps the profile photo. It then taps the heart
 * in the viewer and checks the store's photoLikes bag, which maps a key to the set of user ids
 * that liked it. The set under 4002 must contain 1001.
 */
package com.ralrofen.common.photo

import android.content.Intent
import com.ralrofen.common.activity.photo.browser.PhotoBrowserActivity
import com.ralrofen.discover.signIn
import com.ralrofen.profile.activity.UserProfileActivity
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import org.junit.Assert.assertTrue
import org.junit.Test

/** Bob's photo, tapped on his profile, opens in the viewer; liking it there, the server keeps the like. */
class PhotoBrowserTest : AppTest() {

    @Test
    fun likeIsKeptByTheServer() {
        signIn("1001")
        app.startActivity(Intent(app, UserProfileActivity::class.java).putExtra("profile_user_id", "1002")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        stage.idleFor(2500)
        stage.click("iv_profile_photo")
        assertTrue("${stage.current}", stage.current is PhotoBrowserActivity)

        stage.click("iv_heart")
        stage.idleFor(1500)

        @Suppress("UNCHECKED_CAST")
        val likes = StandIn.server!!.store.bag("photoLikes") { HashMap<String, MutableSet<String>>() }
        // orEmpty turns a missing key into a failed assertion rather than a null error.
        assertTrue("1001" in likes["4002"].orEmpty())
    }
}
