/*
 * On a tap, opens a selection dialog over TypeConfig's religion options, seeded with the filter's
 * religion value, then logs an analytics event.
 */
package com.ralrofen.discover.fragment

import android.view.View
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.discover.widget.FilterSpinner
import com.ralrofen.libs.extend.string

internal class ReligionClickHandler(
    private val spinner: FilterSpinner,
    private val fragment: PremiumSearchFragment
) : (View) -> Unit {
    override fun invoke(view: View) {
        // This handler opens the dialog for every member; ReligionSelectHandler applies the gold
        // check only when an option is picked.
        BottomSelectedDialog(
            spinner.context, TypeConfig.instance.typeReligion,
            fragment.searchFilterEntity.religion,
            true, TypeConfig.instance.typeReligion.data.size,
            string(R.string.bottom_selected_muti),
            string(R.string.label_religion),
            selectCallback = ReligionSelectHandler(fragment)
        )
            .show()
        AnalysisHelper.logEvent("Discover_Filters_For_Religion")
    }
}
