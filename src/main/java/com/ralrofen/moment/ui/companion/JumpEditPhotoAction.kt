/*
 * Navigates through ARouter to the photo-edit route, passing the given path as the edit_photo_url
 * extra.
 */
package com.ralrofen.moment.ui.companion

import com.alibaba.android.arouter.launcher.ARouter

class JumpEditPhotoAction(private val path: String) : () -> Unit {
    override fun invoke() {
        ARouter.getInstance().build("/common/editPhoto")
            .withString("edit_photo_url", path)
            .navigation()
    }
}
