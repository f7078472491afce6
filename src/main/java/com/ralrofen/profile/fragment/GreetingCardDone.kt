package com.ralrofen.profile.fragment

/**
 * Completion hook for greeting cards; success handling is in GreetingCardSent.
 */
internal object GreetingCardDone : () -> Unit {
    override fun invoke() {
    }
}
