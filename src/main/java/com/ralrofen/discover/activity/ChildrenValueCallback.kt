package com.ralrofen.discover.activity

/**
 * Keeps the children choice of the search filter for gold members; anyone else gets the upgrade
 * dialog instead.
 */
class ChildrenValueCallback(private val activity: SearchFilterActivity) : (Long) -> Unit {
    override fun invoke(value: Long) {
        if (activity.isGold) {
            activity.searchFilterEntity.children = value
            activity.showChildren()
            activity.updateResetStatus()
        } else {
            activity.showUpgradeDialog("Filter_Children")
        }
    }
}
