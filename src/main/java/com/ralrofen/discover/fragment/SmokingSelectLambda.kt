/*
 * Applies a chosen smoking filter only for gold users; others see an upgrade dialog instead.
 */
package com.ralrofen.discover.fragment

internal class SmokingSelectLambda(private val fragment: PremiumSearchFragment) :
    (Long) -> Unit {
    override fun invoke(smoke: Long) {
        if (!fragment.isGold) {
            fragment.showUpgradeDialog("Discover_Filters_Smoking_New")
        } else {
            fragment.searchFilterEntity.smoke = smoke
            fragment.showSmoking()

            // Called after storing the value, so it sees the new filter.
            fragment.updateResetStatus()
        }
    }
}
