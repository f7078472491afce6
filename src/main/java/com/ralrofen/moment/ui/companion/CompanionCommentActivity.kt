/*
 * Shows the comment thread of one companion post and lets the user add comments or replies, delete
 * them, and block or report their authors. initView reads the intent extras and resolves `id`. It
 * sets up the refresh layout and adapter, requests page 1, wires the input box and registers on
 * the event bus. Each page from httpRequest lands in CompanionCommentAdapter, which binds every
 * comment with its own nested ReplyAdapter. When a request follows a reset, the comment total is
 * rebuilt from the loaded data, kept either in companionEntity.commentsCnt or in commentCount
 * depending on isFromNotification, and shown by refreshTitleCount. Posting, deleting and block
 * events adjust that same counter, and emptyRefresh reloads the list once it becomes empty.
 */
package com.ralrofen.moment.ui.companion

import com.alibaba.android.arouter.facade.annotation.Route
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.CompanionCommentEntity
import com.ralrofen.common.data.entity.CompanionCommentReplyEntity
import com.ralrofen.common.data.entity.CompanionEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CompanionCommentEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.net.subscriber.HttpResultSubscriberExt
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.view.nachos.NachoTextView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.moment.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import java.util.Locale
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registered with ARouter under this path. Callers pass KEY_COMPANION_ID and
 * KEY_FROM_NOTIFICATION. Unless the screen comes from a notification, they must also pass a
 * serializable KEY_COMPANION.
 */
@Route(path = "/moment/companionCommentList")
class CompanionCommentActivity : BaseActivity() {

    /**
     * Read from the intent but used only when isFromNotification is true; otherwise `id` comes
     * from companionEntity.
     */
    private lateinit var companionId: String

    /**
     * Chooses which counter holds the comment total: commentCount when true,
     * companionEntity.commentsCnt when false. Every counting branch in this class checks it first.
     */
    internal var isFromNotification = false

    /**
     * Initialized only when the screen is not opened from a notification, so any access while
     * isFromNotification is true throws UninitializedPropertyAccessException; all reads here sit
     * behind that check.
     */
    internal lateinit var companionEntity: CompanionEntity


    override fun getLayoutId(): Int = R.layout.activity_companion_comments

    private val dataLoadingView: DataLoadingView by bind(R.id.dataLoading)
    private val refreshLayout: SmartRefreshLayout by bind(R.id.smartRefresh)
    private val recycler: RecyclerView by bind(R.id.dataList)
    /**
     * Its data list is the working copy of the thread. Posting, block handling and reply merging
     * change it in place and then call a notify method themselves.
     */
    internal lateinit var companionCommentAdapter: CompanionCommentAdapter

    /**
     * Last page requested by load-more. It is reset to 1 by refresh and emptyRefresh, and
     * decremented again when a load-more request fails.
     */
    private var pageNum = 1

    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    private lateinit var title: TextView
    /**
     * Used only in notification mode: top-level comments plus their replyCnt, the same rule
     * companionEntity.commentsCnt follows in the other mode.
     */
    internal var commentCount: Int = 0 //评论总数

    /**
     * Becomes true after the first successful response. Before that a failure replaces the screen
     * with the error view; afterwards a failure only rolls back pageNum.
     */
    private var isInit = false

    override fun initView() {
        // The back arrow goes through the same draft check as the hardware back button.
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            showBackDialog()
        }
        title = toolbar.center("COMMENTS")
        title.click { recycler.scrollToPosition(0) }
        // A missing extra becomes an empty string rather than null.
        companionId = intent.getStringExtra("KEY_COMPANION_ID") ?: ""
        isFromNotification = intent.getBooleanExtra("KEY_FROM_NOTIFICATION", false)
        if (!isFromNotification) {
            // Precondition: outside notification mode the extra must be a CompanionEntity; a
            // missing or different value makes this cast throw.
            companionEntity = intent.getSerializableExtra("KEY_COMPANION") as CompanionEntity
            // Zeroed because the first response adds the loaded comments and replies to it;
            // starting from the passed-in count would count them twice.
            companionEntity.commentsCnt = 0
        }
        // `id` identifies the companion in every API call and posted event, so it must be set
        // before httpRequest runs a few lines below.
        id = if (isFromNotification) companionId else companionEntity.companionId

        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)

        // Both gestures stay off until a non-empty page arrives; httpRequest turns them on.
        setCanRefreshOrLoadMore(false)

        refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Resetting the flag and the counter makes the response rebuild the total from
                // scratch instead of adding to the old value.
                isFirstRequest = true
                pageNum = 1
                if (isFromNotification) {
                    commentCount = 0
                } else {
                    companionEntity.commentsCnt = 0
                }
                httpRequest(1)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Advanced before the request; onFailed in httpRequest undoes it if the page fails
                // to load.
                pageNum++
                httpRequest(pageNum)
            }
        })
        setRefreshHeaderAndFooter(
            baseRefreshHeader as RefreshHeader,
            baseRefreshFooter as RefreshFooter
        )
        recycler.layoutManager = LinearLayoutManager(this)
        companionCommentAdapter = CompanionCommentAdapter()
        // Starting from an empty list makes httpRequest show the full-screen loading view for the
        // first page.
        companionCommentAdapter.setList(mutableListOf())
        recycler.adapter = companionCommentAdapter
        httpRequest(1)
        initInputComment()
        // Registered after the adapter exists because onUpdateUserStateEvent reads
        // companionCommentAdapter, a lateinit property.
        EventBusHelper.register(this)
        refreshTitleCount()
    }

    /**
     * Formats the title from whichever counter is active. For example, 3 gives "COMMENTS (3)", 1
     * gives the singular "COMMENT (1)", and 0 or any negative value shows the bare "COMMENTS".
     */
    internal fun refreshTitleCount() {
        if (!isFromNotification) {
            if (companionEntity.commentsCnt > 1) {
                title.text = "COMMENTS (${companionEntity.commentsCnt})"
            } else if (companionEntity.commentsCnt > 0) {
                title.text = "COMMENT (${companionEntity.commentsCnt})"
            } else {
                title.text = "COMMENTS"
            }
        } else {
            if (commentCount > 1) {
                title.text = "COMMENTS ($commentCount)"
            } else if (commentCount > 0) {
                title.text = "COMMENT ($commentCount)"
            } else {
                title.text = "COMMENTS"
            }
        }


    }

    internal lateinit var id: String
    /**
     * Loads one page of top-level comments. Page 1 replaces the list; later pages append only
     * comments whose commentId is not already present. An empty page ends paging. If the list is
     * also empty, the empty view is shown.
     */
    internal fun httpRequest(startPageNum: Int) {
        // The blocking loader appears only when nothing is on screen, so refresh and load-more
        // keep the current list visible.
        if (companionCommentAdapter.data.isEmpty()) {
            dataLoadingView.showLoading()
        }
        ApiService.api.getCompanionCommentList(id, startPageNum)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                onSuccess = {
                    dataLoadingView.showContentView()
                    if (it.isEmpty()) {
                        // The empty view is shown only when there are no comments at all; an empty
                        // later page just turns off load-more.
                        if (companionCommentAdapter.data.isEmpty()) {
                            companionCommentAdapter.removeEmptyView()
                            companionCommentAdapter.setEmptyView(getCommentsEmptyView())
                        }
                        // Only load-more is switched off; the next non-empty page turns both
                        // gestures back on through setCanRefreshOrLoadMore(true).
                        refreshLayout.setEnableLoadMore(false)
                    } else {
                        companionCommentAdapter.removeEmptyView()
                        if (startPageNum == 1) {
                            companionCommentAdapter.setList(it)
                        } else {
                            // Drops items already in the list by commentId. For example, with
                            // loaded ids {a, b} and a page returning {b, c}, only c is appended.
                            val filterList =
                                it.filter { data ->
                                    companionCommentAdapter.data.none { originalData ->
                                        originalData.commentId == data.commentId
                                    }
                                }
                            companionCommentAdapter.addData(filterList)
                        }
                        //列表有值的时候才可上划、下滑
                        setCanRefreshOrLoadMore(true)
                    }
                    isInit = true
                    companionCommentAdapter.notifyDataSetChanged()
                    //刷新list的数据，及list中每个数据下的replayCnt之和
                    if (isFirstRequest) {
                        // Adds only this page to the total: each comment counts 1 plus its
                        // replyCnt. For example, two comments with replyCnt 3 and 0 give 5. Later
                        // pages arrive with isFirstRequest false and are not added.
                        if (!isFromNotification) {
                            for (i in it) {
                                companionEntity.commentsCnt += i.replyCnt
                            }
                            companionEntity.commentsCnt += it.size
                        } else {
                            for (i in it) {
                                commentCount += i.replyCnt
                            }
                            commentCount += it.size
                        }
                        refreshTitleCount()
                        isFirstRequest = false
                    }
                },
                onFailed = {
                    if (!isInit) {
                        // Before any success, the whole screen switches to the error view, and its
                        // retry handler is built from this activity.
                        dataLoadingView.showErrorView(onClick = CompanionCommentActivityHttpRequestRetry(this))
                    } else {
                        if (startPageNum > 1) {
                            // Rolls back the increment made in onLoadMore, so the next load-more
                            // asks for the same page again.
                            pageNum--
                        }
                    }
                },
                onFinish = {
                    refreshLayout.finishLoadMore()
                    refreshLayout.finishRefresh()
                }
            ))
    }

    internal val etComment: NachoTextView by bind(R.id.et_comment)
    private val tvPost: TextView by bind(R.id.tv_post)

    private fun initInputComment() {
        tvPost.setTextColor(color(this, com.ralrofen.common.R.color.color_888888))
        etComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Enables Post when the trimmed text is non-empty, unless all it holds is the reply
            // mention. For example, with replyTemp "@BOB", the text "@BOB" leaves an empty
            // remainder and stays disabled, while "@BOB hi" enables Post.
            override fun afterTextChanged(s: Editable?) {
                val length = s?.trim().toString().length
                if (length > 0) {
                    tvPost.setEnabled(true)
                    tvPost.setTextColor(color(this@CompanionCommentActivity, com.ralrofen.common.R.color.text_theme))
                    val text = s?.trim().toString()
                    // The emptiness check matters because any string contains the empty string,
                    // and outside reply mode replyTemp is empty.
                    if (replyTemp.isNotEmpty() && text.contains(replyTemp)) {
                        val tem = text.replaceFirst(replyTemp, "")
                        if (tem.isEmpty()) {
                            tvPost.setEnabled(false)
                            tvPost.setTextColor(
                                color(
                                    this@CompanionCommentActivity,
                                    com.ralrofen.common.R.color.color_888888
                                )
                            )
                        }
                    }
                } else {
                    tvPost.setEnabled(false)
                    tvPost.setTextColor(color(this@CompanionCommentActivity, com.ralrofen.common.R.color.color_888888))
                }

            }

        })
        etComment.filters = arrayOf(LengthInputFilter(500))

        tvPost.click {
            // postComment runs only from the callback that needVerify receives, never directly
            // from the click.
            needVerify {
                postComment()
            }
        }
    }

    /**
     * The comment currently being replied to. A post counts as a reply only while this is non-null
     * and the text still contains replyTemp.
     */
    internal var commentEntity: CompanionCommentEntity? = null

    /**
     * Deleting the mention from the input turns the next post into a top-level comment, even
     * though commentEntity is still set.
     */
    private fun reallyReply(content: String): Boolean {
        return commentEntity != null && content.contains(replyTemp)
    }

    /**
     * Sends the input as a comment or reply, then updates the list, the counter and the title
     * locally instead of reloading.
     */
    internal fun postComment() {
        var content = etComment.text.trim().toString()
        val isReply = reallyReply(content)
        if (isReply) {
            // Only the first mention is removed, and the rest is not trimmed again. For example,
            // "@BOB nice" is sent as " nice".
            content = content.replaceFirst(replyTemp, "")
        }
        ApiService.api.postCompanionComment(
            id, content, parentCommentId = if (isReply) commentEntity?.commentId else null
        ).compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriberExt(
                    onSuccess = { commentId ->
                        companionCommentAdapter.removeEmptyView()
                        if (isReply) {
                            // A new reply is shown only if its parent comment is still in the
                            // list. Otherwise it is posted, but no local item, count change or
                            // event follows.
                            if (companionCommentAdapter.data.isNotEmpty()) {
                                val firstOrNull =
                                    companionCommentAdapter.data.firstOrNull { it.commentId == commentEntity?.commentId }
                                if (firstOrNull != null) {
                                    val replies = firstOrNull.replies
                                    val entity = CompanionCommentReplyEntity(
                                        content,
                                        replyId = commentId,
                                        companionId = id,
                                        commentId = commentEntity?.commentId ?: ""
                                    )
                                    // The author fields come from the signed-in user so the new
                                    // item renders without a refetch; `created` is stored in epoch
                                    // seconds.
                                    val user = UserManager.getInstance().user
                                    if (user != null) {
                                        entity.username = user.username
                                        entity.avatarThumb = user.avatar
                                        entity.avatar = user.avatar
                                        entity.userId = user.userId
                                        entity.membership = user.member
                                        entity.created = (System.currentTimeMillis() / 1000).toInt()
                                    }
                                    replies.add(0, entity)
                                    firstOrNull.replyCnt += 1
                                    // The block handler posts this event with false and the number
                                    // removed, so the flag separates additions from removals.
                                    EventBusHelper.post(CompanionCommentEvent(id, true, 1))
                                    if (!isFromNotification) {
                                        companionEntity.commentsCnt += 1
                                    } else {
                                        commentCount += 1
                                    }
                                    refreshTitleCount()
                                    // Redraws only the parent row, so convert rebuilds its reply
                                    // list with the new reply at the top.
                                    companionCommentAdapter.notifyItemChanged(
                                        companionCommentAdapter.data.indexOfFirst { it.commentId == firstOrNull.commentId })
                                }
                            }
                        } else {
                            val entity = CompanionCommentEntity(
                                content,
                                commentId = commentId,
                                companionId = id
                            )
                            val user = UserManager.getInstance().user
                            if (user != null) {
                                entity.username = user.username
                                entity.avatarThumb = user.avatar
                                entity.avatar = user.avatar
                                entity.userId = user.userId
                                entity.membership = user.member
                                entity.created = (System.currentTimeMillis() / 1000).toInt()
                            }
                            EventBusHelper.post(CompanionCommentEvent(id, true, 1))
                            if (!isFromNotification) {
                                companionEntity.commentsCnt += 1
                            } else {
                                commentCount += 1
                            }
                            refreshTitleCount()
                            // An empty list is replaced with setList and a full notify so the
                            // empty view goes away; otherwise the comment is inserted at position
                            // 0.
                            if (companionCommentAdapter.data.isEmpty()) {
                                companionCommentAdapter.setList(listOf(entity))
                                companionCommentAdapter.notifyDataSetChanged()
                            } else {
                                companionCommentAdapter.data.add(0, entity)
                                companionCommentAdapter.notifyItemInserted(0)
                            }

                        }
                        etComment.setText("")
                    },
                    onFailed = CommentRequestError,
                    key = "commentId"
                )
            )
    }


    private var replyTemp = ""


    /**
     * True while the next successful page should rebuild the comment total; it is cleared right
     * after that page is counted.
     */
    private var isFirstRequest = true
    /**
     * 根据评论获取回复 & 添加回复
     */
    internal fun getCompanionRepliesByComment(commentEntity: CompanionCommentEntity) {
        // Assumes 10 replies per page and requests the page after those already loaded. For
        // example, 0 loaded gives page 1, 10 gives page 2, and 13 also gives page 2; the replyId
        // filter below drops the overlap.
        val startPageNum =
            if (commentEntity.replies.size % 10 == 0) {
                (commentEntity.replies.size / 10) + 1
            } else {
                (commentEntity.replies.size / 10) + 1
            }
        ApiService.api.getCompanionCommentReplyList(commentEntity.commentId, startPageNum)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    onSuccess = {

                        if (it.list.isNotEmpty()) {
                            // Matches adapter items by commentId rather than changing the
                            // argument, so the replies go into whatever instance the list
                            // currently holds. No notify happens here; the follow-up runs in
                            // onFinish through ExpandRepliesFinish.
                            val first = companionCommentAdapter.data
                            if (first.isNotEmpty()) {
                                for (cmt in first) {
                                    if (cmt.commentId == commentEntity.commentId) {
                                        val noContainList = it.list.filter { new ->
                                            cmt.replies.none { old ->
                                                old.replyId == new.replyId
                                            }
                                        }

                                        cmt.replies.addAll(noContainList)
                                        cmt.replyCnt = cmt.replyCnt
                                    }
                                }
                            }
                        }

                    },
                    onFailed = {
                        CommentRequestError(it)
                    },
                    onFinish = {
                        ExpandRepliesFinish(commentEntity, this)()
                    }
                )
            )
    }


    /**
     * 撤销点评
     */

    private fun deleteCommentRequest(commentId: String, parentCommentId: String?) {
        // parentCommentId is null for a top-level comment. It is passed with commentId and the
        // response to DeleteCommentSuccess, which handles the local update.
        ApiService.api.deleteCompanionComment(commentId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    onSuccess = {
                        DeleteCommentSuccess(parentCommentId, this, commentId)(it)
                    },
                    onFailed = CommentRequestError
                )
            )
    }

    /**
     * Nothing is deleted unless the user confirms in this dialog; only the positive button sends
     * the request.
     */
    internal fun deleteComment(commentId: String, parentCommentId: String?) {
        CustomAlertDialog(
            this,
            message = string(com.ralrofen.common.R.string.delete_blog_moment_comments_tips),
            negativeText = string(com.ralrofen.libs.R.string.label_CANCEL),
            positiveText = string(com.ralrofen.common.R.string.label_YES),
            onNegativeClick = DeleteCommentNoop, onPositiveClick = {
                deleteCommentRequest(commentId, parentCommentId)
            }
        ).show()
    }


    /**
     * 上滑下滑
     */
    private fun setCanRefreshOrLoadMore(canDo: Boolean) {
        // Refresh and load-more are always switched together here. Only the empty-page path in
        // httpRequest turns off load-more alone.
        with(refreshLayout) {
            setEnableRefresh(canDo)
            setEnableLoadMore(canDo)
        }
    }

    private fun setRefreshHeaderAndFooter(
        header: RefreshHeader,
        footer: RefreshFooter
    ) {
        // Any refresh in progress is finished before the header and footer are swapped.
        if (refreshLayout.isRefreshing) {
            refreshLayout.finishRefresh()
        }
        with(refreshLayout) {
            setRefreshHeader(header)
            setRefreshFooter(footer)
        }
    }


    private fun getCommentsEmptyView(): View {
        return UIHelper.inflate(this, R.layout.layout_companion_comment_empty)
    }

    /**
     * Hides the keyboard when a touch lands outside the input box and Post button, then passes the
     * event on as usual, so taps still reach their views.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {

        hideInputWhenTouchOtherView(
            this,
            ev,
            mutableListOf<TextView>(etComment, tvPost)
        )
        return super.dispatchTouchEvent(ev)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Only isBlocked == 1 is handled; any other value leaves the thread unchanged.
        val isBlocked = event.isBlocked == 1
        if (isBlocked) {
            if (!isFromNotification) {
                //1.屏蔽了companion owner
                if (companionEntity.userId == event.userId) {
                    finish()
                    return
                }
            }
            var commentUserBlockCount = 0
            //2.屏蔽了该用户的comments
            companionCommentAdapter.data.forEach {
                if (it.userId == event.userId) {
                    // Each blocked comment counts itself plus its replyCnt, the same rule used to
                    // build the total. For example, two comments with replyCnt 3 and 0 give 5.
                    commentUserBlockCount += 1 + it.replyCnt
                }
            }

            if (commentUserBlockCount > 0) {
                companionCommentAdapter.data.removeAll { commentData ->
                    CommentByUserMatcher(event)(commentData)
                }
                companionCommentAdapter.notifyDataSetChanged()
            }
            //3.屏蔽了该用户的reply
            var replyUserBlockCount = 0
            // Runs after the blocked comments are removed, so it counts only loaded replies by
            // that user that are still left in other comments.
            companionCommentAdapter.data.forEach { commentData ->
                commentData.replies.forEach { replyData ->
                    if (replyData.userId == event.userId) {
                        replyUserBlockCount++
                    }
                }
            }
            if (replyUserBlockCount > 0) {
                companionCommentAdapter.data.forEach { commentData ->
                    commentData.replies.removeAll {
                        ReplyByUserMatcher(event)(it)
                    }
                }
            }

            if (replyUserBlockCount > 0) {
                companionCommentAdapter.data.removeAll { commentData ->
                    CommentByUserMatcher(event)(commentData)
                }
                companionCommentAdapter.notifyDataSetChanged()
            }
            // The removed total is posted with false and subtracted from the active counter. For
            // example, 5 from comments plus 2 replies lowers the count by 7.
            val blockedCommentCount = commentUserBlockCount + replyUserBlockCount
            if (blockedCommentCount > 0) {
                //更新comment Count
                EventBusHelper.post(CompanionCommentEvent(id, false, blockedCommentCount))
                if (!isFromNotification) {
                    companionEntity.commentsCnt =
                        companionEntity.commentsCnt - commentUserBlockCount - replyUserBlockCount
                } else {
                    commentCount = commentCount - commentUserBlockCount - replyUserBlockCount
                }
                refreshTitleCount()
            }
            // If blocking emptied the list, emptyRefresh reloads it from page 1.
            emptyRefresh()
        }
    }

    /**
     * Does nothing while comments remain. Otherwise it resets the paging and the counter, just
     * like a pull-to-refresh, so the reload either shows the empty view or rebuilds the total.
     */
    internal fun emptyRefresh() {
        if (companionCommentAdapter.data.isEmpty()) {
            pageNum = 1
            isFirstRequest = true
            if (isFromNotification) {
                commentCount = 0
            } else {
                companionEntity.commentsCnt = 0
            }
            httpRequest(1)
        }
    }

    /**
     * The first dialog callback passes its string, or "" when null, with uid to BlockUserRequest;
     * the third callback opens the report screen.
     */
    internal fun blockUser(uid: String) {
        BlockUserDialog(this, {
            BlockUserRequest(uid, this)(it.orEmpty())
        }, null, {
            report(uid)
        }).show()
    }


    fun report(uid: String) {
        // Opens the report screen with a postcard built by ReportUserPostcard from uid and this
        // activity.
        go("/setting/report_feedback", this, param = ReportUserPostcard(uid, this))
    }

    override fun onBackPressed() {
        showBackDialog()
    }

    /**
     * A draft that is blank after trimming closes the screen at once; otherwise the dialog's left
     * action closes it.
     */
    fun showBackDialog() {
        if (etComment.text.trim().isEmpty()) {
            finish()
        } else {
            CustomAlertDialog.getCommentTipsDialog(this, leftAction = {
                finish()
            }).show()
        }
    }

    /**
     * An inner class, so binding can read replyTemp, etComment and the activity's request methods
     * directly.
     */
    inner class CompanionCommentAdapter :
        BaseQuickAdapter<CompanionCommentEntity, BaseViewHolder>(R.layout.item_companion_detail_comment) {


        override fun convert(holder: BaseViewHolder, item: CompanionCommentEntity) {
            val avatar: ImageView = holder.getView(R.id.ivAvatar)
            val name: TextView = holder.getView(R.id.tvName)
            val content: ExpandableTextView =
                holder.getView(R.id.tv_item_detail_comment_content)
            val more: ImageButton = holder.getView(R.id.ibMore)
            val replyTv: TextView = holder.getView(R.id.tvReply)
            val expandText: TextView = holder.getView(R.id.tvExpand)
            val hideTv: TextView = holder.getView(R.id.tvHideReplies)
            val replyRecycler: RecyclerView = holder.getView(R.id.recyclerReply)
            val lav: LottieAnimationView = holder.getView(R.id.loading_progress)
            val expandDivider: View = holder.getView(R.id.viewExpandDivider)
            val replyDivider: View = holder.getView(R.id.viewReplyDivider)
            val blog = item

            // Hidden authors get the placeholder drawable; otherwise the thumbnail is used,
            // falling back to the full avatar when the thumbnail is empty.
            val avatarImage = when {
                blog.needHidden() -> com.ralrofen.common.R.drawable.hidden_circle
                blog.avatarThumb.isEmpty() -> blog.avatar
                else -> blog.avatarThumb
            }
            avatar.load(
                avatarImage,
                "option_circle",
                false,
                com.ralrofen.common.R.drawable.svg_man_circle,
                com.ralrofen.common.R.drawable.svg_man_circle
            )
            name.text =
                StringUtils.deleteSugar(blog.username).uppercase(Locale.ROOT)
            if (blog.needHidden()) {
                name.setTextColor(color(name, com.ralrofen.common.R.color.color_888888))
            } else {
                name.setTextColor(color(name, com.ralrofen.libs.R.color.text_theme))
            }
            listOf(avatar, name).clicks(ProfileClickAction(item, this))

            more.click(MoreClickAction(this, blog, this@CompanionCommentActivity))

            // The user cannot reply to their own comment, so the Reply button is hidden for it.
            if (blog.isSelf) {
                replyTv.gone()
            } else {
                replyTv.visible()
                replyTv.click(VerifiedReplyClick(this@CompanionCommentActivity, blog, this))
            }

            content.setOriginalText(blog.content.replaceBlankLeaveOne("\n"))

            hideTv.click(HideRepliesClick(hideTv, replyDivider, replyRecycler, blog, this, expandDivider, expandText))
            setExpandText(expandDivider, expandText, blog)
            // The reply area shows only when replies are loaded; replyCnt alone does not show it.
            // A new ReplyAdapter is built over the comment's replies list on each bind.
            if (blog.replies.size <= 0) {
                replyRecycler.gone()
                replyDivider.gone()
                hideTv.gone()
            } else {
                replyRecycler.visible()
                replyDivider.visible()
                hideTv.visible()
                if (blog.replies.size == 1) {
                    hideTv.text = string(com.ralrofen.common.R.string.label_hide_reply)
                } else {
                    hideTv.text = string(com.ralrofen.common.R.string.label_hide_replies)
                }
                val replyAdapter = ReplyAdapter()
                replyAdapter.setNewInstance(blog.replies)
                replyAdapter.addChildClickViewIds(R.id.ivAvatar, R.id.tvName)
                replyAdapter.setOnItemChildClickListener { _, view, position ->
                    val replyItem = replyAdapter.getItem(position)
                    when (view.id) {
                        R.id.ivAvatar,
                        R.id.tvName ->
                            goProfile(
                                uid = replyItem.userId,
                                pageFrom = "companion_comment",
                                needHidden = replyItem.needHidden(),
                                context = this@CompanionCommentActivity
                            )
                    }
                }
                replyRecycler.adapter = replyAdapter
                replyRecycler.layoutManager = LinearLayoutManager(replyRecycler.context)
                // Rows are recycled with their RecyclerView, so the spacing decoration is added
                // only once; adding it on every bind would stack the gaps.
                if (replyRecycler.itemDecorationCount <= 0) {
                    replyRecycler.addLinearItemDecoration(
                        space = 16.dp2Px(),
                        includeFirst = true,
                        includeLast = true
                    )
                }
            }
            expandText.click(ExpandRepliesClick(blog, this@CompanionCommentActivity))

            // This runs after the visibility settings above, so while replies load it hides the
            // expand and hide controls in favour of the animation.
            if (blog.isLoading) {
                lav.visible()
                expandText.gone()
                hideTv.gone()
                expandDivider.gone()
                replyDivider.gone()
            } else {
                lav.gone()
            }
        }

        /**
         * Shows how many replies are not loaded yet: replyCnt minus replies.size. For example,
         * with replyCnt 5, 0 loaded shows the "view more" label with 5 and no divider, 2 loaded
         * shows the "more" label with 3 and a divider, and 5 loaded hides it.
         */
        fun setExpandText(
            expandDivider: View,
            expandText: TextView,
            blog: CompanionCommentEntity
        ) {
            if (blog.replyCnt <= 0) {
                expandText.gone()
                expandDivider.gone()
            } else {
                val needShowCnt = blog.replyCnt - blog.replies.size
                if (needShowCnt <= 0) {
                    expandText.gone()
                    expandDivider.gone()
                } else {
                    expandText.visible()
                    if (needShowCnt == blog.replyCnt) {
                        expandDivider.gone()
                        expandText.text = String.format(
                            string(
                                if (needShowCnt == 1) {
                                    com.ralrofen.common.R.string.label_view_more_1_reply
                                } else {
                                    com.ralrofen.common.R.string.label_view_more_xxx_replies
                                }
                            ), needShowCnt
                        )
                    } else {
                        expandDivider.visible()
                        expandText.text = String.format(
                            string(
                                if (needShowCnt == 1) {
                                    com.ralrofen.common.R.string.label_more_1_reply
                                } else {
                                    com.ralrofen.common.R.string.label_more_xxx_replies
                                }
                            ), needShowCnt
                        )
                    }
                }
            }

        }


        fun replyComment(commentEntity: CompanionCommentEntity) {
            val replyC = "@${commentEntity.username}"
            val original = etComment.text.toString().trim()
            val replaceTemp =
                if (original.contains(replyTemp)) {
                    original.replace(replyTemp, "").trim()
                } else {
                    original
                }
            etComment.setText(replaceTemp)
            replyTemp = replyC
            etComment.addChipInsertZero(replyTemp)
            etComment.requestFocus()
            etComment.setSelection(etComment.text.length)
            showSoftInput(this@CompanionCommentActivity, etComment)
        }

    }

    /**
     * A fresh instance is created for each comment row in CompanionCommentAdapter.convert and
     * bound to that comment's replies list.
     */
    inner class ReplyAdapter :
        BaseQuickAdapter<CompanionCommentReplyEntity, BaseViewHolder>(R.layout.item_companion_detail_reply) {
        override fun convert(holder: BaseViewHolder, item: CompanionCommentReplyEntity) {
            val avatar: ImageView = holder.getView(R.id.ivAvatar)
            val name: TextView = holder.getView(R.id.tvName)
            val content: TextView =
                holder.getView(R.id.tv_item_detail_comment_content)
            val deleteIb: ImageButton = holder.getView(R.id.ibDelete)
            val avatarImage = when {
                item.needHidden() -> com.ralrofen.common.R.drawable.hidden_circle
                item.avatarThumb.isEmpty() -> item.avatar
                else -> item.avatarThumb
            }
            avatar.load(
                avatarImage,
                "option_circle",
                false,
                com.ralrofen.common.R.drawable.svg_man_circle,
                com.ralrofen.common.R.drawable.svg_man_circle
            )
            name.text =
                StringUtils.deleteSugar(item.username)
                    .uppercase(Locale.ROOT)
            if (item.needHidden()) {
                name.setTextColor(color(name, com.ralrofen.common.R.color.color_888888))
            } else {
                name.setTextColor(color(name, com.ralrofen.libs.R.color.text_theme))
            }

            // Only the icon differs between one's own replies and other people's; both open
            // ReplyMoreClick, which gets the reply, the activity and this adapter.
            if (item.isSelf) {
                deleteIb.setImageResource(com.ralrofen.common.R.drawable.icon_delete_reply)
            } else {
                deleteIb.setImageResource(com.ralrofen.common.R.drawable.icon_more)
            }

            deleteIb.click(ReplyMoreClick(item, this@CompanionCommentActivity, this))
            content.setText(item.content.replaceBlankLeaveOne("\n"))
        }

    }

    override fun onDestroy() {
        // Matches the registration in initView, so events stop reaching this activity once it is
        // destroyed.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
