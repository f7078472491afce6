/*
 * Opens a bottom selection dialog for the children filter, with the current value preselected, and
 * logs an analytics event on each click. The picked value goes to ChildrenValueCallback, which
 * decides what is stored.
 */
package com.ralrofen.discover.activity

import android.view.View
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.discover.widget.FilterSpinner

class ChildrenClickListener(
  private val spinner: FilterSpinner,
  private val activity: SearchFilterActivity
) : (View) -> Unit {
  override fun invoke(it: View) {
    BottomSelectedDialog(
      context = spinner.context,
      valueList = TypeConfig.instance.typeHaveChildren,
      defaultData = activity.searchFilterEntity.children,
      supportBlank = true,
      multiNum = TypeConfig.instance.typeHaveChildren.data.size,
      subTitle = activity.getString(R.string.bottom_selected_muti),
      title = activity.getString(R.string.label_children),
      selectCallback = ChildrenValueCallback(activity)
    ).show()
    AnalysisHelper.logEvent("Discover_Filters_For_Children")
  }

}
