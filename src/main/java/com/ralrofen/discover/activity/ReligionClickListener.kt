/*
 * Shows a bottom selection dialog for religion with the current value preselected and logs an
 * analytics event on each click. The pick goes to ReligionValueCallback.
 */
package com.ralrofen.discover.activity

import android.view.View
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.discover.widget.FilterSpinner

class ReligionClickListener(
  private val spinner: FilterSpinner,
  private val activity: SearchFilterActivity
) : (View) -> Unit {
  override fun invoke(it: View) {
    BottomSelectedDialog(
      context = spinner.context,
      valueList = TypeConfig.instance.typeReligion,
      defaultData = activity.searchFilterEntity.religion,
      supportBlank = true,
      multiNum = TypeConfig.instance.typeReligion.data.size,
      subTitle = activity.getString(R.string.bottom_selected_muti),
      title = activity.getString(R.string.label_religion),
      selectCallback = ReligionValueCallback(activity)
    ).show()
    // Logged once the dialog is shown, before the user chooses anything.
    AnalysisHelper.logEvent("Discover_Filters_For_Religion")
  }

}
