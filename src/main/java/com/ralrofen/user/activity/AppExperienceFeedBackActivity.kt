/*
 * Shows the feedback bonus prompt: a toolbar with a back button and title, and a button that logs
 * an analytics event and then opens the bonus feedback route.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.widget.Button
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R

@Route(path = "/user/FeedBackBonusTips")
class AppExperienceFeedBackActivity : BaseActivity() {
    override val layoutId: Int = R.layout.activity_app_experience_feedback

    private val btnSendFeedbackNow by bind<Button>(R.id.sendFeedBackNow)

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(getString(R.string.label_app_experience_feedback_bonus), textSize = 15f)
        btnSendFeedbackNow.click {
            // The event is logged before navigation, under its name exactly as written.
            AnalysisHelper.logEvent("Prfile_Download_Feedback_Click")
            "/user/AppExperienceFeedBackBonus".go()
        }
    }
}
