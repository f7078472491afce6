/*
 * Gold members get the chosen drinking value written to the search filter, followed by the
 * drinking display and reset-status updates; other members get an upgrade dialog.
 */
package com.ralrofen.discover.fragment

internal class DrinkingSelectHandler(
    private val fragment: PremiumSearchFragment
) : (Long) -> Unit {
    override fun invoke(value: Long) {
        if (fragment.isGold) {
            fragment.searchFilterEntity.drink = value
            fragment.showDrinking()
            fragment.updateResetStatus()
        } else {
            fragment.showUpgradeDialog("Discover_Filters_Drinking_New")
        }
    }
}
