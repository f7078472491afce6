/*
 * Opens a multi-select bottom dialog of smoking options for the search filter, preselected with
 * the activity's current smoke value. The choice is handed to SmokingSelectedListener built with
 * the activity, and each click also logs an analytics event.
 */
package com.ralrofen.discover.activity

import android.view.View
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.discover.widget.FilterSpinner

internal class SmokingClickListener(
    val spinner: FilterSpinner,
    val activity: SearchFilterActivity,
) : (View) -> Unit {
    override fun invoke(it: View) {
        BottomSelectedDialog(
            spinner.context,
            TypeConfig.getInstance().typeSmoke,
            activity.searchFilterEntity.smoke,
            true,
            TypeConfig.getInstance().typeSmoke.data.size,
            activity.getString(com.ralrofen.common.R.string.bottom_selected_muti),
            activity.getString(com.ralrofen.common.R.string.label_smoking),
            selectCallback = SmokingSelectedListener(activity)
        ).show()
        AnalysisHelper.logEvent("Discover_Filters_For_Smoking")
    }
}
