/*
 * Configures the photo selection postcard with text_show and support_mutable off, a caption
 * required, at most one selected photo, and support_edit following a boolean resource.
 */
package com.ralrofen.user.fragment

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.libs.extend.boolean
import com.ralrofen.common.R

internal class UploadPhotoPostcardConfig(private val fragment: TabMeFragment) :
    (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withBoolean("text_show", false)
        postcard.withBoolean("support_mutable", false)
        // Read from the fragment's resources at invocation, so it follows the build's
        // need_photo_crop value.
        postcard.withBoolean(
            "support_edit",
            fragment.boolean(R.bool.need_photo_crop)
        )
        postcard.withBoolean("edit_need_caption", true)
        postcard.withInt("photo_type", 1100)
        postcard.withInt("max_selected_size", 1)
    }
}
