/*
 * For gold users, narrows the picked Long to Int for marital and refreshes the display and reset
 * state; other users go to the upgrade page.
 */
package com.ralrofen.discover.activity

import com.ralrofen.common.router.goUpgrade

class RelationValueCallback(private val activity: SearchFilterActivity) : (Long) -> Unit {
  override fun invoke(value: Long) {
    if (activity.isGold) {
      activity.searchFilterEntity.marital = value.toInt()
      activity.showRelation()
      activity.updateResetStatus()
    } else {
      goUpgrade("PAYMENT_BANNER_INDEX_FILTER", openFrom = "Discover_Filters_For_Religion")
    }
  }

}
