/*
 * Callback that starts verification from the fragment's context, with a callback bound to that
 * same fragment.
 */
package com.ralrofen.profile.fragment

import com.ralrofen.common.action.needVerify

internal class UserPhotoVerifyAction(private val fragment: ProfileFragment)  : () -> Unit {
    override fun invoke() {
        needVerify(fragment.context, UserPhotoVerifyCallback(fragment))
    }

}
