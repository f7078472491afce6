/*
 * Wraps fragment.actionRematch() so it can be passed as a no-argument callback.
 */
package com.ralrofen.profile.fragment

internal class RematchAction(private val fragment: ProfileFragment) : () -> Unit {
    override fun invoke() {
        fragment.actionRematch()
    }
}
