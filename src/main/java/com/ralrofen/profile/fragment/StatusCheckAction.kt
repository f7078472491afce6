/*
 * Callback that starts a status check, passing a private-album action along.
 */
package com.ralrofen.profile.fragment

internal class StatusCheckAction(private val fragment: ProfileFragment) : () -> Unit {
    override fun invoke() {
        fragment.requestStatusCheck(PrivateAlbumAction(fragment))
    }
}
