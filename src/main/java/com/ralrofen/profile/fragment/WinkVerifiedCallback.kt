/*
 * Callback passed to winkNeedVerify; it sends the wink through fragment.actionWink.
 */
package com.ralrofen.profile.fragment

internal class WinkVerifiedCallback(private val fragment: ProfileFragment) : () -> Unit {
    override fun invoke() {
        val entity = fragment.userEntity
        fragment.actionWink()
    }
}
