/*
 * Hosts the quiz question list fragment and guards leaving it. Both the toolbar back icon and the
 * system back key go through showBackPressed, which asks for confirmation while the fragment
 * reports a selection. Every exit path logs how long the user stayed, measured from a start time
 * read from shared preferences.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.addFragment
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.user.fragment.BisexualTendencyQuestionListFragment

@Route(path = "/user/BisexualTendencyQuestion")
class BisexualTendencyQuestionListActivity : BaseActivity() {

    private var fragment: BisexualTendencyQuestionListFragment? = null

    override val layoutId: Int
        get() = R.layout.activity_bisexual_tendency_question_list

    override fun initView() {
        // Reuses a fragment already attached to contentView, such as one restored by the fragment
        // manager, and creates a new one only when none is found.
        fragment = supportFragmentManager.findFragmentById(R.id.contentView) as? BisexualTendencyQuestionListFragment
            ?: BisexualTendencyQuestionListFragment()
        addFragment(R.id.contentView, fragment!!)
        initToolBar()
    }

    private fun initToolBar() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            showBackPressed()
        }
        toolbar.center(getString(R.string.label_bisexual_tendency_quiz))
    }

    override fun onBackPressed() {
        showBackPressed()
    }

    private fun showBackPressed(){
        // The null-safe check treats a missing fragment like selectStatus false, so the screen
        // closes without asking.
        if (fragment?.selectStatus == true) {
            // Stay only dismisses the dialog, while leave logs the stay time and then finishes.
            CustomAlertDialog(
                this,
                content = string(R.string.bisexual_tendency_question_back_title),
                desc = string(R.string.bisexual_tendency_question_back_content),
                positiveButton = string(R.string.label_stay),
                negativeButton = string(R.string.label_leave),
                onPositiveClick = {
                },
                onNegativeClick = {
                    logEvent()
                    finish()
                }
            ).show()
        } else {
            logEvent()
            finish()
        }
    }

    private fun logEvent(){
        // The start time is in milliseconds, and a missing key yields 0L. For example, a start of
        // 100000 and a current time of 165500 give 65500 / 1000 = 65 seconds, since integer
        // division drops the remainder.
        val beginTime = (SharedPreferenceUtil.get("KEY_CURRENT_TIME", 0L) as Number).toLong()
        AnalysisHelper.logEvent(
            "Bi_Tendency_Test_Stay_Time_User",
            mapOf("stay_time" to "${(System.currentTimeMillis() - beginTime) / 1000}")
        )
    }
}
