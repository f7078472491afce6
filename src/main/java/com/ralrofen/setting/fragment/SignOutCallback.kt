package com.ralrofen.setting.fragment

/**
 * Holds a strong reference to the fragment for as long as this callback lives.
 */
class SignOutCallback(
    private val fragment: SettingFragment
): () -> Unit {
    override fun invoke() = fragment.signOut()
}
