/*
 * Stores a gold member's ethnicity choice in the search filter before calling the ethnicity
 * display and reset updates; every other member gets an upgrade dialog instead.
 */
package com.ralrofen.discover.fragment

internal class EthnicitySelectHandler(
    private val fragment: PremiumSearchFragment
) : (Long) -> Unit {
    override fun invoke(value: Long) {
        if (fragment.isGold) {
            fragment.searchFilterEntity.ethnicity = value
            fragment.showEthnicity()
            fragment.updateResetStatus()
        } else {
            fragment.showUpgradeDialog("Discover_Filters_Ethnicity_New")
        }
    }
}
