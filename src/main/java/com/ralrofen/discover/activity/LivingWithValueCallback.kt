/*
 * Sets livingWith and refreshes its display and reset state for gold users; other users see the
 * upgrade dialog instead.
 */
package com.ralrofen.discover.activity

class LivingWithValueCallback(private val activity: SearchFilterActivity) : (Long) -> Unit {
  override fun invoke(value: Long) {
    if (activity.isGold) {
      activity.searchFilterEntity.livingWith = value
      activity.showLivingWith()
      activity.updateResetStatus()
    } else {
      activity.showUpgradeDialog("Filter_Living_With")
    }
  }

}
