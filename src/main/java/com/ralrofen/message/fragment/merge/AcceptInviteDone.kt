package com.ralrofen.message.fragment.merge

/**
 * Empty completion hook; accepting an invite leaves nothing to reset.
 */
object AcceptInviteDone : () -> Unit {
    override fun invoke() {
    }
}
