/*
 * On a tap, opens a bottom selection dialog over the children options from TypeConfig, seeded with
 * the filter's current children value, then logs an analytics event.
 */
package com.ralrofen.discover.fragment

import android.view.View
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.discover.widget.FilterSpinner
import com.ralrofen.libs.extend.string

internal class ChildrenClickHandler(
    private val spinner: FilterSpinner,
    private val fragment: PremiumSearchFragment
) : (View) -> Unit {
    override fun invoke(view: View) {
        // This handler does not check isGold; the gold check happens only in ChildrenSelectHandler
        // once an option is picked.
        BottomSelectedDialog(
            spinner.context, TypeConfig.instance.typeHaveChildren,
            fragment.searchFilterEntity.children,
            true, TypeConfig.instance.typeHaveChildren.data.size,
            string(R.string.bottom_selected_muti),
            string(R.string.label_children),
            selectCallback = ChildrenSelectHandler(fragment)
        ).show()
        AnalysisHelper.logEvent("Discover_Filters_For_Children")
    }
}
