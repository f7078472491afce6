package com.ralrofen.discover.activity

/**
 * Keeps the ethnicity choice of the search filter for gold members; anyone else gets the upgrade
 * dialog instead.
 */
class EthnicityValueCallback(private val activity: SearchFilterActivity) : (Long) -> Unit {
    override fun invoke(value: Long) {
        if (activity.isGold) {
            activity.searchFilterEntity.ethnicity = value
            activity.showEthnicity()
            activity.updateResetStatus()
        } else {
            activity.showUpgradeDialog("Filter_Ethnicity")
        }
    }
}
