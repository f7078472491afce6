package com.ralrofen.moment.new_moment

import com.alibaba.android.arouter.launcher.ARouter

/**
 * Action that routes through ARouter to the photo editor for the given path.
 */
internal class JumpEditPhotoAction(private val path: String) : () -> Unit {
    override fun invoke() {
        // The route and the "edit_photo_url" key must match what the editor screen expects.
        ARouter.getInstance().build("/common/editPhoto")
            .withString("edit_photo_url", path).navigation()
    }
}
