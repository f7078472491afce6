/*
 * Writes a picked children value into the search filter only for gold members, then updates the
 * children display and reset state; other members see an upgrade dialog.
 */
package com.ralrofen.discover.fragment

internal class ChildrenSelectHandler(
    private val fragment: PremiumSearchFragment
) : (Long) -> Unit {
    override fun invoke(value: Long) {
        if (fragment.isGold) {
            fragment.searchFilterEntity.children = value
            fragment.showChildren()
            fragment.updateResetStatus()
        } else {
            fragment.showUpgradeDialog("Discover_Filters_Children_New")
        }
    }
}
