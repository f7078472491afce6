/*
 * Sets the jump_to_add boolean to true on the route postcard it is given.
 */
package com.ralrofen.message.fragment.merge

import com.alibaba.android.arouter.facade.Postcard

internal object UploadPhotoTipRouteArgs : (Postcard) -> Unit {
    override fun invoke(post: Postcard) {
        post.withBoolean("jump_to_add", true)
    }
}
