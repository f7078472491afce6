/*
 * Stores a gold member's chosen income and passes showIncome the same option list the dialog used;
 * other members go straight to goUpgrade with the filter banner type rather than an upgrade
 * dialog.
 */
package com.ralrofen.discover.fragment

import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.router.goUpgrade

internal class IncomeSelectHandler(
    private val fragment: PremiumSearchFragment,
    private val incomeEntityList: TypeEntityList
) : (Long) -> Unit {
    override fun invoke(value: Long) {
        if (fragment.isGold) {
            fragment.searchFilterEntity.income = value
            fragment.showIncome(incomeEntityList)
            fragment.updateResetStatus()
        } else {
            goUpgrade(
                openFrom = "Discover_Filters_Annual_Income_New",
                bannerType = "PAYMENT_BANNER_INDEX_FILTER"
            )
        }
    }
}
