/*
 * Click handler that expands a hobby flow layout. It hides the "more" label, raises the line limit
 * to the list's size, and asks the fragment to redraw the full list.
 */
package com.ralrofen.user.fragment

import android.view.View
import android.widget.TextView
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.libs.extend.gone

internal fun hobbiesFlowMoreAction(
    tvFlowMore: TextView,
    flowView: FlowLayout,
    dataList: List<String>,
    fragment: EditProfileFragment
): (View) -> Unit = {
    tvFlowMore.gone()
    flowView.specifyLines(dataList.size)
    fragment.initFlowData(flowView, dataList, true)
}
