package com.ralrofen.message.fragment.merge

/**
 * Empty completion hook; this request leaves nothing to release or reset.
 */
object AcceptRequestDone : () -> Unit {
    override fun invoke() {
    }
}
