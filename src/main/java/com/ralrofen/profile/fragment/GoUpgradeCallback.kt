package com.ralrofen.profile.fragment

/** Runs when the plans page opens from a profile; nothing on the profile changes then. */
object GoUpgradeCallback : () -> Unit {
    override fun invoke() {
    }
}
