/*
 * On a tap, opens a bottom selection dialog over TypeConfig's ethnicity options, seeded with the
 * filter's ethnicity value, and logs an analytics event.
 */
package com.ralrofen.discover.fragment

import android.view.View
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.discover.widget.FilterSpinner
import com.ralrofen.libs.extend.string

internal class EthnicityClickHandler(
    private val spinner: FilterSpinner,
    private val fragment: PremiumSearchFragment
) : (View) -> Unit {
    override fun invoke(view: View) {
        // Any member can open this dialog; only EthnicitySelectHandler checks isGold before the
        // pick is stored in the filter.
        BottomSelectedDialog(
            spinner.context, TypeConfig.instance.typeEthnicity,
            fragment.searchFilterEntity.ethnicity,
            true, TypeConfig.instance.typeEthnicity.data.size,
            string(R.string.bottom_selected_muti),
            string(R.string.label_ethnicity),
            selectCallback = EthnicitySelectHandler(fragment)
        ).show()
        AnalysisHelper.logEvent("Discover_Filters_For_Ethnicity")
    }
}
