package com.ralrofen.setting.fragment

/**
 * Does nothing when invoked; fits any slot that needs a () -> Unit.
 */
object NoOpCallback: () -> Unit {
    override fun invoke() {}
}
