/*
 * No-op cancel action for the recall confirmation dialog.
 */
package com.ralrofen.message.fragment

internal object CreateAdapterRecallCancelAction : () -> Unit {
    override fun invoke() {
    }
}
