package com.ralrofen.user.fragment

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.R
import com.ralrofen.libs.extend.boolean

/**
 * Configures the photo-selection [Postcard] for adding profile photos.
 *
 * @property fragment EditProfileFragment (provides context for bool resources)
 * @property maxSelectedPhoto Maximum photos that can be selected
 */
internal class AddPhotoPostcardConfig(private val fragment: EditProfileFragment, private val maxSelectedPhoto: Int) :
    (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.run {
            withBoolean("text_show", false)
            withBoolean("support_mutable", true)
            withInt("photo_type", 300)
            // Editing follows the need_photo_crop bool, so cropping is offered only where that
            // resource is true.
            withBoolean("support_edit", fragment.boolean(R.bool.need_photo_crop))
            withBoolean("edit_need_caption", true)
            withInt("max_selected_size", maxSelectedPhoto)

            // When the flag is off, the needCartoon key is left out entirely rather than sent as
            // false.
            if (fragment.boolean(R.bool.has_cartoon_feature)) {
                withBoolean("needCartoon", true)
            }
        }
    }
}
