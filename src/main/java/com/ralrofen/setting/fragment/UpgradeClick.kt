package com.ralrofen.setting.fragment

import android.view.View
import com.ralrofen.common.router.goUpgrade

/**
 * The eventId tags where this upgrade request came from.
 */
object UpgradeClick: (View) -> Unit {
    override fun invoke(v: View) {
        goUpgrade(openFrom = "Settings_Upgrade")
    }
}
