/*
 * Shows a bottom-anchored dialog with the paged comments and replies of one timeline item, and
 * lets the user post, reply, delete, block and report. Construction sizes the window, wires the
 * adapter and load-more footer, fetches page one and registers on the event bus, and dismiss
 * unregisters it. Requests go through ApiService with io-to-main scheduling. Each successful
 * change edits commentsAdapter.data in place and then reports a fresh total through
 * commentCountCallback. Blocks made here or arriving as UpdateUserStateEvent both end in
 * blockedRefresh.
 */
package com.ralrofen.moment.tiktok_video.dialog

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.MomentReplyEntity
import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.net.subscriber.HttpResultSubscriberExt
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.moment.R
import com.ralrofen.moment.tiktok_video.adapter.TiktokCommentsAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * commentCountCallback receives top-level comments plus all their loaded replies after each post,
 * delete or block.
 */
class TiktokCommentDialog(
    internal val baseActivity: BaseActivity,
    private val mTimelineId: String,
    private val commentCountCallback: ((Int) -> Unit)
) : Dialog(baseActivity, com.ralrofen.common.R.style.MoreDialog) {
    private val close: ImageView by bind(R.id.iv_close)
    private val rvList: RecyclerView by bind(R.id.rv_list)
    private val smartRefreshLayout: SmartRefreshLayout by bind(R.id.refresh)
    internal val loading: DataLoadingView by bind(R.id.loading)
    private val llPost: LinearLayout by bind(R.id.ll_post)

    /**
     * Page index starting at 1: the load-more listener increments it before requesting, and a
     * failed load-more decrements it so the same page is asked for again.
     */
    private var commentPage: Int = 1
    /**
     * Assigned by initCommentList, which init runs before loadComments, so the network callbacks
     * always find it set.
     */
    internal lateinit var commentsAdapter: TiktokCommentsAdapter

    init {
        setContentView(R.layout.dialog_comment_tiktok)
        window?.run {
            // Zero dim leaves the content behind the dialog undimmed.
            setDimAmount(0f)
            setGravity(Gravity.BOTTOM)
            // Multiplies before dividing, e.g. a 2400 px screen gives 1600 px.
            attributes.height = ScreenUtil.getScreenHeight() * 2 / 3
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        close.click { dismiss() }
        llPost.click {
            context.needVerify {
                // The content dialog's boolean is ignored here, so this path always posts a
                // top-level comment with position 0 and no parent.
                TiktokCommentContentDialog(context, null) { _: Boolean, s: String -> postComment(0, null, s) }.show()
            }
        }
        initCommentList()
        initRefresh()
        loadComments(true)
        // Paired with the unregister in dismiss.
        EventBusHelper.register(this)
    }

    private fun initRefresh() {
        val header = BaseListRefreshHeader(context)
        val footer = BaseListRefreshFooter(context)
        if (smartRefreshLayout.isRefreshing) {
            smartRefreshLayout.finishRefresh()
        }
        smartRefreshLayout.setRefreshHeader(header)
        smartRefreshLayout.setRefreshFooter(footer)
        // Pull-to-refresh is off, so the list is only reloaded from page one at construction and
        // grows through the load-more footer.
        smartRefreshLayout.setEnableRefresh(false)
        smartRefreshLayout.setOnLoadMoreListener { commentPage++; loadComments(false) }
    }

    /**
     * A null parentCommentId posts a top-level comment; otherwise position must be the adapter
     * index of that parent. The success callback receives the value read under key "commentId".
     */
    internal fun postComment(position: Int, parentCommentId: String?, content: String) {
        baseActivity.showLoading()
        ApiService.api.addTimelineComment(mTimelineId, content, parentCommentId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriberExt(baseActivity, { updateComments(position, parentCommentId, it, content) }, {
                // The error path dismisses the loading here, while the success path leaves that to
                // updateComments.
                ToastUtils.textToast(it.message)
                baseActivity.dismissLoading()
            },
                key = "commentId"
            ))
    }

    /**
     * Builds the new entry locally from the current user instead of reloading the page.
     */
    private fun updateComments(position: Int, parentCommentId: String?, commentId: String, content: String) {
        if (parentCommentId != null) {
            val momentReplyEntity = MomentReplyEntity()
            // With no current user the entity is added with none of these fields set, not even the
            // commentId.
            UserManager.getInstance().user?.run {
                momentReplyEntity.username = this.username
                momentReplyEntity.avatarThumb = this.avatar
                momentReplyEntity.avatar = this.avatar
                momentReplyEntity.userId = this.userId
                momentReplyEntity.commentId = commentId
                momentReplyEntity.atCommentId = parentCommentId
                momentReplyEntity.commentContent = content
            }
            // The reply goes to the front of the parent's replies and only that row is rebound.
            commentsAdapter.data[position].replies.add(0, momentReplyEntity)
            commentsAdapter.notifyItemChanged(position)
        } else {
            val bean = TimeLineCommentEntity()
            UserManager.getInstance().user?.run {
                bean.username = this.username
                bean.avatarThumb = this.avatar
                bean.avatar = this.avatar
                bean.userId = this.userId
                bean.timelineId = mTimelineId
                bean.commentContent = content
                bean.commentId = commentId
            }
            // New top-level comments are inserted at index 0 and scrolled into view.
            commentsAdapter.addData(0, bean)
            rvList.scrollToPosition(0)
        }
        baseActivity.dismissLoading()
        updateCommentCount()
    }

    /**
     * Example: three loaded comments with 2, 0 and 1 replies give 3 + 3 = 6; unloaded pages are
     * not counted.
     */
    internal fun updateCommentCount() = commentCountCallback(commentsAdapter.data.size + commentsAdapter.data.sumOf { it.replies.size })

    private fun loadComments(isRefresh: Boolean) {
        if (isRefresh) {
            loading.showLoading()
            commentPage = 1
        }
        // Pages of 10; on error a first load shows the error view and a load-more rolls the page
        // back, and on completion both refresh indicators stop.
        ApiService.api.getTimelineComment(mTimelineId, commentPage, 10, true)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(error = {
                if (isRefresh) loading.showErrorView() else commentPage--
            }, complete = {
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
            }, next = {
                if (isRefresh) {
                    // A first load replaces the list; later pages are appended.
                    commentsAdapter.setList(it)
                    loading.showContentView()
                } else {
                    commentsAdapter.addData(it)
                }
            }))
    }

    private fun initCommentList() {
        // The first lambda opens the reply dialog for a comment and posts under it only when that
        // dialog reports a reply, otherwise top-level; the second opens the more menu for a single
        // reply.
        commentsAdapter = TiktokCommentsAdapter(
            {position, comment -> TiktokCommentContentDialog(context, comment) { isReply, s -> if (isReply) postComment(position, comment.commentId, s) else postComment(position, null, s) }.show() },
            { reply -> clickCommentMore(null, reply)}
        ).apply {
            // Only these child view ids reach the listener below.
            addChildClickViewIds(R.id.ib_item_detail_comment_more, R.id.iv_item_detail_comment_avatar, R.id.tv_item_detail_comment_name, R.id.tvExpand, R.id.tvHideReplies)
            setOnItemChildClickListener { adapter, view, position ->
                val item = adapter.getItem(position) as TimeLineCommentEntity
                when(view.id) {
                    R.id.ib_item_detail_comment_more -> clickCommentMore(item, null)
                    R.id.iv_item_detail_comment_avatar -> {
                        item.isBlocked.run {
                            if (this) {
                                ToastUtils.textToast(com.ralrofen.common.R.string.you_blocked_this_user)
                                // The avatar is blocked for users already blocked, while the name
                                // click below opens the profile without this check.
                                return@setOnItemChildClickListener
                            }
                        }
                        goProfile(userIdFrom = item.userId, from = "Moments", hiddenForbidden = item.needHidden(), context = context)
                    }
                    R.id.tv_item_detail_comment_name -> goProfile(userIdFrom = item.userId, from = "Moments", hiddenForbidden = item.needHidden(), context = context)
                    R.id.tvExpand, R.id.tvHideReplies -> {
                        // Toggles the reply visibility flag and rebinds just that row.
                        item.isHideReplies = item.isHideReplies == false
                        commentsAdapter.notifyItemChanged(position)
                    }
                }
            }
        }

        val commentEmptyView: View = UIHelper.inflate(context, R.layout.layout_tiktok_comment_empty)
        // Shown whenever the adapter data is empty.
        commentsAdapter.setEmptyView(commentEmptyView)
        rvList.adapter = commentsAdapter
        rvList.layoutManager = LinearLayoutManager(rvList.context)
    }

    private fun clickCommentMore(comment: TimeLineCommentEntity?, reply: MomentReplyEntity?) {
        // The comment wins when both are given; with neither the userId is empty.
        val userId = when {
            comment != null -> comment.userId
            reply != null -> reply.userId
            else -> ""
        }
        // Throws if no user is logged in.
        val isMine = UserManager.getInstance().user!!.userId == userId
        MoreDialog.Builder(context).apply {
            // Own entries offer delete behind a confirmation; others offer block and report.
            if (isMine) {
                addDeleteItem {
                    CustomAlertDialog(
                        context,
                        text = R.string.delete_blog_videos_comments_tips.string(),
                        leftBtnText = com.ralrofen.libs.R.string.label_CANCEL.string(),
                        rightBtnText = com.ralrofen.common.R.string.label_YES.string(),
                        onLeftCLick = {},
                        onRightCLick = { deleteComment(comment, reply) })
                        .show()
                }
            } else {
                addBlockItem { blockComment(userId) }
                addReportItem { reportComment(userId) }
            }
        }.cancelButton().build().show()
    }

    private fun blockComment(userId: String) {
        // The trailing lambda lets the block dialog hand over to reporting. On a true result the
        // posted event also reaches this dialog's own subscriber, which calls blockedRefresh as
        // well.
        BlockUserDialog(context, { reason: String? ->
            baseActivity.showLoading()
            ApiService.api.blockUser(userId, reason)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(baseActivity, { entity -> if (entity.result) { EventBusHelper.post(
                    UpdateUserStateEvent(userId, isBlocked = 1)
                ); blockedRefresh(userId) } }, { ToastUtils.textToast(it.message) }, { baseActivity.dismissLoading() }))
        }) { reportComment(userId) }.show()
    }

    internal fun blockedRefresh(userId: String) {
        // Removes the user's top-level comments and their replies under every remaining comment,
        // then rebinds the whole list because positions shift.
        commentsAdapter.data.removeAll { it.userId == userId }
        commentsAdapter.data.forEach {item ->
            item.replies.removeAll { it.userId == userId }
        }
        updateCommentCount()
        commentsAdapter.notifyDataSetChanged()
        // Also drops the cached info for that user.
        UserManager.getInstance().removeUserInfo(userId)
    }

    private fun reportComment(userId: String) {
        // Opens the report screen with the target passed as user_id.
        go("/setting/report_feedback", context) { withString("user_id", userId) }
    }

    internal fun deleteComment(commentEntity: TimeLineCommentEntity? = null, replyEntity: MomentReplyEntity? = null) {
        // Nothing to delete when neither entity is given.
        if (commentEntity == null && replyEntity == null) return
        baseActivity.showLoading()
        // The top-level comment's id is used when present, otherwise the reply's.
        ApiService.api.deleteTimelineComment(if (commentEntity != null) commentEntity.commentId else replyEntity!!.commentId).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(baseActivity, { commentEntity?.let { commentsAdapter.remove(it) }
                replyEntity?.run {
                    // A reply is found through its parent, whose commentId matches the reply's
                    // atCommentId.
                    val index = commentsAdapter.data.indexOfFirst { it.commentId == replyEntity.atCommentId }
                    commentsAdapter.data[index].replies.remove(replyEntity)
                    commentsAdapter.notifyItemChanged(index)
                }
                updateCommentCount()
            }, { ToastUtils.textToast(it.message) }, { baseActivity.dismissLoading() }))
    }

    override fun dismiss() {
        // Unregistering first stops block events from reaching a dismissed dialog.
        EventBusHelper.unregister(this)
        super.dismiss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Only block events act here; other state changes are ignored.
        if (event.isBlocked == 1) blockedRefresh(event.userId)
    }
}
