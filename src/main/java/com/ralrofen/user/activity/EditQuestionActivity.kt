/*
 * Shows one question with selectable answers and lets the user change the saved answer. initView
 * reads a JSON QuestionEntity and an "is_second_edition" flag from the intent extras, and the flag
 * selects FunQuestionView or QuestionView, which is inserted into flQuestion. Item clicks store
 * the picked id in mAnswerId and enable btnAnswer only while it differs from the saved answer.
 * Pressing the button sends the selection, and on success the entity's answerId is updated, an
 * UpdateAnswerEvent is posted and the activity finishes. questionEntity must be parsed before
 * initQuestionView and initListener run, because both read it.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ScrollView
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.event.UpdateAnswerEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.view.FunQuestionView
import com.ralrofen.user.view.QuestionView

/**
 * Route path used by ARouter to open this screen.
 */
@Route(path = "/user/editFunQuestion")
class EditQuestionActivity: BaseActivity() {

    private val flQuestion: FrameLayout by bind(R.id.flQuestion)
    private val btnAnswer: Button by bind(R.id.btnAnswer)
    private val svQuestionView: ScrollView by bind(R.id.svQuestionView)
    private lateinit var mQuestionView: QuestionView
    /**
     * Only one of these two views is initialised, depending on isSecondEdition; reading the other
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mFunQuestionView: FunQuestionView
    private lateinit var questionEntity: QuestionEntity
    /**
     * Current selection, seeded from the saved answer in initView.
     */
    private var mAnswerId: String = ""
    private var isSecondEdition = false


    override fun getLayoutId(): Int = R.layout.activity_edit_question

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)?.click {
            this@EditQuestionActivity.finish()
        }
        toolbar.center(getString(R.string.question_title))
        // Missing extras or a missing key yield false, so the plain QuestionView is used.
        isSecondEdition = intent?.extras?.getBoolean("is_second_edition", false) == true
        // Without passed data an empty QuestionEntity is serialised, so fromJson always receives
        // valid JSON.
        val strQuestionData = intent?.extras?.getString("question_data_key") ?: JsonUtil.toJson(QuestionEntity())
        questionEntity = JsonUtil.fromJson(strQuestionData, QuestionEntity::class.java)
        // Starting the selection equal to the saved answer keeps the button disabled until the
        // user picks something different.
        mAnswerId = questionEntity.answerId
        initQuestionView()
        initListener()

    }

    private fun initListener() {
        btnAnswer.apply {
            click {
                // Sends whatever answer id was last tapped, read at click time rather than at
                // setup.
                answerQuestion(mAnswerId, questionEntity.questionId)
            }
            // Disabled at start because nothing differs from the saved answer yet.
            isEnabled = false;
        }

    }

    private fun answerQuestion(answer: String, questionId: String) {
        ApiService.api.updateAnswerQuestion(questionId, answer)
                .compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber<BooleanEntity>(this, onSuccess = {
                    questionEntity.answerId = answer
                    EventBusHelper.post(UpdateAnswerEvent(questionEntity))
                    finish()
                }, onError = {
                    ToastUtils.textToast(it.message)
                }))
    }


    private fun initQuestionView() {

        if (isSecondEdition) {
            mFunQuestionView = FunQuestionView(this, null, 0, true).apply {
                setQuestionViewItemClickListener(object : FunQuestionView.QuestionViewItemClickListener {
                    override fun itemClick(answerId: String) {
                        mAnswerId = answerId
                        // For example, with saved answer "a", tapping "b" enables the button and
                        // tapping "a" again disables it.
                        btnAnswer.isEnabled = questionEntity.answerId != mAnswerId
                    }
                })
            }
            // Index 0 puts the question view before any children flQuestion already holds from the
            // layout.
            flQuestion.addView(mFunQuestionView, 0)
            showFunQuestionView()
        } else {
            mQuestionView = QuestionView(this, null, 0).apply {
                setQuestionViewItemClickListener(object : QuestionView.QuestionViewItemClickListener {
                    override fun itemClick(answerId: String) {
                        mAnswerId = answerId
                        btnAnswer.isEnabled = questionEntity.answerId != mAnswerId
                    }
                })
            }

            flQuestion.addView(mQuestionView, 0)
            showQuestionView()
        }

    }

    private fun showQuestionView() {
        mQuestionView.refresh(questionEntity)
        // The 10 ms delay runs the scroll after the refreshed content has been queued for layout,
        // so the list starts at the top.
        svQuestionView.postDelayed({
            svQuestionView.scrollTo(0, 0)
        }, 10)
    }

    private fun showFunQuestionView() {
        mFunQuestionView.refresh(questionEntity)
        svQuestionView.postDelayed({
            svQuestionView.scrollTo(0, 0)
        }, 10)
    }

}
