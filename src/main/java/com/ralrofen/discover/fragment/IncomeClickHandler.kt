/*
 * On a tap, narrows and transforms the shared income option list, then opens a selection dialog
 * seeded with the filter's income; unlike the other click handlers, no analytics event is logged.
 */
package com.ralrofen.discover.fragment

import android.view.View
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.discover.widget.FilterSpinner
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string

internal class IncomeClickHandler(
    private val spinner: FilterSpinner,
    private val incomeEntityList: TypeEntityList,
    private val fragment: PremiumSearchFragment
) : (View) -> Unit {
    override fun invoke(view: View) {
        // Drop income options below the certified minimum when the flavor hides them
        if (spinner.boolean(R.bool.income_not_show_least_300000)) {
            val min = spinner.int(R.integer.minimum_income_certified)
            // Reassigning data also changes the list later passed to IncomeSelectHandler; keys
            // equal to min are kept, so a min of 50 over keys 10, 50 and 80 keeps 50 and 80.
            incomeEntityList.data = incomeEntityList.data.filter { it.key >= min }
        }
        // changeData runs on every tap and always after the minimum filter.
        incomeEntityList.data = fragment.changeData(incomeEntityList.data)
        BottomSelectedDialog(
            spinner.context, incomeEntityList,
            fragment.searchFilterEntity.income,
            true, incomeEntityList.data.size,
            title = string(R.string.label_income),
            selectCallback = IncomeSelectHandler(fragment, incomeEntityList)
        ).show()
    }
}
