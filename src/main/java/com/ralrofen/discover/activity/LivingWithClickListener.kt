/*
 * Opens a bottom selection dialog for the living-with filter, listing the typeDisability entries
 * with the current livingWith value preselected, and logs an analytics event on each click.
 * LivingWithValueCallback receives the choice.
 */
package com.ralrofen.discover.activity

import android.view.View
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.discover.widget.FilterSpinner

class LivingWithClickListener(
  private val spinner: FilterSpinner,
  private val activity: SearchFilterActivity
) :
    (View) -> Unit {
  override fun invoke(it: View) {
    BottomSelectedDialog(
      context = spinner.context,
      valueList = TypeConfig.instance.typeDisability,
      defaultData = activity.searchFilterEntity.livingWith,
      supportBlank = true,
      multiNum = TypeConfig.instance.typeDisability.data.size,
      subTitle = activity.getString(R.string.bottom_selected_muti),
      title = activity.getString(R.string.label_living_with),
      selectCallback = LivingWithValueCallback(activity)
    ).show()
    // Sent as soon as the dialog is shown, independent of any later selection.
    AnalysisHelper.logEvent("Discover_Filters_For_LivingWith")
  }
}
