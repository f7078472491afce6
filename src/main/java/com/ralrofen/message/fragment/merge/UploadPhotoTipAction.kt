/*
 * Navigates to the photo management route, letting UploadPhotoTipRouteArgs configure the postcard.
 */
package com.ralrofen.message.fragment.merge

import com.ralrofen.common.router.go

internal object UploadPhotoTipAction : () -> Unit {
    override fun invoke() {
        go("/user/managePhoto") { UploadPhotoTipRouteArgs(this) }
    }
}
