/*
 * A bottom single-choice dialog whose first row stands for every city. The rows after it map one
 * to one onto the cities list, and the picked city or null goes to the registered callback.
 */
package com.ralrofen.module_center.wedding

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.ralrofen.common.data.entity.WeddingCityLocationEntity
import com.ralrofen.common.dialog.BottomSingleChooseDialog
import com.ralrofen.module_center.R
import com.ralrofen.libs.extend.string

/** Picks the city of the wedding list; the first choice ("All cities") hands back null. */
class WeddingCityChoiceDialog : DialogFragment() {

    private var cities: List<WeddingCityLocationEntity> = emptyList()
    private var callBack: (WeddingCityLocationEntity?) -> Unit = {}

    fun setCityCallBack(callBack: (WeddingCityLocationEntity?) -> Unit) {
        this.callBack = callBack
    }

    /**
     * Rows are the label followed by the city names, so the row index is one ahead of the cities
     * list. Index 0 gives getOrNull(-1), which is null, and index 2 gives cities[1].
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        BottomSingleChooseDialog(requireContext(), listOf(string(R.string.label_all_wedding_cities)) + cities.map { it.cityName }, -1,
            string(R.string.label_choose_wedding_city)) { index -> callBack(cities.getOrNull(index - 1)) }

    companion object {
        /**
         * A null list becomes empty, leaving only the first row.
         */
        fun obtainDialog(cities: List<WeddingCityLocationEntity>?) = WeddingCityChoiceDialog().apply { this.cities = cities.orEmpty() }
    }
}
