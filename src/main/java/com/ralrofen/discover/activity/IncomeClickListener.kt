/*
 * Builds the income options and then shows the selection dialog, whose pick goes to
 * IncomeValueCallback. Unlike the sibling listeners it logs no event and passes no subtitle.
 */
package com.ralrofen.discover.activity

import android.view.View
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.discover.widget.FilterSpinner
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.int

class IncomeClickListener(
  private val spinner: FilterSpinner,
  private val activity: SearchFilterActivity
) : (View) -> Unit {
  override fun invoke(it: View) {
    val typeEntity = TypeConfig.instance.typeIncome
    // Drop income levels below the certified minimum when the flavor asks for it
    if (spinner.boolean(R.bool.income_not_show_least_300000)) {
      // Keeps entries whose key is at least the minimum-income resource; with a minimum of 5, keys
      // 3 and 4 are dropped and 5 stays. The result is written onto the entity from typeIncome
      // itself.
      typeEntity.data = typeEntity.data.filter {
        it.key >= spinner.int(R.integer.minimum_income_certified)
      } as MutableList<TypeEntity>
    }
    // Runs after the filter, so changeData only sees the entries that remain.
    typeEntity.data = activity.changeData(typeEntity.data)

    BottomSelectedDialog(
      context = spinner.context,
      valueList = typeEntity,
      defaultData = activity.searchFilterEntity.income,
      supportBlank = true,
      multiNum = typeEntity.data.size,
      title = activity.getString(R.string.label_income),
      selectCallback = IncomeValueCallback(activity)
    ).show()
  }

}
