// Stand-in for GSYVideoPlayer's GSYVideoOptionBuilder: collects a player's options and applies them in build().
package com.shuyu.gsyvideoplayer.builder

import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

class GSYVideoOptionBuilder {
    private var url: String? = null
    private var title: String = ""
    private var cacheWithPlay = false
    private var looping = false
    private var playTag = ""
    private var playPosition = -1
    private var callBack: GSYSampleCallBack? = null
    private var progressListener: GSYVideoProgressListener? = null

    fun setUrl(url: String?) = apply { this.url = url }
    fun setVideoTitle(title: String?) = apply { this.title = title.orEmpty() }
    fun setCacheWithPlay(cacheWithPlay: Boolean) = apply { this.cacheWithPlay = cacheWithPlay }
    fun setLooping(looping: Boolean) = apply { this.looping = looping }
    fun setPlayTag(playTag: String) = apply { this.playTag = playTag }
    fun setPlayPosition(playPosition: Int) = apply { this.playPosition = playPosition }
    fun setVideoAllCallBack(callBack: GSYSampleCallBack?) = apply { this.callBack = callBack }
    fun setGSYVideoProgressListener(listener: GSYVideoProgressListener?) = apply { progressListener = listener }

    /** Touch gestures, rotation, locking, animations and the Wi-Fi tip belong to the real player's UI; kept for the calls. */
    fun setIsTouchWiget(isTouchWiget: Boolean) = this
    fun setRotateViewAuto(rotateViewAuto: Boolean) = this
    fun setLockLand(lockLand: Boolean) = this
    fun setShowFullAnimation(showFullAnimation: Boolean) = this
    fun setNeedShowWifiTip(needShowWifiTip: Boolean) = this
    fun setAutoFullWithSize(autoFullWithSize: Boolean) = this
    fun setNeedLockFull(needLockFull: Boolean) = this

    /**
     * This stub's build passes only looping, the tag, the position, the two listeners, the
     * address, caching and the title, while GSYVideoPlayer's builder also applies the touch,
     * rotation, lock, animation and Wi-Fi options.
     */
    fun build(player: StandardGSYVideoPlayer) {
        player.isLooping = looping
        player.playTag = playTag
        player.playPosition = playPosition
        player.setVideoAllCallBack(callBack)
        player.setGSYVideoProgressListener(progressListener)
        player.setUp(url, cacheWithPlay, title)
    }
}
