package com.ralrofen.moment.new_moment

import com.alibaba.android.arouter.facade.Postcard

/**
 * Postcard augmenter that injects a video path into an outgoing ARouter
 * navigation.
 */
internal class VideoPathRouteBuilder(private val path: String) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        // The key "video_path" must match what the target screen reads.
        postcard.withString("video_path", path)
    }
}
