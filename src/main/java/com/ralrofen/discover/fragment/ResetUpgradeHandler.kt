/*
 * A stateless singleton callback that always calls goUpgrade with the same openFrom tag and the
 * filter banner type.
 */
package com.ralrofen.discover.fragment

import com.ralrofen.common.router.goUpgrade

internal object ResetUpgradeHandler : () -> Unit {
    override fun invoke() {
        goUpgrade(
            openFrom = "Discover_Filters_Upgrade_Button_New",
            bannerType = "PAYMENT_BANNER_INDEX_FILTER",
        )
    }
}
