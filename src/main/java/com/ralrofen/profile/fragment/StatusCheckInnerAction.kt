package com.ralrofen.profile.fragment

internal class StatusCheckInnerAction(private val action: () -> Unit) : () -> Unit {
    /**
     * Forwards to the wrapped action each time it is invoked.
     */
    override fun invoke() {
        action.invoke()
    }
}
