package com.ralrofen.moment.new_moment

import android.view.View
import android.widget.TextView
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.libs.extend.gone

/**
 * Click handler installed on the "more" affordance of a flow layout.
 *
 * Hides the "more" view, lets the flow layout show as many lines as there
 * are entries, reloads the flow contents through the activity and finally
 * asks the activity to reset its tag state.
 */
internal class FlowMoreClickListener(
    private val tvFlowMore: TextView,
    private val flowView: FlowLayout,
    private val dataList: List<TypeEntity>,
    private val activity: AddMomentActivity2,
    private val onItemClickListener: View.OnClickListener
) : (View) -> Unit {
    override fun invoke(it: View) {
        // The "more" view is hidden because every entry will now be shown.
        tvFlowMore.gone()
        // One line per entry is an upper bound, so all entries fit even at one per line.
        flowView.specifyLines(dataList.size)
        // The reload runs before resetAllTag so the reset sees the rebuilt flow contents.
        activity.initFlowData(flowView, dataList, true, onItemClickListener)
        activity.resetAllTag()
    }
}
