package com.ralrofen.moment.new_moment

/**
 * Action invoked when the user chooses to edit a photo from the preview
 * dialog.
 *
 * Opens the editor at the photo's path, records the index so the editor
 * result can be applied to the correct entry, and dismisses the preview
 * dialog.
 */
internal class PreviewEditAction(
    private val activity: AddMomentActivity2,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        // index must lie within selectedAssetList, or this throws IndexOutOfBoundsException.
        activity.jumpEditPhoto(activity.selectedAssetList[index].path)
        activity.currentPhotoIndex = index
        // previewDialog may be null, in which case no dismissal happens.
        activity.previewDialog?.dismiss()
    }
}
