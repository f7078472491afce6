/*
 * Opens the upgrade flow for free members who tap wink, with its own dismiss callback.
 */
package com.ralrofen.profile.fragment

import com.ralrofen.common.router.goUpgrade

/**
 * 免费会员眨眼升级点击事件
 */
object WinkUpgradeAction : () -> Unit {
    override fun invoke() {
        goUpgrade(upgradeDismissFun = WinkUpgradeDismissAction)
    }
}
