/*
 * For gold members, the picked living-with value is saved in the search filter and then the
 * display and reset status are updated; others see an upgrade dialog.
 */
package com.ralrofen.discover.fragment

internal class LivingWithSelectHandler(
    private val fragment: PremiumSearchFragment
) : (Long) -> Unit {
    override fun invoke(value: Long) {
        if (fragment.isGold) {
            fragment.searchFilterEntity.livingWith = value
            fragment.showLivingWith()
            fragment.updateResetStatus()
        } else {
            fragment.showUpgradeDialog("Discover_Filters_Living_With_New")
        }
    }
}
