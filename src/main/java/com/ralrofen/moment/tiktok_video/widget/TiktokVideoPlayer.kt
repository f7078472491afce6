package com.ralrofen.moment.tiktok_video.widget

import android.content.Context
import android.util.AttributeSet
import com.ralrofen.common.extend.load
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

/** The short-video feed's full-page player: the standard player with a cover image loaded from an address. */
class TiktokVideoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : StandardGSYVideoPlayer(context, attrs) {

    /** Shows [url] as the cover until playback starts. */
    fun loadCoverImage(url: String?) {
        coverView.load(url)
    }
}
