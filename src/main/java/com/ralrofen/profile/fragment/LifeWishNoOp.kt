package com.ralrofen.profile.fragment

/**
 * Empty callback, so nothing follows completion.
 */
internal object LifeWishNoOp : () -> Unit {
    override fun invoke() {
    }
}
