package com.ralrofen.profile.fragment

/** Runs once my photo verification lets me through on [fragment]'s profile; the profile stays as shown. */
internal class UserPhotoVerifyCallback(private val fragment: ProfileFragment) : () -> Unit {
    override fun invoke() {
    }
}
