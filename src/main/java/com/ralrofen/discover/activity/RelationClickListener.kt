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
      typeEntity = TypeConfig.instance.typeMarital,
      activeCode = activity.searchFilterEntity.marital.toLong(),
      isDealMuti = true,
      maxSelectedCount = TypeConfig.instance.typeMarital.data.size,
      msgTips = activity.getString(R.string.bottom_selected_muti),
      title = activity.getString(R.string.label_relation),
      singleSubmitCallback = RelationValueCallback(activity)
    ).show()
  }

}
