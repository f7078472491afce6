package com.ralrofen.message.fragment.merge

/**
 * Completion callback that does nothing once the greeting card send finishes.
 */
internal object SendGreetingCardDone : () -> Unit {
    override fun invoke() = Unit
}
