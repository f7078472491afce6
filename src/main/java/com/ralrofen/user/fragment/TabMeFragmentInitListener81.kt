package com.ralrofen.user.fragment

internal object TabMeFragmentInitListener81 : () -> Unit {
    /**
     * No-op callback: invoking it changes no state and opens nothing.
     */
    override fun invoke() {
    }
}
