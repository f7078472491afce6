package com.ralrofen.user.fragment

import android.view.View

/**
 * Keeps a reference to the fragment and sends each tap to goToUploadPhotoPage.
 */
internal class UploadPhotoTipClickListener(private val fragment: TabMeFragment): (View) -> Unit {
    override fun invoke(it: View) {
        fragment.goToUploadPhotoPage()
    }
}
