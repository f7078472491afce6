package com.ralrofen.profile.fragment

/** Hides the profile's user from my search, or shows them again when already hidden. */
internal class HideFromSearchToggle(private val fragment: ProfileFragment) : () -> Unit {
    override fun invoke() {
        fragment.hideFromSearch()
    }
}
