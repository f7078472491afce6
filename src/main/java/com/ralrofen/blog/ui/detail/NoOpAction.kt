/*
 * An action that does nothing, used for example as a dialog's cancel handler.
 */
package com.ralrofen.blog.ui.detail

object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
