/*
 * Gold members have the picked religion saved to the search filter ahead of the religion display
 * and reset updates; other members get an upgrade dialog.
 */
package com.ralrofen.discover.fragment

internal class ReligionSelectHandler(
    private val fragment: PremiumSearchFragment
) : (Long) -> Unit {
    override fun invoke(value: Long) {
        if (fragment.isGold) {
            fragment.searchFilterEntity.religion = value
            fragment.showReligion()
            fragment.updateResetStatus()
        } else {
            fragment.showUpgradeDialog("Discover_Filters_Religion_New")
        }
    }
}
