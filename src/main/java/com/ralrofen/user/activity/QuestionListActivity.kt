/*
 * Shows the questions of one category as a paged vertical list, one question per page, where the
 * user can answer, skip, go back or share. initView reads the category, wires the list and
 * buttons, then loads the questions. A scroll listener keeps currentPos and mQuestionBean matched
 * to the visible page. Answer and skip requests act on mQuestionBean and then call skipToNext,
 * which moves one page on or shows the empty view after the last question. mQuestionBean must be
 * set by a successful load before any answer or skip runs.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.AnswerQuestionResultEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ProfileQuestionEntity
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.event.AnswerQuestionEvent
import com.ralrofen.common.event.NeedNextAnswerQuestionEvent
import com.ralrofen.common.extend.bindPagerStyle
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.CustomUnderLineSpan
import com.ralrofen.common.view.NestedRecyclerView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.user.R
import com.ralrofen.user.view.FunQuestionView

@Route(path = "/user/question_list")
class QuestionListActivity : BaseActivity() {

    private val rvContent: NestedRecyclerView by bind(com.ralrofen.common.R.id.rvContent)

    override fun getLayoutId(): Int {
        return R.layout.activity_fun_question_list
    }

    private val nextBtn: TextView by bind(R.id.tv_skip)

    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)

    private val previousBtn: TextView by bind(R.id.tv_previous)

    private val back: ImageView by bind(R.id.back)

    private val shareBtn: TextView by bind(R.id.tv_share)

    private val tvQuestionProgress: TextView by bind(R.id.tv_question_progress)

    /**
     * Category id sent to getQuestionList; "0" when the intent carries no categories_id extra.
     */
    private var categories = ""
    /**
     * Index of the first visible page, written by the scroll listener and read by the previous and
     * next actions.
     */
    private var currentPos = 0
    private var adapter: SlipViewAdapter? = null
    /**
     * Number of questions from the last load; 0 until the load succeeds.
     */
    private var totalSize = 0
    /**
     * Question on the current page; set by the first load and by every scroll, and read by the
     * answer and skip requests.
     */
    private lateinit var mQuestionBean: QuestionEntity

    private var answerId = ""

    override fun initView() {
        categories = intent.getStringExtra("categories_id") ?: "0"
        initRecycleView()
        initClick()
        // The load runs after the list and click setup, so its results land in an adapter that
        // already exists.
        requestQuestions()
        AnalysisHelper.logEvent("Fun_Questions_Answer_View")
    }


    private fun initClick() {
        setLineSpan(nextBtn, string(com.ralrofen.libs.R.string.label_skip))
        setLineSpan(previousBtn, string(com.ralrofen.common.R.string.label_previous))
        setLineSpan(shareBtn, string(R.string.share_and_invite_others_to_answer))
        setLineSpan(
            dataLoading.emptyLayout.findViewById<TextView>(R.id.bt02),
            string(R.string.string_view_answered_question)
        )
        // On the empty screen, bt02 opens the answered-questions screen and btReload closes this
        // one.
        dataLoading.emptyLayout.findViewById<TextView>(R.id.bt02).click {
            go("/user/answered")
        }
        dataLoading.emptyLayout.findViewById<Button>(R.id.btReload).click { finish() }
        back.click {
            finish()
        }
        nextBtn.click {
            AnalysisHelper.logEvent("Fun_Questions_Skip_Click")
            skipQuestion(mQuestionBean.questionId)
        }
        shareBtn.click {
            AnalysisHelper.logEvent("Fun_Questions_Share_Click")
            goShare()
        }
        // Hidden at first; the scroll listener shows it once currentPos is above 0.
        previousBtn.gone()
        previousBtn.click {
            AnalysisHelper.logEvent("Fun_Questions_Previous_Click")
            // Jumps one page back, for example from 3 to 2, and rebinds that page so its
            // FunQuestionView refreshes. Focus is requested in a post so it runs after the scroll
            // is laid out.
            rvContent.scrollToPosition(currentPos - 1)
            adapter?.notifyItemChanged(currentPos - 1)
            rvContent.post {
                rvContent.requestFocus()
            }
        }
    }

    private fun goShare() {
        // Sends a plain-text share intent with ACTION_SEND, opened straight through startActivity.
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(
            Intent.EXTRA_TEXT, "https://www.share.example/playFunQuestions?from=other"
        )
        intent.type = "text/plain"
        startActivity(intent)
    }

    /**
     * Wraps the whole label in one CustomUnderLineSpan and sets it as an immutable SpannedString.
     */
    private fun setLineSpan(view: TextView, context: String) {
        val spannableStringBuilder = SpannableStringBuilder()
        spannableStringBuilder.append(
            context,
            CustomUnderLineSpan(), Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        val ss = SpannedString(spannableStringBuilder)
        view.text = ss
    }

    private fun initRecycleView() {
        rvContent.layoutManager = object : LinearLayoutManager(this) {}
        rvContent.bindPagerStyle()
        rvContent.itemAnimator = DefaultItemAnimator()
        adapter = SlipViewAdapter().also {
            // The adapter reports only the chosen answer id; the question id comes from
            // mQuestionBean, the page that is showing.
            it.callBack = { answerId ->
                answerQuestion(answerId, mQuestionBean.questionId)
            }
        }
        rvContent.adapter = adapter
        rvContent.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                currentPos =
                    (rvContent.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                // Only indexes within the loaded count are read from the adapter's data.
                if (currentPos <= totalSize - 1) {
                    mQuestionBean = adapter!!.data[currentPos]
                }
                // Posted so button and progress updates run after the scroll callback. With
                // totalSize 5: at position 0 previous is hidden, next is shown and progress reads
                // "1/5"; at 4 next is hidden and progress reads "5/5".
                nextBtn.post {
                    previousBtn.visible(currentPos > 0)
                    nextBtn.visible(currentPos < totalSize - 1)
                    tvQuestionProgress.text = "${currentPos + 1}/$totalSize"
                }
            }
        })
    }

    private fun requestQuestions() {
        dataLoading.showLoading()
        ApiService.getApi().getQuestionList(categories)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<List<QuestionEntity>>(null, { data ->
                totalSize = data.size
                // totalSize is set before this branch, so an empty result leaves it at 0 and shows
                // the empty view.
                if (totalSize > 0) {
                    dataLoading.showContentView()
                    // The first question becomes current; currentPos is still 0 here, so progress
                    // shows "1/total".
                    mQuestionBean = data[0]
                    tvQuestionProgress.text = "${currentPos + 1}/$totalSize"
                    bindData(data as MutableList<QuestionEntity>)
                } else {
                    dataLoading.showEmptyView()
                }
            }, { error ->
                Flog.e(error.message)
                ToastUtils.textToast(error.message)
                // After a failed load, skip is hidden and the empty view is shown.
                nextBtn.gone()
                dataLoading.showEmptyView()
            }, {

            }))
    }

    private fun bindData(data: MutableList<QuestionEntity>) {
        adapter?.setList(data)
        // The view cache size and prefetch count are set to the item count so every page is kept
        // built; a new layout manager is attached after the data is set.
        rvContent.itemViewCacheSize = data.size
        val linearLayoutManager = object : LinearLayoutManager(rvContent.context) {}
        linearLayoutManager.initialPrefetchItemCount = data.size
        rvContent.layoutManager = linearLayoutManager
    }

    private fun answerQuestion(answerId: String, questionId: String) {
        // The loading state opened here is closed in the completion handler.
        showLoading()
        ApiService.getApi().answerQuestion(questionId, answerId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<AnswerQuestionResultEntity>(this, {
                // The answer is stored on the local question before the event is posted, so
                // listeners see it.
                mQuestionBean.answerId = answerId
                AnalysisHelper.logEvent("Fun_Questions_Answer_Click")
                EventBusHelper.post(AnswerQuestionEvent(mQuestionBean))
                // Refresh the cached user's latest answered question
                val answeredBean = mQuestionBean
                // After a 1500 delay, updates the cached user's latest question and answered
                // count, for example from 4 to 5, and stores a matching funQuestionAnswer.
                LifecycleHandler(this).postDelayed({
                    UserManager.getInstance().getUser()?.apply {
                        // The question text is left blank when the adapter holds no data.
                        val question = if (adapter!!.data.isNotEmpty()) {
                            answeredBean.question
                        } else {
                            ""
                        }
                        val questionCount = this.question.answeredCount + 1
                        this.question = ProfileQuestionEntity(questionCount,
                            question,
                            answeredBean.questionId,
                            answerId = answeredBean.answerId,
                            answers = answeredBean.answers)
                        funQuestionAnswer = QuestionEntity(question,
                            answeredBean.questionId,
                            0,
                            questionCount,
                            answeredBean.answerId,
                            answeredBean.answers)
                    }
                }, 1500)
                // Moves on at once, without waiting for the delayed profile update.
                skipToNext()
            }, { error ->
                ToastUtils.textToast(error.message)
            }, {
                dismissLoading()
            }))
    }

    private fun skipQuestion(s: String) {
        showLoading()
        ApiService.getApi().skipQuestion(s)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<BooleanEntity>(null, {
                // Posts the skipped question with a true flag before advancing.
                EventBusHelper.post(NeedNextAnswerQuestionEvent(true, mQuestionBean))
                skipToNext()
            }, { error ->
                ToastUtils.textToast(error.message)
            }, {
                dismissLoading()
            }))
    }

    fun skipToNext() {
        // On the last page, for example currentPos 4 of totalSize 5, the empty view replaces the
        // list; otherwise the next page is scrolled to and rebound in a post.
        if (currentPos == totalSize - 1) {
            dataLoading.showEmptyView()
        } else {
            rvContent.post {
                rvContent.scrollToPosition(currentPos + 1)
                adapter?.notifyItemChanged(currentPos + 1)
            }
        }
    }

    /**
     * Binds each QuestionEntity into a FunQuestionView. Every bind installs a fresh item listener
     * that forwards the chosen answer id to callBack, replacing the listener a recycled view held
     * before.
     */
    class SlipViewAdapter :
        BaseQuickAdapter<QuestionEntity, BaseViewHolder>(R.layout.item_fun_question_slip_view) {
        var callBack: ((String) -> Unit)? = null
        override fun convert(holder: BaseViewHolder, item: QuestionEntity) {
            val questionView = holder.getView<FunQuestionView>(R.id.questionView)
            questionView.refresh(item)
            questionView.setQuestionViewItemClickListener(object :
                FunQuestionView.QuestionViewItemClickListener {
                override fun itemClick(answerId: String) {
                    callBack?.invoke(answerId)
                }
            })
        }
    }
}
