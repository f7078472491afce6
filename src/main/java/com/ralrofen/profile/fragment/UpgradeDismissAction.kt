/*
 * Dismiss callback for the upgrade flow; invoking it has no effect.
 */
package com.ralrofen.profile.fragment

/**
 * 点击取消
 */
object UpgradeDismissAction : () -> Unit {
    override fun invoke() {

    }
}
