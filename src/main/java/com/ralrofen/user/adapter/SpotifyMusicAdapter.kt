/*
 * Shows Spotify tracks, each row with a player view showing the cover and a scrolling title.
 * Tapping a row's player toggles playback and updates the entity's isPlaying. If a different row
 * was tapped before, that row is marked as not playing and refreshed with the CHANGE_LAST_MUSIC
 * payload, so only its animations are repainted. Setting stopCurrentMusicFlag from outside makes
 * the next full bind stop its player, while the STOP_ADAPTER_MUSIC payload stops a specific row.
 * setList clears the tracked row and the flag.
 */
package com.ralrofen.user.adapter

import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.SpotifyMusicEntity
import com.ralrofen.common.util.MusicPlayerHelper
import com.ralrofen.common.view.CustomMarqueeView
import com.ralrofen.common.view.SpotifyMusicPlayerView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.user.R

class SpotifyMusicAdapter(
    private val lifecycleOwner: LifecycleOwner,
    private val onClickItem: (SpotifyMusicEntity) -> Unit
) : BaseQuickAdapter<SpotifyMusicEntity, BaseViewHolder>(R.layout.item_spotify_music) {

    /**
     * One-shot flag: the next full convert that sees it stops that row and clears it through
     * resetFlag.
     */
    private var stopCurrentMusicFlag = false

    fun setStopMusicFlag(stopCurrentMusicFlag: Boolean) {
        this.stopCurrentMusicFlag = stopCurrentMusicFlag
    }

    /**
     * 改变播放状态
     */
    private fun changePlayState(isPlaying: Boolean, musicMarqueeView: CustomMarqueeView, musicPlayerView: SpotifyMusicPlayerView) {
        if (isPlaying) {
            musicMarqueeView.startAnim(true)
            musicPlayerView.startAnim()
            musicPlayerView.resetListener()
        } else {
            musicMarqueeView.stopAnim()
            musicPlayerView.stopAnim()
        }
    }

    /**
     * Layout position of the row whose player was last tapped; -1 means none.
     */
    private var lastPosition = -1

    fun resetFlag() {
        lastPosition = -1
        stopCurrentMusicFlag = false
    }

    override fun setList(list: Collection<SpotifyMusicEntity>?) {
        resetFlag()
        super.setList(list)
    }


    companion object {
        const val CHANGE_LAST_MUSIC = "CHANGE_LAST_MUSIC"
        const val STOP_ADAPTER_MUSIC = "STOP_ADAPTER_MUSIC"
    }

    /**
     * 在创建ViewHolder时设置播放器的间距
     */
    override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
        super.onItemViewHolderCreated(viewHolder, viewType)
        // Spacing is applied once per created holder, since holders are reused across binds.
        viewHolder.getView<SpotifyMusicPlayerView>(R.id.music_player_view).setViewSpace(10.dp2Px(), 16.dp2Px(), 10.dp2Px())
    }

    override fun convert(holder: BaseViewHolder, item: SpotifyMusicEntity) {
        val musicPlayerView: SpotifyMusicPlayerView = holder.getView(R.id.music_player_view)
        val musicMarqueeView: CustomMarqueeView = holder.getView(R.id.tv_music_name)
        val tvAuthorName = holder.getView<TextView>(R.id.tv_music_author)
        holder.itemView.click { onClickItem.invoke(item) }
        musicPlayerView.setClover(item.image.url)
        // Only the first row bound after the flag is set is stopped, because resetFlag clears the
        // flag and lastPosition right away.
        if (stopCurrentMusicFlag) {
            musicPlayerView.stopMusic()
            musicMarqueeView.stopAnim()
            resetFlag()
        } else {
            changePlayState(item.isPlaying, musicMarqueeView, musicPlayerView)
        }

        musicPlayerView.apply {
            click {
                // The player is stopped before toggling, then a completion listener is installed
                // for this item.
                musicPlayerView.stopMusic()
                stopCurrentMusicFlag = false
                setPlayListener(object : MusicPlayerHelper.PlayListener {
                    override fun onCompletion() {
                        // On completion only isPlaying and the marquee are reset; the player
                        // view's animation is not stopped here.
                        item.isPlaying = false
                        musicMarqueeView.stopAnim()
                    }
                })
                if (item.isPlaying) {
                    musicPlayerView.stopMusic()
                    item.isPlaying = false
                    musicMarqueeView.stopAnim()
                } else {
                    musicPlayerView.playMusic(item.url, lifecycleOwner)
                    item.isPlaying = true
                    musicMarqueeView.startAnim()
                }
                // For example, if row 2 is playing and row 5 is tapped, data[2].isPlaying becomes
                // false, row 2 is refreshed with the payload, and lastPosition becomes 5. Tapping
                // the same row again skips this step.
                if (lastPosition != -1 && lastPosition != holder.layoutPosition) {
                    // lastPosition is used directly as an index into data, so it must still be
                    // valid; setList resets it to -1.
                    data[lastPosition].isPlaying = false
                    notifyItemChanged(lastPosition, CHANGE_LAST_MUSIC)
                }
                lastPosition = holder.layoutPosition
            }
        }
        musicMarqueeView.setText(item.name)
        tvAuthorName.text = item.artists
    }

    /**
     * 带payloads 局部刷新刷新 需要重写带payloads的convert 保证播放状态同步和暂停
     */
    override fun convert(holder: BaseViewHolder, item: SpotifyMusicEntity, payloads: List<Any>) {
        super.convert(holder, item, payloads)
        val musicMarqueeView: CustomMarqueeView = holder.getView(R.id.tv_music_name)
        val musicPlayerView: SpotifyMusicPlayerView = holder.getView(R.id.music_player_view)
        if (payloads.isNotEmpty()) {
            // Only the first payload is examined, and only String values are handled.
            val payload = payloads[0]
            if (payload is String) {
                // Repaints the previous row's animations from item.isPlaying, which the tap
                // handler has already set to false.
                if (payload == CHANGE_LAST_MUSIC) changePlayState(item.isPlaying, musicMarqueeView, musicPlayerView)
                if(payload == STOP_ADAPTER_MUSIC){
                    item.isPlaying = false
                    // A stop payload for one row also clears lastPosition and the stop flag for
                    // the whole adapter.
                    resetFlag()
                    musicMarqueeView.stopAnim()
                    musicPlayerView.stopMusic()
                }
            }
        }
    }
}
