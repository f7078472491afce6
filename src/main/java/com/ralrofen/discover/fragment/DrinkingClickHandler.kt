/*
 * On a tap, shows a bottom selection dialog over TypeConfig's drink options, seeded with the
 * filter's current drink value, and routes the pick to DrinkingSelectHandler.
 */
package com.ralrofen.discover.fragment

import android.view.View
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.discover.widget.FilterSpinner
import com.ralrofen.libs.extend.string

internal class DrinkingClickHandler(
    private val spinner: FilterSpinner,
    private val fragment: PremiumSearchFragment
) : (View) -> Unit {
    override fun invoke(view: View) {
        BottomSelectedDialog(
            spinner.context, TypeConfig.instance.typeDrink,
            fragment.searchFilterEntity.drink,
            true, TypeConfig.instance.typeDrink.data.size,
            string(R.string.bottom_selected_muti),
            string(R.string.label_drinking),
            selectCallback = DrinkingSelectHandler(fragment)
        ).show()
        // Runs on every tap, whether or not an option is later picked, because the selection
        // arrives separately through the callback.
        AnalysisHelper.logEvent("Discover_Filters_For_Drinking")
    }
}
