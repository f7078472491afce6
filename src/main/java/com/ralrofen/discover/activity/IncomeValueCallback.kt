/*
 * Applies a chosen income to the filter for gold users and refreshes the screen; other users are
 * routed to the payment upgrade page.
 */
package com.ralrofen.discover.activity

import com.ralrofen.common.router.goUpgrade

class IncomeValueCallback(private val activity: SearchFilterActivity) : (Long) -> Unit {
  override fun invoke(value: Long) {
    if (activity.isGold) {
      activity.searchFilterEntity.income = value
      activity.showIncome()
      activity.updateResetStatus()
    } else {
      goUpgrade("PAYMENT_BANNER_INDEX_FILTER", openFrom = "Discover_Filters_For_Income")
    }
  }

}
