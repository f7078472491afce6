/*
 * Failure callback for the block request; it ignores the throwable.
 */
package com.ralrofen.message.fragment

internal object DoBlockErrorHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
    }
}
