/*
 * Ignores the clicked view and opens the upgrade page, so one shared object can serve any button.
 */
package com.ralrofen.user.fragment

import android.view.View
import com.ralrofen.common.router.goUpgrade

internal object UpgradePremiumAction : (View) -> Unit {
    override fun invoke(view: View) {
        // Opens upgrade with referPage Me_Upgrade_Premium.
        goUpgrade(openFrom = "Me_Upgrade_Premium")
    }
}
