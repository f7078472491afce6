/*
 * Shows the intro screen of a quiz flow: tip texts depend on the activity-shared type, and the
 * start button requests the question list by writing its route into shared state.
 */
package com.ralrofen.module_center.millionairetest

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.View
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.module_center.R

@Route(path = "/tabAppCenter/main_millionaire_test")
class MillionaireTestMainFragment : BaseFragment() {

    override val layoutResId: Int
        get() = R.layout.fragment_millionaire_test_main

    /**
     * Scoped to the activity, so the fragments hosted there share this instance and its page
     * state.
     */
    private val millionaireTestViewModel: MillionaireTestViewModel by activityViewModels()

    private val tvTopTip: TextView by bind(this, R.id.tv_top_tip)
    private val tvBottomTip: TextView by bind(this, R.id.tv_bottom_tip)
    private val startBtn: TextView by bind(this, R.id.startBtn)

    override fun initView(root: View) {
        // Type 1 picks millionaire texts; any other value, including null, gets billionaire texts.
        // The type is read only once, at view setup.
        if (millionaireTestViewModel.type.value == 1) {
            tvTopTip.text = string(R.string.millionaire_test_top_tip)
            tvBottomTip.text = string(R.string.millionaire_test_bottom_tip)
        } else {
            tvTopTip.text = string(R.string.billionaire_test_top_tip)
            tvBottomTip.text = string(R.string.billionaire_test_bottom_tip)
        }
        startBtn.click {
            // The fragment does not navigate itself; it only sets currentPage.
            millionaireTestViewModel.currentPage.value =
                "/tabAppCenter/millionaire_test_queslist"
        }
    }
}
