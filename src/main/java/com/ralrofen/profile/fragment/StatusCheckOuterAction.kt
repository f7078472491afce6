package com.ralrofen.profile.fragment

/**
 * Wraps a lambda so it can be passed as a named callback.
 */
internal class StatusCheckOuterAction(private val action: () -> Unit) : () -> Unit {
    override fun invoke() {
        action.invoke()
    }
}
