/*
 * On a tap, opens a selection dialog over TypeConfig's marital options, seeded with the filter's
 * marital value, and routes the pick to RelationSelectHandler; no event is logged.
 */
package com.ralrofen.discover.fragment

import android.view.View
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.discover.widget.FilterSpinner
import com.ralrofen.libs.extend.string

internal class RelationClickHandler(
    private val spinner: FilterSpinner,
    private val fragment: PremiumSearchFragment
) : (View) -> Unit {
    override fun invoke(view: View) {
        // Here marital is widened to Long, and RelationSelectHandler narrows the picked value back
        // to Int.
        BottomSelectedDialog(
            spinner.context, TypeConfig.instance.typeMarital,
            fragment.searchFilterEntity.marital.toLong(),
            true, TypeConfig.instance.typeMarital.data.size,
            string(R.string.bottom_selected_muti),
            string(R.string.label_relation),
            selectCallback = RelationSelectHandler(fragment),

            )
            .show()
    }
}
