/*
 * Shows one question and its answers. It reads the question id from the launching intent, loads
 * the details with getStdDetails and binds the header and the answer list. It lets the user like
 * the question or an answer, post an answer (anonymous by default), delete an answer and report
 * the author. Likes are shown at once on questionModel or on the adapter's items and flipped back
 * if the request fails. Other screens are told of changes through StdAddCommentEvent and
 * StdAddQuestionLike, and an UpdateUserStateEvent for a blocked user removes that user's answers.
 * initView sets up the adapter before the first load, because the load's success callback writes
 * to it.
 */
package com.ralrofen.module_center.std

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.res.Resources
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.StdAddCommentEvent
import com.ralrofen.common.data.entity.StdAddQuestionLike
import com.ralrofen.common.data.entity.StdAnswerEntity
import com.ralrofen.common.data.entity.StdQuestionItemEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.bindBaseHeaderAndFooter
import com.ralrofen.common.extend.underline
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.defaultStr
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.toIntExt
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.util.ArrayList
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 问一问 -- 详情
 *
 */
@Route(path = "/tabAppCenter/std_details")
class StdDetailsActivity : BaseActivity() {

    /**
     * Each view property is delegated to bind with its id in activity_std_details.
     */
    private val commentRv: RecyclerView by bind(R.id.commentRv)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val smartFresh: SmartRefreshLayout by bind(R.id.smartFresh)
    private val stdType: TextView by bind(R.id.stdType)
    /**
     * Bound to R.id.questionTime; bindDetailsInfo fills it with the question's postedDate.
     */
    private val questionDate: TextView by bind(R.id.questionTime)
    /**
     * Filled through setOriginalText rather than text, so the widget controls how the description
     * is collapsed.
     */
    private val questionContent: ExpandableTextView by bind(R.id.questionContent)
    private val questionTitle: TextView by bind(R.id.questionTitle)
    /**
     * Its selected state mirrors liked == "1" on questionModel, both after a load and after each
     * tap.
     */
    private val ivLike: LikeAnimView by bind(R.id.iv_like)
    private val tvLikeCount: TextView by bind(R.id.tv_like_count)
    private val ivComment: ImageView by bind(R.id.iv_comment)
    private val tvCommentCount: TextView by bind(R.id.tv_comment_count)
    private val commentNum: TextView by bind(R.id.commentNum)
    private val ivFinish: ImageView by bind(R.id.ivFinish)
    private val scrollView: NestedScrollView by bind(R.id.scrollView)
    /**
     * ibMore is hidden in bindAction and ibAddMore is shown; both open the same bottom dialog.
     */
    private val ibMore: ImageButton by bind(R.id.ibMore)
    private val ibAddMore: ImageView by bind(R.id.iv_add_more)

    /**评论*/
    private val tvPost: TextView by bind(R.id.tv_post)
    /**
     * Its trimmed text decides whether tvPost is enabled, and non-blank text makes leaving the
     * screen ask for confirmation.
     */
    private val etComment: EditText by bind(R.id.et_comment)

    /**匿名提交**/
    private val ivSubmitAnonymously: ImageView by bind(R.id.iv_submit_anonymously)
    /**
     * Tapping this row flips ivSubmitAnonymously's selected state, which addAnswer sends as the
     * anonymity flag; it starts selected.
     */
    private val llSubmitAnonymously: LinearLayout by bind(R.id.ll_submit_anonymously)

    /**
     * Assigned in initCommentRV; getDetailsData, the delete flow and the blocked-user handler all
     * use it, so initCommentRV must run before any of them.
     */
    private lateinit var adapter: StdAnswerAdapter

    override fun getLayoutId(): Int = R.layout.activity_std_details
    /**
     * Comes from the question_id extra, or is empty if the extra is absent. While it is empty,
     * getDetailsData does nothing.
     */
    private var questionId: String = ""
    /**
     * Stays null until the first successful load. The question like handler and goReport read it
     * through safe calls or a null check.
     */
    private var questionModel: StdQuestionItemEntity? = null

    override fun initView() {
        questionId = intent.getStringExtra("question_id") ?: ""
        // Only a successful load calls showContentView. With an empty questionId the loading view
        // is never replaced.
        dataLoading.showLoading()
        initCommentRV()
        getDetailsData()
        bindAction()
        // Registration for onUpdateUserStateEvent; onDestroy undoes it.
        EventBusHelper.register(this)

    }

    private fun bindAction() {
        ivLike.click {
            needVerify {
                // The question like is shown before the request is sent. For example, liked "1"
                // with voteCnt "3" becomes liked "0" with "2". A count that drops to 0 shows an
                // empty label, while liking shows the raw new count.
                if (questionModel?.liked == "1") {
                    ivLike.isSelected = false
                    questionModel?.liked = "0"
                    questionModel?.voteCnt = (questionModel?.voteCnt.toIntExt() - 1).toString()
                    tvLikeCount.text =
                        if (questionModel?.voteCnt.toIntExt() > 0) questionModel?.voteCnt else ""
                } else {
                    ivLike.isSelected = true
                    questionModel?.liked = "1"
                    questionModel?.voteCnt = (questionModel?.voteCnt.toIntExt() + 1).toString()
                    tvLikeCount.text = questionModel?.voteCnt
                }
                // Sends the new state so likeQuestion can restore the old one if the request
                // fails.
                likeQuestion(questionModel?.questionId.defaultStr(), questionModel?.liked == "1")
            }
        }
        // Post stays disabled until afterTextChanged sees non-blank text.
        tvPost.isEnabled = false
        ivSubmitAnonymously.isSelected = true
        llSubmitAnonymously.click {
            ivSubmitAnonymously.isSelected = !ivSubmitAnonymously.isSelected
        }
        tvPost.click {
            needVerify {
                // Sends the trimmed text. Since tvPost is only enabled for non-blank text, an
                // empty answer cannot be posted from here.
                addAnswer(etComment.text.trim().toString(), ivSubmitAnonymously.isSelected)
            }
        }
        ibMore.visible(false)
        ibMore.click { showBottomDialog() }
        ibAddMore.visible(true)
        ibAddMore.click { showBottomDialog() }
        etComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                tvPost.isEnabled = etComment.text.trim().isNotEmpty()
            }

        })
    }

    private fun showBackDialog() {
        // A non-blank draft shows a confirmation dialog whose back action finishes the screen. An
        // empty field finishes at once.
        if (etComment.text.trim().toString().isNotEmpty()) {
            val commentTipsDialog =
                CustomAlertDialog.getCommentTipsDialog(this@StdDetailsActivity, clickBack = {
                    finish()
                })
            commentTipsDialog.show()
        } else {
            finish()
        }
    }

    private fun initCommentRV() {
        ivFinish.click {
            showBackDialog()
        }
        adapter = StdAnswerAdapter()
        // The adapter shows this view when its list is empty, so a question with no answers shows
        // the no-comments label.
        val emptyView = UIHelper.inflate(this, R.layout.layout_comment_empty_view)
        emptyView.findViewById<TextView>(R.id.tvEmptyContent)
            .setText(string(R.string.label_help_center_no_comments))
        adapter.setEmptyView(emptyView)
        commentRv.adapter = adapter
        commentRv.vertical()
        // There is no paging. Pull-to-refresh reloads the whole details call, and that call's
        // onEnd stops the refresh indicator.
        smartFresh.setEnableLoadMore(false)
        smartFresh.setOnRefreshListener {
            getDetailsData()
        }
        smartFresh.bindBaseHeaderAndFooter()
        // Only views registered here trigger setOnItemChildClickListener.
        adapter.addChildClickViewIds(R.id.iv_like, R.id.deleteComment)
        adapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.iv_like -> {
                    needVerify {
                        // The answer like is flipped on the list item itself. For example, liked
                        // "0" with voteCnt "4" becomes "1" with "5". The row is not redrawn here;
                        // likeAnswer's success redraws it.
                        val model = adapter.data[position] as StdAnswerEntity
                        if (model.liked == "1") {
                            (adapter.data[position] as StdAnswerEntity).liked = "0"
                            (adapter.data[position] as StdAnswerEntity).voteCnt =
                                (model.voteCnt.toIntExt() - 1).toString()
                        } else {
                            (adapter.data[position] as StdAnswerEntity).liked = "1"
                            (adapter.data[position] as StdAnswerEntity).voteCnt =
                                (model.voteCnt.toIntExt() + 1).toString()
                        }
                        // Passes the answerId, which likeAnswer uses to find the item again if the
                        // request fails.
                        likeAnswer((adapter.data[position] as StdAnswerEntity).answerId, position)
                    }

                }
                R.id.deleteComment -> {
                    val stdAnswerEntity = adapter.data[position] as StdAnswerEntity
                    // The position captured now is the one removed after the user confirms and the
                    // server agrees.
                    deleteAnswer(stdAnswerEntity.answerId, position)
                }
            }
        }
        adapter.setOnItemClickListener { adapter, _, position ->
            val model = adapter.data[position] as StdAnswerEntity
            // A profile opens only for answers that are not from a counselor, not anonymous and
            // not an AI reply.
            if (!(model.isCounselor == "1" || model.anonymously == "1" || model.aiReply == "1")) {
                goProfile(userId = model.authorId, from = "")
            }
        }
    }

    private fun getDetailsData() {
        if (questionId.isEmpty()) {
            return
        }
        // On success, the question model and the whole answer list are replaced, the header is
        // rebound and the scroll view jumps to the top. onEnd stops the pull-to-refresh indicator.
        ApiService.getApi().getStdDetails(questionId).compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    onSuccess = { data ->
                        questionModel = data.question
                        adapter.setList(data.answers)
                        bindDetailsInfo(data.question, data.count)
                        dataLoading.showContentView()
                        scrollView.fullScroll(View.FOCUS_UP)
                    },
                    onEnd = {
                        smartFresh.finishRefresh()
                    }
                ))
    }

    private fun bindDetailsInfo(questionInfo: StdQuestionItemEntity, commentNumStr: String) {
        stdType.underline()
        // A case-insensitive match on "Other STD" is shown as "Other STD(s)", but the click below
        // still passes the raw stdType to the list screen.
        if (questionInfo.stdType.equals("Other STD", true)) {
            stdType.text = "Other STD(s)"
        } else {
            stdType.text = questionInfo.stdType
        }
        // The listener is set again on every load, so it always uses the latest question's type.
        stdType.click {
            go("/center/std_list", this) {
                withString("std_type", questionInfo.stdType)
            }
        }
        questionDate.text = questionInfo.postedDate
        questionTitle.text = questionInfo.questionTitle
        questionContent.setOriginalText(questionInfo.questionDesc)
        ivLike.isSelected = questionInfo.liked == "1"
        tvLikeCount.text =
            if (questionInfo.voteCnt.toIntExt() > 0) questionInfo.voteCnt else ""
        tvCommentCount.text =
            if (commentNumStr.toIntExt() > 0) commentNumStr else ""
        commentNum.visible(commentNumStr.toIntExt() > 0)
        // Any count above 1 uses the plural string, so "2" gives comments_num. A count of "1" uses
        // the singular string, and "0" is hidden by the previous line.
        commentNum.text = if (commentNumStr.toIntExt() > 1) string(
            R.string.label_std_details_comments_num,
            commentNumStr
        ) else string(R.string.label_std_details_comment_num, commentNumStr)
    }

    private fun addAnswer(content: String, isAnonymously: Boolean) {
        showLoading()
        ApiService.getApi()
            .stdAddAnswer(
                questionId.defaultStr(),
                content,
                if (isAnonymously) "1" else "0"
            )
            .compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this, onSuccess = { data ->
                if (data.result) {
                    // Clearing the field runs afterTextChanged, which disables tvPost again.
                    etComment.text.clear()

                    // Notifies other screens and then reloads the details, so the new answer and
                    // the counts come from the server.
                    EventBusHelper.post(StdAddCommentEvent(questionId))
                    getDetailsData()
                }
            }, onEnd = {
                dismissLoading()
            }))
    }

    /**
     * On success, posts StdAddQuestionLike with the server's voteType, where "1" means liked. On
     * error, undoes the change made in bindAction.
     */
    private fun likeQuestion(stdId: String, isLike: Boolean) {
        ApiService.getApi().stdLikeQuestion(stdId).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = { data ->
                EventBusHelper.post(StdAddQuestionLike(questionId, data.voteType == "1"))
            }, onError = { _ ->
                questionModel?.liked = if (isLike) "0" else "1"
                ivLike.isSelected = !isLike
                val count =
                    if (questionModel?.voteCnt.toIntExt() >= 0) {
                        // Reverses the change from the tap. If isLike was true, liked goes back to
                        // "0" and the count drops by one, for example from "4" back to "3". If it
                        // was false, the count rises again.
                        if (isLike) {
                            questionModel?.voteCnt =
                                (questionModel?.voteCnt.toIntExt() - 1).toString()
                            questionModel?.voteCnt
                        } else {
                            questionModel?.voteCnt =
                                (questionModel?.voteCnt.toIntExt() + 1).toString()
                            questionModel?.voteCnt
                        }
                    } else ""
                tvLikeCount.text = count
            }, onEnd = {
            }))
    }

    /**
     * On success, the whole list is redrawn so the values changed in the click handler appear. On
     * error, the item found by answerId is flipped back rather than the one at pos, because the
     * list may have been reloaded in the meantime.
     */
    private fun likeAnswer(answerId: String, pos: Int) {
        ApiService.getApi().stdLikeAnswer(answerId).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = { _ ->
                adapter.notifyDataSetChanged()
            }, onError = { _ ->
                adapter.data.firstOrNull { it.answerId == answerId }?.let { model ->
                    if (model.liked == "1") {
                        model.liked = "0"
                        model.voteCnt = (model.voteCnt.toIntExt() - 1).toString()
                    } else {
                        model.liked = "1"
                        model.voteCnt = (model.voteCnt.toIntExt() + 1).toString()
                    }
                }
            }, onEnd = {
                smartFresh.finishRefresh()
            }))
    }

    /**
     * The dialog passes the label_YES string as cancel and label_NO as confirm. Deletion runs in
     * cancelClick, and confirmClick does nothing.
     */
    private fun deleteAnswer(answerId: String, pos: Int) {
        val tipsDialog = CustomAlertDialog(
            this, content = getString(R.string.label_want_to_delete_this_comment),
            cancel = string(com.ralrofen.common.R.string.label_YES),
            confirm = string(com.ralrofen.common.R.string.label_NO),
            grayColor = com.ralrofen.common.R.color.color_888888,
            greenColor = com.ralrofen.common.R.color.text_theme,
            confirmClick = {}, cancelClick = {
                showLoading()
                ApiService.getApi().stdDeleteAnswer(answerId).compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(this, onSuccess = { data ->
                        if (data.result) {
                            // Removes the row at the captured position. The comment count is then
                            // taken from the adapter's size rather than from the server; for
                            // example, 2 left gives the plural label and 0 hides it.
                            adapter.removeAt(pos)
                            val count = adapter.data.size
                            commentNum.visible(count > 0)
                            commentNum.text =
                                if (count > 1) string(
                                    R.string.label_std_details_comments_num,
                                    count
                                ) else string(
                                    R.string.label_std_details_comment_num,
                                    count
                                )
                            tvCommentCount.text = if (count > 0) "$count" else ""
                            // The true flag marks this event as a removal rather than an added
                            // answer.
                            EventBusHelper.post(StdAddCommentEvent(questionId, true))
                        }
                    }, onEnd = {
                        dismissLoading()
                    }))
            })
        tipsDialog.show()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Hides the keyboard when a touch falls outside the input and the post button, then
        // continues normal dispatch.
        hideInputWhenTouchOtherView(ev, mutableListOf(tvPost, etComment))
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Runs on the main thread, and only when isBlocked is 1, so it can change views and the
     * adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (event.isBlocked == 1) {
            if (adapter.data.isNotEmpty()) {
                // Matching answers are collected first and removed with removeAll, so the list is
                // not changed while forEach runs over it.
                val rl = ArrayList<StdAnswerEntity>()
                adapter.data.forEach {
                    if (it.authorId == event.userId) {
                        rl.add(it)
                    }
                }
                if (rl.isNotEmpty()) {
                    adapter.data.removeAll(rl)
                    val count = adapter.data.size
                    commentNum.visible(count > 0)
                    commentNum.text =
                        if (count > 1) string(
                            R.string.label_std_details_comments_num,
                            count
                        ) else string(
                            R.string.label_std_details_comment_num,
                            count
                        )
                    tvCommentCount.text = if (count > 0) "$count" else ""
                    // Several rows may have gone at once, so the whole list is redrawn rather than
                    // single positions.
                    adapter.notifyDataSetChanged()
                    EventBusHelper.post(StdAddCommentEvent(questionId, true))
                }
            }
        }
    }

    private fun showBottomDialog() {
        val builder = MoreDialog.Builder(this)
        builder.addReportItem {
            goReport()
        }
        builder.cancelButton().build().show()
    }

    private fun goReport() {
        // Does nothing before the first successful load. After it, reports the question's author
        // with the block option hidden.
        if (questionModel != null) {
            go("/setting/report_feedback", this) {
                withString("user_id", questionModel!!.authorId)
                withBoolean("hide_block", true)
            }
        }
    }

    override fun onBackPressed() {
        // Back goes through the same draft check as the close button.
        showBackDialog()
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**不管系统字体是怎么样，固定字体大小*/
    override fun getResources(): Resources {
        val resources = super.getResources()
        val configuration = resources.configuration
        configuration.fontScale = 1.0f
        // This runs on every getResources call, so the fixed font scale is applied again whenever
        // resources are read.
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return resources
    }
}
