package com.ralrofen.discover.activity

/**
 * Keeps the drinking choice of the search filter for gold members; anyone else gets the upgrade
 * dialog instead.
 */
class DrinkingValueCallback(private val activity: SearchFilterActivity) : (Long) -> Unit {
    override fun invoke(value: Long) {
        if (activity.isGold) {
            activity.searchFilterEntity.drink = value
            activity.showDrinking()
            activity.updateResetStatus()
        } else {
            activity.showUpgradeDialog("Filter_Drinking")
        }
    }
}
