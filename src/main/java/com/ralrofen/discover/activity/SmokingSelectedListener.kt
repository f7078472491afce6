package com.ralrofen.discover.activity

/**
 * Keeps the smoking choice of the search filter for gold members; anyone else gets the upgrade
 * dialog instead.
 */
internal class SmokingSelectedListener(private val activity: SearchFilterActivity) : (Long) -> Unit {
    override fun invoke(value: Long) {
        if (activity.isGold) {
            activity.searchFilterEntity.smoke = value
            activity.showSmoking()
            activity.updateResetStatus()
        } else {
            activity.showUpgradeDialog("Filter_Smoking")
        }
    }
}
