/*
 * Wraps BottomSelectedDialog so profile option pickers log the same analytics event, with Result
 * "skip" on cancel and "filled" on a selection. Only a selection reaches onItemClick.
 */
package com.ralrofen.user.fragment.editor

import android.content.Context
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.dialog.BottomSelectedDialog

class DataChooseDialog(val context: Context) {

    /** The gender editor's names: one choice or several, with or without a "none" option. */
    fun show(defaultData: Int, title: String, valueList: TypeEntityList, isMultiSelect: Boolean, showNone: Boolean, onItemClick: (Long) -> Unit) =
        show(defaultData.toLong(), title, valueList, multiNum = if (isMultiSelect) 2 else 1, supportBlank = showNone, onItemClick = onItemClick)

    /**
     * The Int overload maps onto this one. For example, show(3, t, list, isMultiSelect = true,
     * showNone = false, cb) becomes defaultData 3L, multiNum 2 and supportBlank false, with an
     * empty subTitle and chooseAtLeastOne false.
     */
    fun show(
        defaultData: Long, title: String, valueList: TypeEntityList,
        multiNum: Int = 1, supportBlank: Boolean = true, subTitle: String = "",
        chooseAtLeastOne: Boolean = false,
        onItemClick: (Long) -> Unit = {}
    ) {
        // multiNum is passed through unchanged, and the Int overload only ever sends 1 or 2.
        BottomSelectedDialog(
            context = context,
            valueList = valueList,
            defaultData = defaultData,
            supportBlank = supportBlank,
            multiNum = multiNum,
            subTitle = subTitle,
            title = title,
            cancelCallback = {
                AnalysisHelper.logEvent(
                    "Edit_Profile_Option_View",
                    hashMapOf<String, String>().apply {
                        put(
                            "Result",
                            "skip"
                        )
                    })
            },
            selectCallback = {
                AnalysisHelper.logEvent(
                    "Edit_Profile_Option_View",
                    hashMapOf<String, String>().apply {
                        // The event is logged before onItemClick runs, so it is recorded even if
                        // the callback throws.
                        put(
                            "Result",
                            "filled"
                        )
                    })
                onItemClick(it)
            },
            chooseAtLeastOne = chooseAtLeastOne
        ).show()
    }
}
