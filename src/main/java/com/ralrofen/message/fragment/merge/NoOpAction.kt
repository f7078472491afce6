/*
 * A shared callback with no parameters that does nothing when invoked.
 */
package com.ralrofen.message.fragment.merge

object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
