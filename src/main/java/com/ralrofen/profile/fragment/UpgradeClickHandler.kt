/*
 * Click handler that opens the upgrade flow and passes a callback that does nothing as its dismiss
 * function.
 */
package com.ralrofen.profile.fragment

import android.view.View
import com.ralrofen.common.router.goUpgrade

/**
 * 点击升级
 */
object UpgradeClickHandler : (View) -> Unit {
    override fun invoke(v: View) {
        goUpgrade(upgradeDismissFun = UpgradeDismissAction)
    }
}
