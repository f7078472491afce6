/*
 * Shows how many questions are still open and how many the user has answered, with two entries
 * that open the category list and the answered list. initView registers this screen on the event
 * bus and then starts two independent requests. Their results set the two counters and the two
 * titles, and onDestroy unregisters the screen. After that, each AnswerQuestionEvent moves one
 * question from the open count to the answered count without reloading from the server.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.event.AnswerQuestionEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/user/funQuestion")
class FunQuestionActivity2: BaseActivity() {

    private val llQuestion by bind<LinearLayout>(R.id.ll_question)
    private val llAnswered by bind<LinearLayout>(R.id.ll_answered)
    private val tvQuestionTitle by bind<TextView>(R.id.tv_question_title)
    private val tvAnswerTitle by bind<TextView>(R.id.tv_answered_title)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)

    override fun getLayoutId() = R.layout.activity_fun_question2

    /**
     * Open-question count from the last list load; onUpdateAnswerEvent lowers it and never takes
     * it below zero.
     */
    var questionCount = 0
    var answeredCount = 0

    override fun initView() {
        // Registered before the requests start so answer events arrive while this screen lives;
        // this pairs with the unregister in onDestroy.
        EventBusHelper.register(this)

        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(getString(R.string.question_game_title))

        llQuestion.click { "/user/question_categories".go() }
        llAnswered.click { "/user/answered".go() }

        requestQuestions()
        getAnsweredList()
    }

    /**
     * Loads the open questions and shows the loading state while it runs. On success the count is
     * the list size, so 5 items give a title built with "5". On failure the error view retries
     * this same request.
     */
    private fun requestQuestions() {
        dataLoading.showLoading()
        ApiService.api.getQuestionList()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(resultDirectSuccess = { questions: List<QuestionEntity> ->
                dataLoading.showContentView()
                questionCount = questions.size
                tvQuestionTitle.text = getString(R.string.string_answer_now, questionCount.toString())
            }, failed = {
                dataLoading.showErrorView { requestQuestions() }
            }, completed = {
            }))
    }

    /**
     * Fills the answered title without touching the loading state on success, but shares the same
     * error view, whose retry repeats only this request.
     */
    private fun getAnsweredList() {
        ApiService.api.getAnsweredListBySelf()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, resultDirectSuccess = {
                answeredCount = it.size
                tvAnswerTitle.text = getString(R.string.string_answered_questions, answeredCount.toString())

            }, failed = {
                dataLoading.showErrorView { getAnsweredList() }
            }))

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateAnswerEvent(eventNeedNext: AnswerQuestionEvent) {
        // The guard leaves both counters unchanged once no open questions remain: at 1, an event
        // gives 0 open and one more answered, and any further event does nothing.
        if (questionCount > 0) {
            questionCount--
            answeredCount++
            tvQuestionTitle.text = getString(R.string.string_answer_now, questionCount.toString())
            tvAnswerTitle.text = getString(R.string.string_answered_questions,
                answeredCount.toString())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

}
