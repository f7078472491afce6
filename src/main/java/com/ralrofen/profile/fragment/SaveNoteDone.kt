package com.ralrofen.profile.fragment

/**
 * Completion hook for saving a note; nothing happens afterwards.
 */
internal object SaveNoteDone : () -> Unit {
    override fun invoke() {
    }
}
