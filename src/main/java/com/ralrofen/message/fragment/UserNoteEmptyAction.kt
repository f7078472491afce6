/*
 * A () -> Unit callback that does nothing when invoked.
 */
package com.ralrofen.message.fragment

object UserNoteEmptyAction : () -> Unit {
    override fun invoke() {
        // No-op
    }
}
