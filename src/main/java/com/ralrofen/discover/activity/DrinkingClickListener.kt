/*
 * Opens a bottom selection dialog for the drinking filter, preselecting the current drink value,
 * and hands the pick to DrinkingValueCallback.
 */
package com.ralrofen.discover.activity

import android.view.View
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.discover.widget.FilterSpinner

class DrinkingClickListener(
  private val spinner: FilterSpinner,
  private val activity: SearchFilterActivity
) : (View) -> Unit {
  override fun invoke(it: View) {
    BottomSelectedDialog(
      context = spinner.context,
      valueList = TypeConfig.instance.typeDrink,
      defaultData = activity.searchFilterEntity.drink,
      supportBlank = true,
      multiNum = TypeConfig.instance.typeDrink.data.size,
      subTitle = activity.getString(R.string.bottom_selected_muti),
      title = activity.getString(R.string.label_drinking),
      selectCallback = DrinkingValueCallback(activity)
    ).show()
    // Logged as soon as the dialog is shown, before any selection is made, so it counts openings
    // rather than choices.
    AnalysisHelper.logEvent("Discover_Filters_For_Drinking")
  }

}
