/*
 * Posts photos when the selection has more than one entry and posts the companion otherwise. A
 * single entry may be only the placeholder.
 */
package com.ralrofen.moment.ui.companion

class PostCompanionOrPhotosAction(private val activity: CompanionAddActivity) : () -> Unit {
    override fun invoke() {
        if (activity.selectedAssetList.size > 1) {
            activity.postPhotos()
        } else {
            activity.postCompanion()
        }
    }
}
