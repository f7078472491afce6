// Stand-in for GSYVideoPlayer's GSYSampleCallBack: a player's event callbacks, each doing nothing by default.
package com.shuyu.gsyvideoplayer.listener

open class GSYSampleCallBack {
    open fun onPrepared(url: String?, vararg objects: Any?) {
    }

    open fun onStartPrepared(url: String?, vararg objects: Any?) {
    }

    open fun onClickStartIcon(url: String, vararg objects: Any?) {
    }
}
