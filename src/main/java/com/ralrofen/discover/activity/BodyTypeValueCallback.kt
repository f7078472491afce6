/*
 * Stores a chosen body type on the filter for gold users and refreshes the screen; other users get
 * the upgrade dialog instead.
 */
package com.ralrofen.discover.activity

class BodyTypeValueCallback(private val activity: SearchFilterActivity) : (Long) -> Unit {
  override fun invoke(value: Long) {
    if (activity.isGold) {
      activity.searchFilterEntity.bodyType = value
      activity.showBodyType()
      activity.updateResetStatus()
    } else {
      activity.showUpgradeDialog("Filter_Body")
    }
  }

}
