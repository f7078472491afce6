/*
 * A () -> Unit callback that does nothing when invoked.
 */
package com.ralrofen.message.fragment

object SaveNoteEmptyAction : () -> Unit {
    override fun invoke() {
        // No-op
    }
}
