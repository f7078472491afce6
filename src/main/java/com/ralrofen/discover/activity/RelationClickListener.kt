/*
 * Opens the marital-status selection dialog with the current value preselected and sends the pick
 * to RelationValueCallback; no analytics event is logged here.
 */
package com.ralrofen.discover.activity

import android.view.View
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.discover.widget.FilterSpinner

class RelationClickListener(
  private val spinner: FilterSpinner,
  private val activity: SearchFilterActivity
) : (View) -> Unit {
  override fun invoke(it: View) {
    BottomSelectedDialog(
      context = spinner.context,
      valueList = TypeConfig.instance.typeMarital,
      defaultData = activity.searchFilterEntity.marital.toLong(),
      supportBlank = true,
      multiNum = TypeConfig.instance.typeMarital.data.size,
      subTitle = activity.getString(R.string.bottom_selected_muti),
      title = activity.getString(R.string.label_relation),
      selectCallback = RelationValueCallback(activity)
    ).show()
  }

}
