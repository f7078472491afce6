/*
 * Shared, stateless callback that opens the upgrade route tagged with the interest campaign.
 */
package com.ralrofen.profile.fragment

import com.ralrofen.common.router.goUpgrade

internal object UpgradeInterestAction  : () -> Unit {
    override fun invoke() {
        goUpgrade(campaign = "Userprofile_Interest")
    }
}
