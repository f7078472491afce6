/*
 * Signs user 1001 in through the form, builds the song list screen with Robolectric, lays its list
 * out by hand and taps the first song. It then checks that the server's music entry and the cached
 * user both hold that song and that the screen closed.
 */
package com.ralrofen.user

import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.SpotifyMusicActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** Picking a song keeps it as my profile music on the server. */
class SpotifyMusicTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    @Test
    fun pickedSongIsSaved() {
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        assertTrue("signed in", UserManager.getInstance().isLogin())

        val screen = Robolectric.buildActivity(SpotifyMusicActivity::class.java).setup().get()
        stage.idleFor(1500)
        val list = screen.findViewById<RecyclerView>(R.id.rv_spotify_music)
        // 1 shl 30 is View.MeasureSpec.EXACTLY, so the list is measured at exactly 1080 by 4000. A
        // RecyclerView binds no rows until it is laid out, so without this
        // findViewHolderForAdapterPosition(0) would return null.
        list.measure(1080 or (1 shl 30), 4000 or (1 shl 30)); list.layout(0, 0, 1080, 4000)
        // This runs any main-looper work queued by the layout before the row is looked up.
        ShadowLooper.idleMainLooper()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        stage.idleFor(1500)

        @Suppress("UNCHECKED_CAST")
        val music = store.users["1001"]!!["music"] as Map<String, Any?>
        assertEquals("Dancing Queen", music["name"])
        assertEquals("song1", UserManager.getInstance().user!!.music.id)
        assertTrue("closed after saving", screen.isFinishing)
    }
}
