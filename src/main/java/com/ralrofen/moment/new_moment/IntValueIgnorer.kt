package com.ralrofen.moment.new_moment

/**
 * No-op consumer for a single integer value.
 */
internal object IntValueIgnorer : (Int) -> Unit {
    /**
     * Discards the value, for places where an (Int) -> Unit callback is required.
     */
    override fun invoke(value: Int) = Unit
}
