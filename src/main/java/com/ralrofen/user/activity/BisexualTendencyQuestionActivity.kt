/*
 * Hosts the bisexual tendency quiz fragment under a toolbar whose back icon closes the screen, and
 * logs a page-view event when the screen is set up. It registers with the event bus in initView
 * and unregisters in onDestroy, so a BisexualTendencyQuestionEvent finishes it.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.event.BisexualTendencyQuestionEvent
import com.ralrofen.common.extend.addFragment
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.fragment.BisexualTendencyQuestionFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/user/BisexualTendency")
class BisexualTendencyQuestionActivity : BaseActivity() {

    private var fragment: BisexualTendencyQuestionFragment? = null

    override val layoutId: Int
        get() = R.layout.activity_bisexual_tendency_question

    override fun initView() {
        fragment = BisexualTendencyQuestionFragment()
        // A new fragment is created on each initView call and added into contentView.
        addFragment(R.id.contentView, fragment!!)
        initToolBar()
        AnalysisHelper.logEvent("Bi_Tendency_Test_Home_View")
        EventBusHelper.register(this)
    }

    private fun initToolBar() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(getString(R.string.label_bisexual_tendency_quiz))
    }

    /**
     * Back finishes the activity directly instead of using the default back handling.
     */
    override fun onBackPressed() {
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bisexualTendencyQuestion(event: BisexualTendencyQuestionEvent) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }
}
