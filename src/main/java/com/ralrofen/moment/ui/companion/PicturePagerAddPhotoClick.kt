package com.ralrofen.moment.ui.companion

import android.view.View

/**
 * Click handler that ignores the clicked view and opens the add-photo flow.
 */
class PicturePagerAddPhotoClick(private val activity: CompanionAddActivity) : (View) -> Unit {
    override fun invoke(view: View) {
        activity.jumpAddPhoto()
    }
}
