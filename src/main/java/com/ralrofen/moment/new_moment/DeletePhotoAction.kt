package com.ralrofen.moment.new_moment

/**
 * Callback invoked when the user confirms deletion of a photo entry.
 */
internal class DeletePhotoAction(
    private val delete: () -> Unit
) : () -> Unit {
    /**
     * Forwards straight to the captured callback and adds no confirmation of its own.
     */
    override fun invoke() = delete()
}
