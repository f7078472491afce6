/*
 * Loads the test's questions from the API and builds a title and a radio group for each one in
 * ll_questions. Each checked answer is recorded in chosen, and submit is enabled only when every
 * question has one. Submit sends the answers as a single string. On success it stores the answered
 * flag, posts BisexualTendencyQuestionEvent, opens the result page and finishes the activity. A
 * failed request only shows a toast.
 */
package com.ralrofen.user.fragment

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.ralrofen.common.data.entity.QuestionResultEntity
import com.ralrofen.common.event.BisexualTendencyQuestionEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.entity.BisexualTendencyQuestionEntity

/**
 * The questions of the bisexual-tendency test, one answer each. Submit hands the answers in once all are
 * chosen, then shows the result and closes the test's screens.
 */
class BisexualTendencyQuestionListFragment : BaseFragment(R.layout.fragment_bisexual_tendency_question_list) {

    /** questionId -> chosen answerId. */
    private val chosen = LinkedHashMap<String, String>()
    private var questions = listOf<BisexualTendencyQuestionEntity>()

    /** True once any answer is chosen (leaving then asks first). */
    val selectStatus: Boolean get() = chosen.isNotEmpty()

    override fun initView(root: View) {
        val submit = root.findViewById<Button>(R.id.btn_submit_test)
        // Stays disabled until a check change fills one answer per question, so an empty or
        // half-filled form cannot be sent.
        submit.isEnabled = false
        submit.click { submitAnswers() }
        ApiService.getApi().getBisexualTendencyQuestions()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = { list: List<BisexualTendencyQuestionEntity> ->
                questions = list
                showQuestions(root.findViewById(R.id.ll_questions), submit)
            }, onFailed = { ToastUtils.textToast(it.message) }))
    }

    private fun showQuestions(container: LinearLayout, submit: Button) {
        container.removeAllViews()
        questions.forEach { question ->
            container.addView(TextView(requireContext()).apply { text = question.question; textSize = 16f })
            val group = RadioGroup(requireContext())
            question.answers.forEach { answer ->
                group.addView(RadioButton(requireContext()).apply {
                    // RadioGroup tracks its checked child by view id. Without a unique id per
                    // button, checking one would not uncheck the others in the same group.
                    id = View.generateViewId()
                    text = answer.answer
                    setOnCheckedChangeListener { _, checked ->
                        if (checked) chosen[question.questionId] = answer.answerId
                        submit.isEnabled = chosen.size == questions.size
                    }
                })
            }
            container.addView(group)
        }
    }

    private fun submitAnswers() {
        // LinkedHashMap keeps the order in which each question was first answered, and changing an
        // answer does not move its entry. Q1 answered a2 and Q2 answered a1 becomes "q1:a2,q2:a1".
        val answers = chosen.entries.joinToString(",") { "${it.key}:${it.value}" }
        ApiService.getApi().submitBisexualTendency(answers)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = { _: QuestionResultEntity ->
                SharedPreferenceUtil.put("KEY_IS_ANSWER_BISEXUAL(user_id)", true)
                EventBusHelper.post(BisexualTendencyQuestionEvent())
                go("/user/BisexualTendencyResult")
                activity?.finish()
            }, onFailed = { ToastUtils.textToast(it.message) }))
    }
}
