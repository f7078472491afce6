/*
 * No-op cancel action for the unsend confirmation dialog.
 */
package com.ralrofen.message.fragment

internal object CreateAdapterUnsendCancelAction : () -> Unit {
    override fun invoke() {
    }
}
