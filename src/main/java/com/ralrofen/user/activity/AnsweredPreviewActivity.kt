/*
 * Lists a user's answered questions and lets the viewer answer them. initView reads the avatar and
 * user id extras, then calls getAnsweredList. That method fetches from one of two endpoints,
 * depending on whether the id is the logged-in user's, and hands the result to initAnswered, which
 * builds the adapter. Tapping a row's answer opens ProfileAnswerDialog, whose result goes to
 * answerQuestion. answerQuestion submits the choice and, on success, updates that row and the
 * cached user, with the position field carrying the tapped row index between the two.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.AnswerQuestionResultEntity
import com.ralrofen.common.data.entity.ProfileQuestionEntity
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R
import com.ralrofen.user.adapter.AnsweredPreviewAdapter
import com.ralrofen.user.dialog.ProfileAnswerDialog
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX

@Route(path = "/user/answeredPreview")
class AnsweredPreviewActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_answered_preview
    private val dataLoadingView: DataLoadingView by bind(R.id.dataLoading)
    private val rvAnswered: androidx.recyclerview.widget.RecyclerView by bind(R.id.rv_answered)
    /**
     * Both come from intent extras in initView and default to empty when missing; userId chooses
     * the endpoint and is passed to the adapter.
     */
    private var userAvatar: String = ""
    private var userId: String = ""
    private val tvTip by bind<RecyclerView>(R.id.rv_answered)
    /**
     * Null until the first successful load; answerQuestion force-unwraps it, and it is only
     * reached from a callback registered on this adapter.
     */
    private var answeredAdapter: AnsweredPreviewAdapter? = null
    /**
     * Index of the row whose answer dialog was last opened; -1 until a row is tapped.
     */
    private var position = -1

    override fun initView() {
        UltimateBarX.with(this)
            .colorRes(com.ralrofen.common.R.color.color_FCFCFC)
            .light(true)
            .applyStatusBar()
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        // Tapping the title scrolls the list back to the first row.
        toolbar.center(getString(R.string.label_play_my_special_question_game), textSize = 15f).click {
            rvAnswered.scrollToPosition(0)
        }
        toolbar.setBackground(com.ralrofen.common.R.drawable.tool_bar_background_fcfcfc)
        userAvatar = intent.getStringExtra("answered_avatar") ?: ""
        userId = intent.getStringExtra("user_id") ?: ""
        // The error view's click retries the same load, which shows the loader again and builds a
        // fresh adapter on success.
        dataLoadingView.setErrorClickListener {
            getAnsweredList()
        }
        getAnsweredList()
    }

    /**
     * Shows the loader, then fetches either the logged-in user's own answers or another user's by
     * id. Either path ends in initAnswered on success, or in the error view plus a toast on
     * failure.
     */
    private fun getAnsweredList() {
        dataLoadingView.showLoading()
        // Throws if no user is cached, since getUser() is force-unwrapped.
        if (UserManager.getInstance().getUser()!!.userId == userId) {
            // Own answers come back as QuestionEntity and are mapped to ProfileQuestionEntity
            ApiService.getApi().getAnsweredListBySelf()
                .compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber<List<QuestionEntity>>(
                    this, {
                        dataLoadingView.showContentView()
                        initAnswered(it.map { entity ->
                            ProfileQuestionEntity(
                                question = entity.question,
                                questionId = entity.questionId,
                                userAnswerId = entity.answerId,
                                answers = entity.answers
                            )
                        })
                    },
                    {
                        dataLoadingView.showErrorView()
                        ToastUtils.textToast(it.message)
                    })
                )
        } else {
            ApiService.getApi().getAnsweredList(userId)
                .compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber<List<ProfileQuestionEntity>>(
                    this,
                    {
                        dataLoadingView.showContentView()
                        initAnswered(it)
                    },
                    {
                        dataLoadingView.showErrorView()
                        ToastUtils.textToast(it.message)
                    })
                )
        }
    }

    private fun initAnswered(list: List<ProfileQuestionEntity>) {
        // Each successful load builds a new adapter over a mutable copy of the list, replacing any
        // previous one.
        answeredAdapter = AnsweredPreviewAdapter(userId, userAvatar, list.toMutableList()).apply {
            // The tapped index is stored before the dialog opens, so answerQuestion can find the
            // row once the dialog reports the chosen answer and question ids.
            setOnAnswerCallback { index, questionBean, answerBean ->
                position = index
                ProfileAnswerDialog(this@AnsweredPreviewActivity, questionBean, answerBean) { answerId, questionId ->
                    answerQuestion(answerId, questionId, questionBean)
                }.show()
            }
        }
        rvAnswered.layoutManager = LinearLayoutManager(this)
        rvAnswered.adapter = answeredAdapter
    }

    private fun answerQuestion(answerId: String, questionId: String, questionBean: ProfileQuestionEntity) {
        // The loading indicator wraps the request, and nothing in the list changes until the
        // server confirms.
        ApiService.getApi().answerQuestion(questionId, answerId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<AnswerQuestionResultEntity>(
                this,
                {
                    // Read before the row is overwritten. With answeredCount 3, answering a row
                    // that had no answer gives 4, while changing an existing answer keeps 3.
                    val wasAnswered = !answeredAdapter!!.data[position].userAnswerId.isNullOrEmpty()
                    answeredAdapter!!.data[position].userAnswerId = answerId
                    answeredAdapter!!.notifyItemChanged(position)
                    // The cached user is updated locally and not fetched again. Its answeredCount
                    // goes up by one only when the row had no answer before. Both question and funQuestionAnswer are set
                    // to the new answer and that count.
                    UserManager.getInstance().getUser()?.let { user ->
                        val answeredCount = user.question.answeredCount + if (wasAnswered) 0 else 1
                        user.question = ProfileQuestionEntity(
                            answeredCount = answeredCount,
                            question = questionBean.question,
                            questionId = questionBean.questionId,
                            userAnswerId = answerId,
                            answers = questionBean.answers
                        )
                        user.funQuestionAnswer = QuestionEntity(
                            answerId = answerId,
                            answers = questionBean.answers,
                            question = questionBean.question,
                            questionId = questionBean.questionId,
                            answeredCount = answeredCount
                        )
                    }
                },
                {
                    // On failure only a toast is shown; the row and the cached user stay as they
                    // were.
                    ToastUtils.textToast(it.message)
                })
            )
    }

}
