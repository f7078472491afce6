/*
 * Shows a music card that switches between a static cover with a play icon and an animated player
 * view, handing playback to SpotifyMusicPlayerView and the shared MusicPlayerHelper. setUp must be
 * called first: it stores the lifecycle owner and track and resets the card to the cover face, and
 * until then taps do nothing. A tap installs the play listener and starts playback. The helper's
 * state callbacks then swap the faces and start or stop the title marquee. stopAnim resets only
 * the visuals, while stopMusic also stops the player view's music.
 */
package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.SpotifyMusicEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.MusicPlayerHelper
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper

/**
 *
 * @Description: 音乐播放layout
 *
 */
class MusicPlayerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Stays null until setUp runs; the click handler checks it together with lifecycleOwner before
     * playing.
     */
    private var entity: SpotifyMusicEntity? = null
    private var lifecycleOwner: LifecycleOwner? = null

    private val musicPlayerView by bind<SpotifyMusicPlayerView>(R.id.music_player_view)
    private val musicMarqueeView by bind<CustomMarqueeView>(R.id.tv_music_name)
    private val tvMusicAuthor by bind<TextView>(R.id.tv_music_author)
    private val ivMusicClover by bind<ImageView>(R.id.iv_music_cover)
    private val ivPlay by bind<ImageView>(R.id.iv_play)

    init {
        UIHelper.inflate(context, R.layout.layout_music_player_view, this)
        // The spacing values are converted from dp to pixels before they are passed.
        musicPlayerView.setViewSpace(18.dp2Px(), 24.dp2Px(), 18.dp2Px())
        arrayOf<View>(ivMusicClover, musicPlayerView).clicks {
            if (entity != null && lifecycleOwner != null) {
                // The playClick callback and the early face swap happen only when the helper is
                // idle or ended, so a tap during play or pause goes straight to playMusic with no
                // callback.
                if (MusicPlayerHelper.getInstance().currentPlayState == MusicPlayerHelper.PlayState.state_idel || MusicPlayerHelper.getInstance().currentPlayState == MusicPlayerHelper.PlayState.state_end) {
                    playClick?.invoke()
                    changeViewState(true)
                }
                // The listener is set again before each playMusic call so that state changes from
                // this playback reach this card.
                musicPlayerView.setPlayListener(listener)
                musicPlayerView.playMusic(entity!!.url, lifecycleOwner!!)
            }
        }
    }

    /**
     * Optional hook that runs when a tap starts playback from the idle or ended state.
     */
    private var playClick: (() -> Unit)? = null

    fun setPlayClickListener(playClick: () -> Unit) {
        this.playClick = playClick
    }

    /**
     * Lazy, so one listener instance is reused across every tap.
     */
    private val listener by lazy {
        object : MusicPlayerHelper.PlayListener {
            override fun changeProgress(progress: Int) {
            }

            override fun changeState(state: MusicPlayerHelper.PlayState) {
                when (state) {
                    MusicPlayerHelper.PlayState.state_play -> {
                        changeViewState(true)
                        musicMarqueeView.startAnim(true)
                    }

                    // Both pause and end revert to the cover face; other states leave the views
                    // unchanged.
                    MusicPlayerHelper.PlayState.state_pause, MusicPlayerHelper.PlayState.state_end -> {
                        changeViewState(false)
                        musicMarqueeView.stopAnim()
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * true shows only the player view and hides the cover and play icon; false does the reverse,
     * so the two faces are never shown together.
     */
    private fun changeViewState(vis: Boolean) {
        if (vis) {
            ivPlay.gone()
            ivMusicClover.gone()
            musicPlayerView.visible()
        } else {
            ivPlay.visible()
            ivMusicClover.visible()
            musicPlayerView.gone()

        }
    }

    /**
     * May be called again for a new track; stopAnim runs first so the card starts on the cover
     * face.
     */
    fun setUp(lifecycleOwner: LifecycleOwner, entity: SpotifyMusicEntity) {
        this.lifecycleOwner = lifecycleOwner
        this.entity = entity
        stopAnim()
        musicPlayerView.setClover(entity.image.url)
        // The track name is shown wrapped in double quotes.
        musicMarqueeView.setText("\"${entity.name}\"")
        tvMusicAuthor.text = entity.artists
        // The cover is loaded with a 4dp corner radius and a placeholder drawable.
        ivMusicClover.load(entity.image.url, radius = 4.dp2Px(), placeholder = R.drawable.bg_def_private_1)
    }

    fun stopAnim() {
        changeViewState(false)
        musicPlayerView.stopAnim()
        musicMarqueeView.stopAnim()
    }

    fun stopMusic() {
        stopAnim()
        musicPlayerView.stopMusic()
    }
}
