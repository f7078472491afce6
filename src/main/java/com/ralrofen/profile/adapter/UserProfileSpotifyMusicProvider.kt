/*
 * Binds a music player row for the profile user's track and keeps state shared across binds, so
 * rebinding the same track does not run setUp again. currentMusicId remembers the last track set
 * up, and stopCurrentMusic marks a stop requested by stopMusic. stopMusic sets the flag and sends
 * a partial rebind with payload "40" to the entry equal to "40". The payload overload of convert
 * stops the player directly, and a later full bind with the same track id also stops it and clears
 * the flag.
 */
package com.ralrofen.profile.adapter

import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.view.MusicPlayerLayout
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R

class UserProfileSpotifyMusicProvider(private val lifecycleOwner: LifecycleOwner) : BaseItemProvider<Any>() {
    /**
     * Empty until the first setUp; an empty track id never reaches the comparisons below, so the
     * initial value never counts as a match.
     */
    private var currentMusicId: String = ""
    private var stopCurrentMusic = false

    override val itemViewType: Int get() {
        return "40".toInt()
    }

    override val layoutId: Int get() {
        return R.layout.item_profile_spotify_music
    }

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val playerLayout = helper.getView<MusicPlayerLayout>(R.id.player_layout)
        playerLayout.setPlayClickListener {
            AnalysisHelper.logEvent("play_music_in_other_profile")
        }
        if(user.music.id.isNotEmpty()) {
            // Height is switched between WRAP_CONTENT and 0, so a user without music collapses the
            // row instead of leaving blank space.
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            playerLayout.visible()
            // Example: current "a" and flag set, with user track "a", stops and clears the flag;
            // with user track "b", runs setUp for "b" and leaves the flag set.
            if(stopCurrentMusic && currentMusicId == user.music.id){
                playerLayout.stopMusic()
                stopCurrentMusic = false
            } else if(currentMusicId != user.music.id) {
                playerLayout.setUp(lifecycleOwner, user.music)
                currentMusicId = user.music.id
            }
        } else {
            playerLayout.gone()
            helper.itemView.layoutParams.height = 0
        }
    }

    override fun convert(helper: BaseViewHolder, item: Any, payloads: List<Any>) {
        super.convert(helper, item, payloads)
        // This path does not clear stopCurrentMusic; only the full bind above does.
        if(payloads.isNotEmpty() && payloads[0] == "40") {
            val playerLayout = helper.getView<MusicPlayerLayout>(R.id.player_layout)
            playerLayout.stopMusic()
        }
    }

    fun stopMusic(){
        getAdapter()?.let {
            // The flag is set before the notify so that any bind it triggers already sees the stop
            // request.
            stopCurrentMusic = true
            // index is -1 when no music item is present
            val index = it.data.indexOfFirst { item -> item == "40" }
            it.notifyItemChanged(index, "40")
        }
    }

}
