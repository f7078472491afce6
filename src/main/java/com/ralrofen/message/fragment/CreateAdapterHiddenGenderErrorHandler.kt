/*
 * Failure callback for the privacy request; it ignores the throwable.
 */
package com.ralrofen.message.fragment

internal object CreateAdapterHiddenGenderErrorHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
    }
}
