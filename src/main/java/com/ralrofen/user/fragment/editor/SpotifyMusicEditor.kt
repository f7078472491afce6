/*
 * Profile section showing the user's chosen Spotify song, present only when a boolean resource
 * enables it. The title and the player follow userInfo.music. An empty id hides and stops the
 * player, and otherwise the player is shown and set up with the owner. Tapping the section stops
 * playback and opens the music page, and play taps are logged. The view is rendered on attach and
 * again on each update.
 */
package com.ralrofen.user.fragment.editor

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.router.go
import com.ralrofen.common.view.MusicPlayerLayout
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.user.fragment.editor.base.BaseEditor2
import com.ralrofen.user.fragment.editor.base.bind

class SpotifyMusicEditor(fragment: Fragment) : BaseEditor2(fragment) {

    private val playerLayout: MusicPlayerLayout by bind(R.id.player_layout)

    private val tvTitle: TextView by bind(R.id.tv_my_spotify_music_title)

    override fun enable(): Boolean {
        return boolean__4(com.ralrofen.common.R.bool.has_spotify_music)
    }

    override fun attach() {
        // Playback is stopped before navigating so the song does not keep playing behind the next
        // screen.
        editorView.click {
            stopMusic()
            go("/user/spotifyMusic")
        }

        playerLayout.setPlayClickListener {
            AnalysisHelper.logEvent("play_music_in_my_profile")
        }

        initMusicView()
    }

    private fun initMusicView() {
        if (userInfo.music.id.isEmpty()) {
            tvTitle.text = string(com.ralrofen.common.R.string.label_add_my_spotify_music)
            playerLayout.gone()
            // Also stopped so a song that was playing before the music was removed does not
            // continue while hidden.
            playerLayout.stopMusic()
        } else {
            tvTitle.text = string(com.ralrofen.common.R.string.label_my_spotify_music)
            playerLayout.visible()
            playerLayout.setUp(requireOwner(), userInfo.music)
        }
    }


    fun stopMusic() {
        // Public and callable before the section is set up. When isInitialized is false,
        // playerLayout is not touched.
        if (isInitialized) {
            playerLayout.stopMusic()
        }
    }

    /**
     * Id of the stub that holds this section's layout.
     */
    override fun viewStub(): Int {
        return R.id.layout_spotify_music
    }

    override fun update() {
        super.update()

        initMusicView()
    }
}
