package com.ralrofen.message.fragment.merge

/**
 * Completion callback that does nothing once the wink send finishes.
 */
internal object SendWinkDone : () -> Unit {
    override fun invoke() = Unit
}
