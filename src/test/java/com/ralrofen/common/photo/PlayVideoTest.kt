/*
 * Gives Alice's stored record one profile video and signs her in through the form. It opens the
 * video from Edit profile and presses the action button in the player. It then checks that the
 * store, the session user and the open screen all show the video gone.
 */
package com.ralrofen.common.photo

import com.ralrofen.common.activity.video.PlayVideoActivity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The owner of a profile video deletes it from the player. */
class PlayVideoTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    @Test
    fun ownerDeletesTheVideo() {
        val alice = StandIn.server!!.store.users["1001"]!!
        // The store's record is edited before sign-in, so the profile the app loads includes this
        // video.
        alice["profileVideo"] = mutableListOf(mutableMapOf<String, Any?>("attachId" to "v-1", "url" to "file:///tmp/none.mp4", "coverUrl" to "file:///tmp/none.png"))
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        // Edit profile lists the video; a tap on it opens the player
        go("/user/editProfile", app)
        stage.follow()
        stage.idleFor(1500)
        stage.click("imgVideoCover")
        stage.settle()
        assertTrue(stage.current is PlayVideoActivity)
        stage.click("iv_video_action")
        stage.idleFor(1500)

        @Suppress("UNCHECKED_CAST")
        assertTrue("the server dropped the video", (alice["profileVideo"] as List<Map<String, Any?>>).isEmpty())
        // The session user must drop the video as well, not only the server.
        assertTrue(UserManager.getInstance().user!!.profileVideo.isEmpty())
        assertTrue("the player closed", stage.current !is PlayVideoActivity)
    }
}
