/*
 * On a click, opens a bottom sheet of smoking options preselected from the fragment's current
 * filter, and logs an analytics event. The selection goes to SmokingSelectLambda, which applies it
 * or asks for an upgrade.
 */
package com.ralrofen.discover.fragment

import android.view.View
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.discover.widget.FilterSpinner
import com.ralrofen.libs.extend.string

internal class SmokingClickLambda(
    private val spinner: FilterSpinner,
    private val fragment: PremiumSearchFragment
) : (View) -> Unit {
    override fun invoke(it: View) {
        // The size of the smoking option list is passed alongside the list itself.
        BottomSelectedDialog(
            spinner.context,
            TypeConfig.instance.typeSmoke,
            fragment.searchFilterEntity.smoke,
            true,
            TypeConfig.instance.typeSmoke.data.size,
            string(com.ralrofen.common.R.string.bottom_selected_muti),
            string(com.ralrofen.common.R.string.label_smoking),
            selectCallback = SmokingSelectLambda(fragment)
        ).show()
        // Logged on every click, whether or not a choice is made later.
        AnalysisHelper.logEvent("Discover_Filters_For_Smoking")
    }
}
