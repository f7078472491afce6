package com.ralrofen.moment.ui.companion

/**
 * Forwards to delete unchanged, adding no confirmation or error handling.
 */
class DeletePhotoDialogAction(private val delete: () -> Unit) : () -> Unit {
    override fun invoke() {
        delete()
    }
}
