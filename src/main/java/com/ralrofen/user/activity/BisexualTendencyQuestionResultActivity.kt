/*
 * Shows the result of a bisexual tendency questionnaire. On start it fetches the current user's
 * score from the API, then picks an image, label and button text by score band. The next button
 * opens the main tab with main and sub pages chosen by the same score. The back, next and profile
 * buttons log time spent, and try-again reopens the questionnaire. The score field is written only
 * by the fetch's success callback, so clicks before it arrives see the default.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.graphics.Paint
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.QuestionResultEntity
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.defaultStr
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R

@Route(path = "/user/BisexualTendencyResult")
class BisexualTendencyQuestionResultActivity : BaseActivity() {

    private val resultIv: ImageView by bind(R.id.resultIv)
    private val resultTv: TextView by bind(R.id.resultTv)
    private val returnHome: TextView by bind(R.id.returnHome)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val nextBtn: Button by bind(R.id.nextBtn)
    private val ivBack: ImageView by bind(R.id.ivBack)
    private val tvShareResult: TextView by bind(R.id.tv_share_result)
    private val btnTryAgain : TextView by bind(R.id.btnTryAgain)

    /**
     * Stays 0.0 until the result arrives or if the fetch fails, so an early tap on the next button
     * takes the low-score branch.
     */
    private var score = 0.0

    override fun getLayoutId(): Int { return R.layout.activity_bisexual_tendency_question_result }

    override fun initView() {
        dataLoading.showLoading()
        ivBack.click {
            logEvent()
            finish()
        }
        nextBtn.click {
            logEvent()
            // Closed range, so both 0.0 and 19.0 count here, while a score such as 19.5 or a
            // negative one takes the else branch.
            if (score in 0.0..19.0) {
                go("/main/mainTab")
                PageManger.getInstance().getMainPage().setValue("/tabAppCenter/appCenter")
                PageManger.getInstance().getSubPage().setValue("/blog/list")
            } else{
                go("/main/mainTab")
                PageManger.getInstance().getMainPage().setValue("/discover/tabDiscover")
                // A boolean resource decides whether the browse sub page replaces the spark sub
                // page under the discover tab.
                if (boolean(com.ralrofen.common.R.bool.hide_spark_tab)){
                    PageManger.getInstance().getSubPage().setValue("/discover/browse")
                }else{
                    PageManger.getInstance().getSubPage().setValue("/spark/spark")
                }

            }
        }
        returnHome.click {
            logEvent()
            // The user can be null here, in which case a null uid is passed to the profile route.
            goProfile(uid = UserManager.getInstance().getUser()?.userId, source = "Moments")
            finish()
        }
        btnTryAgain.click{
            AnalysisHelper.logEvent("Bi_Tendency_Test_Again")
            go("/user/BisexualTendencyQuestion")
            finish()
        }
        getTendencyResult()
        // Plain assignment replaces every existing paint flag with underline alone.
        tvShareResult.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        tvShareResult.click {
            goShare()
            AnalysisHelper.logEvent("Bi_Tendency_Results_Share")
        }
    }
    private fun goShare(){
        val share =  Intent()
        share.action = Intent.ACTION_SEND
        // The shared text is a fixed string resource and does not include the user's score or
        // result.
        share.putExtra(Intent.EXTRA_TEXT, string(com.ralrofen.common.R.string.tendency_questions_share))
        share.type = "text/plain"
        startActivity(share)
    }

    private fun logEvent(){
        // The stored value is read as a Number and converted, so both Int and Long stored values
        // work, and a missing key gives 0, which skips logging.
        val startTime = (SharedPreferenceUtil["KEY_CURRENT_TIME", 0L] as Number).toLong()
        if(startTime > 0){
            val stayTime = System.currentTimeMillis() - startTime
            // Integer division truncates to whole seconds, for example a start at 1,000,000 ms and
            // now at 1,065,500 ms gives stayTime 65,500 and logs "65".
            val eventMapName = mapOf<String, String>(Pair("stay_time", (stayTime / 1000).toString()))
            AnalysisHelper.logEvent("Bi_Tendency_Test_Stay_Time_User", eventMapName)
        }
    }

    private fun bindView(){
        // Checked in order against closed ranges, for example 45.0 gives the main label and 25.0
        // the questioning label.
        if (score in 39.0 .. 1000.0){
            resultIv.setImageResource(R.drawable.icon_bisexual_main)
            resultTv.text = string(R.string.label_bisexual_main)
            nextBtn.text = string(R.string.label_start_dating)
            AnalysisHelper.logEvent("Bi_Tendency_Test_Result1_View")
        } else if (score in 20.0 .. 38.0){
            resultIv.setImageResource(R.drawable.icon_bisexual_questioning)
            resultTv.text = string(R.string.label_bisexual_question)
            nextBtn.text = string(R.string.label_start_dating)
            AnalysisHelper.logEvent("Bi_Tendency_Test_Result2_View")
        } else {
            resultIv.setImageResource(R.drawable.icon_bisexual_straight)
            resultTv.text = string(R.string.label_bisexual_straight)
            nextBtn.text = string(R.string.label_share_feelings)
            AnalysisHelper.logEvent("Bi_Tendency_Test_Result3_View")
        }
    }

    /**
     * The loading view is cleared and the score applied only on success. On failure the error
     * view and the message show, and no result is drawn.
     */
    private fun getTendencyResult() {
        val user = UserManager.getInstance().getUser()
        // A null user still makes the request, with the id passed through defaultStr.
        ApiService.getApi()
            .getBisexualTendencyResult(defaultStr(user?.userId))
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = { it: QuestionResultEntity ->
                dataLoading.showContentView()
                score = it.score
                bindView()
            }, onFailure = {
                dataLoading.showErrorView()
                ToastUtils.textToast(it.message)
            }))
    }
}
