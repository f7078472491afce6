package com.ralrofen.discover.fragment

import com.ralrofen.common.router.goUpgrade

/**
 * This is a stateless singleton that shares the filter upgrade source with the income and relation
 * upgrades.
 */
internal object ResetUpgradeHandler : () -> Unit {
    override fun invoke() {
        goUpgrade(
            from = "Discover_Filters_Upgrade_Button_New",
            upgradeFrom = "PAYMENT_BANNER_INDEX_FILTER",
        )
    }
}
