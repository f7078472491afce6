/*
 * Shared callback that does nothing when invoked, for places that require an action.
 */
package com.ralrofen.moment.ui.companion

internal object DeleteCommentNoop : () -> Unit {
    override fun invoke() {
    }
}
