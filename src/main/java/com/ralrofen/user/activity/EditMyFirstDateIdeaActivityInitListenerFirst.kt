package com.ralrofen.user.activity

/**
 * No-op callback; invoking it has no effect.
 */
object EditMyFirstDateIdeaActivityInitListenerFirst : () -> Unit {
    override fun invoke() { }
}
