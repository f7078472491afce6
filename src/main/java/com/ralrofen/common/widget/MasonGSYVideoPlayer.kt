package com.ralrofen.common.widget

import android.content.Context
import android.util.AttributeSet
import com.ralrofen.common.extend.load
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

/** The app's video player: the standard player with a cover image loaded from an address. */
class MasonGSYVideoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : StandardGSYVideoPlayer(context, attrs) {

    /** Shows [url] (address or file) as the cover until playback starts. */
    fun loadCoverImage(url: String?) {
        coverView.load(url)
    }
}
