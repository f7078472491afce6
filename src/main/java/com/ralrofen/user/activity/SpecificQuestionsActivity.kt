/*
 * Shows one user's specific questions with their comments, lets the owner add, edit and delete
 * questions, and lets viewers comment, reply, delete their own comments and block or report
 * authors. Loading runs in two steps: getSpecificQuestions fetches the questions,
 * getSpecificQuestionsAnswers fetches all their comments in one call, and
 * genSpecificQuestionMapData merges both into specificQuestionsMap for the adapter. The adapter
 * reports user actions back through callbacks set in initView. A reply tap stores replyQuestion,
 * replyComment, questionIndex and replayPrefix, and addReplyComment and checkCommentInput later
 * read them, so a reply must be chosen before it can be posted. Block changes come back through
 * EventBus, including those this screen triggers itself.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.SoftKeyBoardListener
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.data.entity.SpecificQuestionCommentBaseEntity
import com.ralrofen.common.data.entity.SpecificQuestionCommentEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.EditProfileContentDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.UpdateSpecificQuestionEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.PrefixEditText
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.specificQuestion.SpecificQuestionsAdapter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Route path for this screen; the same string is passed as fromPage when a question author's
 * profile is opened from here.
 */
@Route(path = "/user/specificQuestions")
class SpecificQuestionsActivity : BaseActivity() {

    /**
     * Switches between the loading, content and error states; tapping the error state reruns the
     * whole two-step fetch.
     */
    private val loadView: DataLoadingView by bind(R.id.loading_view)

    private val rvSpecificQuestions: RecyclerView by bind(R.id.rv_specific_questions)

    private val ivCommentAvatar: ImageView by bind(R.id.iv_comment_avatar)
    /**
     * Input for replies; its prefix comes from replayPrefix, and realText is what
     * checkCommentInput checks and addReplyComment sends.
     */
    internal val etSpecificComment: PrefixEditText by bind(R.id.et_specific_comment)
    private val tvQcPost: TextView by bind(R.id.tv_qc_post)
    private val tvTitle: TextView by bind(R.id.tv_title)
    private val ivAddMenu: ImageView by bind(R.id.iv_add_menu)
    /**
     * Bar holding the reply input; it is shown only when replying to someone else's comment and
     * hidden again when the keyboard closes.
     */
    internal val csReplyBar: ConstraintLayout by bind(R.id.cs_reply_bar)

    /**
     * Built lazily and force-unwrapped with !! everywhere it is read, so the screen expects a
     * signed-in user.
     */
    private val mySelf: UserEntity? by lazy {
        UserManager.getInstance().createMySelf()
    }
    /**
     * Insertion-ordered, so questions keep the server's order; onEvent walks it to update block
     * flags on comments in place.
     */
    private val specificQuestionsMap = LinkedHashMap<QuestionEntity, List<SpecificQuestionCommentEntity>>()
    internal val specificQuestionsAdapter = SpecificQuestionsAdapter()

    /**
     * Owner of the questions shown; comparing it with mySelf's id decides owner mode, which
     * affects the title text and the add menu.
     */
    private var externalUserId = ""
    private var showAddButton = false
    private var softKeyBoardListener: SoftKeyBoardListener? = null
    /**
     * Reply target, set together with the next three fields by the reply callback; questionIndex
     * stays -1 until a reply is chosen.
     */
    internal var replyQuestion: QuestionEntity? = null
    internal var replyComment: SpecificQuestionCommentBaseEntity? = null
    internal var questionIndex = -1
    /**
     * Kept so checkCommentInput can disable posting while the input holds nothing but this prefix.
     */
    internal var replayPrefix = ""
    private var showAddComment = true

    private val nsvRoot: NestedScrollView by bind(R.id.nest_view)

    override fun getLayoutId() = R.layout.activity_specific_questions

    override fun initView() {
        // Extras are read first because the adapter's user id, view status and the add menu's
        // visibility all depend on them.
        externalUserId = intent.getStringExtra("profId").orEmpty()
        showAddButton = intent.getBooleanExtra("show_add_button", false)
        showAddComment = intent.getBooleanExtra("show_add_comment", true)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            showBackDialog()
        }
        ivAddMenu.click {
            addSpecificQuestion()
        }
        rvSpecificQuestions.layoutManager = LinearLayoutManager(this)
        specificQuestionsAdapter.setUserId(externalUserId)
        specificQuestionsAdapter.setOnMenuClick { index, question ->
            menuSpecificQuestion(index, question)
        }
        specificQuestionsAdapter.setOnCommentClick { index, questionId, editText ->
            addComment(index, questionId, editText)
        }
        // Tapping a comment you wrote asks to delete it; tapping anyone else's comment starts a
        // reply to it.
        specificQuestionsAdapter.setOnReplyClick { index, isCurrentMe, comment ->
            if (isCurrentMe) {
                CustomAlertDialog(
                    rvSpecificQuestions.context,
                    content = string(com.ralrofen.common.R.string.delete_profile_comments_tips),
                    negativeButtonText = getString(com.ralrofen.libs.R.string.label_CANCEL),
                    positiveButtonText = getString(com.ralrofen.common.R.string.label_YES),
                    positiveButtonAction = {
                        deleteComment(index, comment)
                    }
                ).show()
            } else {
                // Reply state is stored before the bar is shown, so a post sent from the bar goes
                // to this comment's question and position.
                replyQuestion = specificQuestionsAdapter.getQuestion(index)
                replyComment = comment
                questionIndex = index
                csReplyBar.visible()
                replayPrefix = "@${comment.username}: "
                etSpecificComment.setPrefix(replayPrefix)
                // Padding is recomputed now that the bar is visible, so the text keeps clear of
                // the post button.
                initPaddingBySendView()
                showSoftInput(this, etSpecificComment)
            }
        }
        // Profiles of blocked authors are not opened.
        specificQuestionsAdapter.setOnViewProfileListener { question ->
            if (!question.isBlocked) goProfile(
                userId = question.authorId,
                fromPage = "/user/specificQuestions"
            )
        }
        specificQuestionsAdapter.setOnBlockClickListener { isBlock, userId ->
            if (isBlock) {
                blockUser(userId)
            } else {
                unblockUser(userId)
            }
        }
        specificQuestionsAdapter.setOnReportClickListener { userId ->
            reportUser(userId)
        }
        specificQuestionsAdapter.setViewStatus(showAddComment, showAddButton)
        rvSpecificQuestions.adapter = specificQuestionsAdapter
        loadView.setErrorClickListener {
            getSpecificQuestions()
        }
        ivCommentAvatar.load(mySelf!!.avatar, option = "option_circle")
        // The add menu appears only when the viewer owns these questions and the caller asked for
        // the button.
        ivAddMenu.visible(externalUserId == mySelf!!.userId && showAddButton)
        tvQcPost.click {
            // Posting a reply first goes through needVerify, which wraps the send.
            needVerify {
                addReplyComment()
            }
        }
        // Called with the default empty string so the post button starts out disabled and in the
        // secondary colour.
        checkCommentInput()
        initReplyCommentListener()
        initPaddingBySendView()
        // Starts the fetch; EventBus registration comes last, once every view and callback is set
        // up.
        getSpecificQuestions()
        registerKeyBoard()
        EventBusHelper.register(this)
    }

    /**
     * Opens the report screen with the user id in its bundle.
     */
    private fun reportUser(userId: String) {
        go(
            "/setting/report_feedback",
            this,
            bundleBuilder = {
                withString("user_id", userId)
            }
        )
    }

    /**
     * On a true result posts UpdateUserStateEvent with isBlock 0; this activity is itself a
     * subscriber, so its own onEvent refreshes the list the same way as changes made on other
     * screens.
     */
    private fun unblockUser(userId: String) {
        ApiService.api.unblockUser(userId).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                if (it.result) {
                    EventBusHelper.post(UpdateUserStateEvent(userId, isBlock = 0))
                }
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * The dialog supplies the value passed with the block request; its report option goes through
     * reportUser, and a successful block posts the event with isBlock 1.
     */
    private fun blockUser(userId: String) {
        BlockUserDialog(this, {
            ApiService.api.blockUser(userId, it).compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    if (it.result) {
                        EventBusHelper.post(UpdateUserStateEvent(userId, isBlock = 1))
                    }
                }, {
                    ToastUtils.textToast(it.message)
                }))
        }, reportBlockUser = {
            reportUser(userId)
        }
        ).show()
    }

    /**
     * Asks for confirmation only if at least one question already has comments; for example,
     * questions with comment lists [] and [c1] set hasOne and show the dialog, while all-empty
     * lists finish at once.
     */
    private fun showBackDialog() {
        var hasOne = false
        specificQuestionsAdapter.questions?.forEach { question ->
            if (question.questionComments.isNotEmpty()) {
                hasOne = true
            }
        }
        if (hasOne) {
            CustomAlertDialog(
                this,
                title = string(R.string.leave_page_title),
                content = string(R.string.leave_question_page_content),
                negativeButtonText = "KEEP EDITING",
                positiveButtonText = "LEAVE",
                delDialogClose = {},
                positiveButtonAction = {
                    finish()
                }
            ).show()
        } else {
            finish()
        }
    }

    /**
     * Runs in post so tvQcPost has been laid out and reports its real width; that width becomes
     * the right padding, so typed text stops before the button.
     */
    internal fun initPaddingBySendView() {
        etSpecificComment.post {
            etSpecificComment.setPadding(
                16.dp2Px(), 16.dp2Px(), tvQcPost.width, 16.dp2Px()
            )
        }
    }

    /**
     * The keyboard-hidden callback clears focus and hides the reply bar, which ends reply mode
     * visually; the shown callback does nothing.
     */
    private fun registerKeyBoard() {
        softKeyBoardListener = SoftKeyBoardListener(
            this, {},
            {
                etSpecificComment.clearFocus()
                csReplyBar.gone()
            }
        )
    }

    /**
     * Sends a top-level comment, with no commentId, holding the trimmed text; on success the
     * question's wrapper records the new answerId, and the keyboard, text and focus are cleared.
     */
    private fun addComment(index: Int, questionId: String, editText: EditText) {
        val commentText = editText.text.toString().trim()
        val params = mapOf(
            "answer[questionId]" to questionId,
            "answer[text]" to commentText
        )
        ApiService.api.addSpecificQuestionAnswer(params).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(null, {
                specificQuestionsAdapter.controller.getWrapper(index).addComment(it.answerId, commentText)
                hiddenInputMethod(this)
                editText.text.clear()
                editText.clearFocus()
            }, errorHandler = {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * Deletes by comment id, then removes the comment from the wrapper at index and redraws only
     * that row.
     */
    internal fun deleteComment(index: Int, comment: SpecificQuestionCommentBaseEntity) {
        ApiService.api.delSpecificQuestionAnswers(comment.id).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(null, {
                // 删除评论
                specificQuestionsAdapter.controller.getWrapper(index).removeComment(comment.id)
                specificQuestionsAdapter.notifyItemChanged(index)
            }, errorHandler = {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * Every edit re-evaluates whether the post button is enabled.
     */
    private fun initReplyCommentListener() {
        etSpecificComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                checkCommentInput(etSpecificComment.realText)
            }
        })
    }

    private fun checkCommentInput(content: String = "") {
        val enable = content.trim().isNotEmpty() && content != replayPrefix
        tvQcPost.isEnabled = enable
        if (enable) {
            tvQcPost.setTextColor(color(this, com.ralrofen.common.R.color.text_theme))
        } else {
            tvQcPost.setTextColor(color(this, com.ralrofen.common.R.color.text_sub_theme))
        }
    }

    /**
     * Needs replyQuestion and replyComment to be set, since both are unwrapped with !!; the local
     * replyComment holds the trimmed text and shadows the field, which is why the field is read
     * through this.
     */
    internal fun addReplyComment() {
        val replyComment = etSpecificComment.realText.trim()
        val params = mapOf(
            "answer[questionId]" to this.replyQuestion!!.questionId,
            "answer[commentId]" to this.replyComment!!.id,
            "answer[text]" to replyComment
        )
        ApiService.api.addSpecificQuestionAnswer(params).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(null, {
                // Uses questionIndex from the reply tap, so the reply is added to the wrapper for
                // the question that was tapped.
                specificQuestionsAdapter.controller.getWrapper(questionIndex)
                    .replyComment(it.answerId, replyComment, this.replyComment!!.id)
                etSpecificComment.clearText()
                specificQuestionsAdapter.notifyItemChanged(questionIndex)
                hiddenInputMethod(this)
            }, errorHandler = {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * The add menu is hidden while loading and restored in both success branches; an empty result
     * skips the comments request and shows the still-empty map.
     */
    private fun getSpecificQuestions() {
        loadView.showLoading()
        ivAddMenu.gone()
        ApiService.api.getSpecificQuestion(externalUserId).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(null, {
            if (it.isNotEmpty()) {
                getSpecificQuestionsAnswers(it)
            } else {
                specificQuestionsAdapter.setData(specificQuestionsMap)
                loadView.showContentView()
                ivAddMenu.visible(externalUserId == mySelf!!.userId && showAddButton)
            }
            // Uses the size of the response, so the count is right even when the comments request
            // is skipped.
            tvTitle.text =
                "${string(if (externalUserId == mySelf!!.userId) com.ralrofen.common.R.string.label_add_specific_questions_title else com.ralrofen.common.R.string.label_specific_questions_title)} (${it.size})"
        }, {
            loadView.showErrorView()
        }))
    }

    /**
     * The ids are joined with joinToString's default ", " separator, so ids a and b are sent as
     * "a, b".
     */
    private fun getSpecificQuestionsAnswers(question: List<QuestionEntity>) {
        ApiService.api.getSpecificQuestionAnswers(question.joinToString { it.questionId }).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, {
                val questionMap = LinkedHashMap<String, List<SpecificQuestionCommentEntity>>()
                // Each key of the returned object is a question id mapped to an array of comments;
                // any other response shape leaves the map empty, so every question shows no
                // comments.
                if (it.isJsonObject) {
                    val validJson = it.asJsonObject
                    val keySet = validJson.keySet()
                    for (key in keySet) {
                        val questionComments = mutableListOf<SpecificQuestionCommentEntity>()
                        val questionComment = validJson.get(key).asJsonArray
                        for (index in questionComment) {
                            val fromJson = JsonUtil.fromJson(index, SpecificQuestionCommentEntity::class.java)
                            questionComments.add(fromJson)
                        }
                        questionMap[key] = questionComments
                    }
                }
                genSpecificQuestionMapData(question, questionMap)
                loadView.showContentView()
                ivAddMenu.visible(externalUserId == mySelf!!.userId && showAddButton)
            }, {
                loadView.showErrorView()
            }))
    }

    /**
     * Questions whose id has no key get an empty list; the map follows the question list's order,
     * then the title count is refreshed.
     */
    private fun genSpecificQuestionMapData(
        question: List<QuestionEntity>,
        questionMap: LinkedHashMap<String, List<SpecificQuestionCommentEntity>>
    ) {
        question.forEach { questionEntity ->
            val questionComments =
                questionMap[questionEntity.questionId] ?: listOf()
            specificQuestionsMap[questionEntity] = questionComments
        }
        specificQuestionsAdapter.setData(specificQuestionsMap)
        specificQuestionsAdapter.notifyDataSetChanged()
        updateTitleCount()
    }

    /**
     * 添加问题逻辑
     * 弹出添加提示框，点击保存则添加问题；关闭弹窗时如果列表中没有任何问题，则退出详情页
     */
    private fun addSpecificQuestion() {
        val title = string(com.ralrofen.common.R.string.label_add_specific_questions_title)
        val hint = string(com.ralrofen.common.R.string.edit_profile_specific_questions_hint)
        // Cancelable is false, so the dialog closes only through its own buttons; closing it with
        // no questions left finishes the page.
        EditProfileContentDialog(
            this,
            title,
            2000,
            minLimit = int(com.ralrofen.common.R.integer.headline_min_limit),
            hint = hint,
            showEdit = true,
            mediasLimit = 1,
            positiveButtonAction1 = {
                postSpecificQuestion(it)
            },
            delDialogClose = {
                if (specificQuestionsAdapter.itemCount == 0) finish()
            },
            cancelable = false
        ).show()
    }

    /**
     * The new question is built locally from the sent text and the id the server returns, then
     * appended to the adapter.
     */
    private fun postSpecificQuestion(question: String) {
        ApiService.api.addSpecificQuestion(question).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(null, {
                val questionEntity = QuestionEntity()
                questionEntity.question = question
                questionEntity.questionId = it.id
                specificQuestionsAdapter.addQuestion(questionEntity)
                // The cached user's summary takes the newest question's text and one more in the
                // count; the update event is posted only when a cached user exists.
                UserManager.getInstance().user?.also { user ->
                    user.myQuestion!!.question = question
                    user.myQuestion!!.questionCount++
                    EventBusHelper.post(UpdateSpecificQuestionEvent(questionEntity))
                }
                updateTitleCount()
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * Offers edit and delete for a question at its adapter position.
     */
    private fun menuSpecificQuestion(pos: Int, question: QuestionEntity) {
        MoreDialog.Builder(this)
            .addEditItem {
                updateSpecificQuestion(pos, question)
            }
            .addDeleteItem {
                deleteSpecificQuestion(pos, question)
            }
            .cancelButton()
            .build()
            .show()
    }

    /**
     * No request is sent when the text is unchanged; a new entity carries the edit, so the listed
     * item keeps its old text until the server accepts the change.
     */
    private fun updateSpecificQuestion(pos: Int, question: QuestionEntity) {
        val title = string(com.ralrofen.common.R.string.label_add_specific_questions_title)
        val hint = string(com.ralrofen.common.R.string.edit_profile_specific_questions_hint)
        EditProfileContentDialog(
            this,
            title,
            2000,
            defaultText = question.question,
            minLimit = int(com.ralrofen.common.R.integer.headline_min_limit), hint = hint, showEdit = true, mediasLimit = 1,
            positiveButtonAction1 = {
                if (question.question != it) {
                    val updatedQuestion = QuestionEntity()
                    updatedQuestion.questionId = question.questionId
                    updatedQuestion.question = it
                    updateSpecificQuestionRequest(pos, updatedQuestion)
                }
            },
            isEdit = true
        ).show()
    }

    /**
     * Deletion runs only after the confirm button is tapped.
     */
    private fun deleteSpecificQuestion(pos: Int, question: QuestionEntity) {
        CustomAlertDialog(
            this,
            content = string(com.ralrofen.common.R.string.delete_specific_question),
            negativeButtonText = string(com.ralrofen.common.R.string.label_cancel),
            positiveButtonText = string(com.ralrofen.libs.R.string.label_delete),
            delDialogClose = {},
            showCheckbox = false,
            positiveButtonAction = {
                ApiService.api.delSpecificQuestion(question.questionId).compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(null, {
                        // The question and its wrapper are both removed at pos, so
                        // getWrapper(index) keeps matching adapter positions.
                        specificQuestionsAdapter.removeQuestion(pos)
                        specificQuestionsAdapter.controller.removeWrapper(pos)
                        UserManager.getInstance().user?.also { user ->
                            val myQuestion = user.myQuestion!!
                            // The cached summary follows the new first question; for example,
                            // deleting position 0 of three sets the text to the former second
                            // question and the count to 2, and an emptied list gives empty text
                            // and 0.
                            val newFirstQuestion = specificQuestionsAdapter.getQuestion(0)
                            myQuestion.question = newFirstQuestion?.question.orEmpty()
                            myQuestion.questionCount = specificQuestionsAdapter.itemCount
                            EventBusHelper.post(UpdateSpecificQuestionEvent(question))
                        }
                        updateTitleCount()
                    }, {
                        ToastUtils.textToast(it.message)
                    }))

            }
        ).show()
    }

    /**
     * Edits use the same endpoint as adding, with the existing questionId also sent; on success
     * the text is changed in place at pos and only that row is redrawn.
     */
    internal fun updateSpecificQuestionRequest(pos: Int, questionEntity: QuestionEntity) {
        ApiService.api.addSpecificQuestion(questionEntity.question, questionEntity.questionId)
            .compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber(null, {
                specificQuestionsAdapter.getQuestion(pos)?.also { question ->
                    question.question = questionEntity.question
                }
                specificQuestionsAdapter.notifyItemChanged(pos)
                UserManager.getInstance().user?.also { user ->
                    user.myQuestion!!.question = questionEntity.question
                    EventBusHelper.post(UpdateSpecificQuestionEvent(questionEntity))
                }
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * The title click handler is set again on every call and scrolls the page back to the top.
     */
    internal fun updateTitleCount() {
        tvTitle.text =
            "${string(if (externalUserId == mySelf!!.userId) com.ralrofen.common.R.string.label_add_specific_questions_title else com.ralrofen.common.R.string.label_specific_questions_title)} (${specificQuestionsAdapter.itemCount})"
        tvTitle.click {
            nsvRoot.scrollTo(0, 0)
        }
        // An empty list reopens the add dialog, and closing that dialog while still empty finishes
        // the page, so the owner cannot stay on an empty page.
        if (specificQuestionsAdapter.itemCount == 0) {
            addSpecificQuestion()
        }
    }

    /**
     * Hides the keyboard on touches outside the input and the post button, then lets the touch go
     * through as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        hideInputWhenTouchOtherView(this, ev, arrayListOf(etSpecificComment, tvQcPost))
        return super.dispatchTouchEvent(ev)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateUserStateEvent) {
        // setIsBlock is called for the profile owner with the state the event carries, if any.
        if (event.userId == externalUserId && event.isBlocked != -1) {
            specificQuestionsAdapter.setIsBlock(event.isBlocked == 1)
        }
        // Every listed comment by the same user takes the new block flag, and the whole list is
        // redrawn because any row may hold such a comment.
        specificQuestionsMap.forEach { (_, comments) ->
            comments.forEach {
                if (it.authorId == event.userId) {
                    it.isBlocked = event.isBlocked == 1
                }
            }
        }
        specificQuestionsAdapter.notifyDataSetChanged()
    }

    /**
     * Unregisters from EventBus and releases the keyboard listener before the activity is torn
     * down.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        softKeyBoardListener?.destroy()
        super.onDestroy()
    }

    /**
     * Back presses go through the same leave confirmation as the toolbar back icon.
     */
    override fun onBackPressed() {
        showBackDialog()
    }
}
