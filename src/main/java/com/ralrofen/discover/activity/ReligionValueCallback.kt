package com.ralrofen.discover.activity

/**
 * Keeps the religion choice of the search filter for gold members; anyone else gets the upgrade
 * dialog instead.
 */
class ReligionValueCallback(private val activity: SearchFilterActivity) : (Long) -> Unit {
    override fun invoke(value: Long) {
        if (activity.isGold) {
            activity.searchFilterEntity.religion = value
            activity.showReligion()
            activity.updateResetStatus()
        } else {
            activity.showUpgradeDialog("Filter_Religion")
        }
    }
}
