// Stand-in for GSYVideoPlayer's GSYVideoProgressListener: playback progress (percent) and positions in ms.
package com.shuyu.gsyvideoplayer.listener

fun interface GSYVideoProgressListener {
    fun onProgress(progress: Long, secProgress: Long, currentPosition: Long, duration: Long)
}
