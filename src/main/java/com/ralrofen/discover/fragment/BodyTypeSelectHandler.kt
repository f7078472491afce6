/*
 * For gold members, stores the chosen body type in the fragment's search filter and then calls its
 * show and reset-status updates; other members get an upgrade dialog.
 */
package com.ralrofen.discover.fragment

internal class BodyTypeSelectHandler(
    private val fragment: PremiumSearchFragment
) : (Long) -> Unit {
    override fun invoke(value: Long) {
        if (fragment.isGold) {
            fragment.searchFilterEntity.bodyType = value
            fragment.showBodyType()
            fragment.updateResetStatus()
        } else {
            fragment.showUpgradeDialog("Discover_Filters_Body_Type_New")
        }
    }
}
