package com.ralrofen.profile.fragment

/** Closing the plans page opened from a wink: the profile keeps its wink state. */
object WinkUpgradeDismissAction : () -> Unit {
    override fun invoke() {
    }
}
