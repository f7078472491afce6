/*
 * Click handler for the feedback-bonus exit popup: it logs an analytics event, then exits the app,
 * and it ignores the clicked View.
 */
package com.ralrofen.main.activity

import android.view.View
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.extend.appExit
import com.ralrofen.libs.BaseApplication

internal object FeedbackBonusExitAction :(View)->Unit{
        override fun invoke(it:View) {
            // The event is logged before appExit, so it is recorded before the app closes.
            AnalysisHelper.logEvent("Spark_FeedbackBonus_ExitPop_Click")
            BaseApplication.gContext.appExit()
        }
}
