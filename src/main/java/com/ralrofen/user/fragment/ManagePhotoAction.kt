/*
 * Invoking this object opens the manage-photo route, passing ManagePhotoPostcardAction to fill the
 * postcard.
 */
package com.ralrofen.user.fragment

import com.ralrofen.common.router.go

internal object ManagePhotoAction: () -> Unit {
    override fun invoke() {
        openManagePhoto()
    }

    private fun openManagePhoto() {
        go("/user/managePhoto", param = { ManagePhotoPostcardAction(this) })
    }
}
