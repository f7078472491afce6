/*
 * Shows a bottom selection dialog for ethnicity, preselecting the current value, and logs an
 * analytics event on every click. The selection is handed to EthnicityValueCallback.
 */
package com.ralrofen.discover.activity

import android.view.View
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.discover.widget.FilterSpinner

class EthnicityClickListener(
  private val spinner: FilterSpinner,
  private val activity: SearchFilterActivity
) : (View) -> Unit {
  override fun invoke(it: View) {
    BottomSelectedDialog(
      context = spinner.context,
      valueList = TypeConfig.instance.typeEthnicity,
      defaultData = activity.searchFilterEntity.ethnicity,
      supportBlank = true,
      multiNum = TypeConfig.instance.typeEthnicity.data.size,
      subTitle = activity.getString(R.string.bottom_selected_muti),
      title = activity.getString(R.string.label_ethnicity),
      selectCallback = EthnicityValueCallback(activity)
    ).show()
    // Logged after show() returns, so it records the dialog being opened whatever the user then
    // picks.
    AnalysisHelper.logEvent("Discover_Filters_For_Ethnicity")
  }

}
