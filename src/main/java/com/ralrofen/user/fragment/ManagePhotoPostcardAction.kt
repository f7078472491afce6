/*
 * Puts an int extra, photo_type, of 12 on the given ARouter postcard.
 */
package com.ralrofen.user.fragment

import com.alibaba.android.arouter.facade.Postcard

internal object ManagePhotoPostcardAction: (Postcard) -> Unit {
    override fun invoke(p: Postcard) {
        p.withInt("photo_type", 12)
    }
}
