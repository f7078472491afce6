/*
 * Shows the comments left on one profile and lets the viewer post, delete, hide or show comments,
 * and block, unblock or report their authors. Paging comes from BaseListFragment through
 * createRequest, onSuccess and onRequestFinish. initView sets profId before calling
 * super.initView, and both createAdapter and createRequest read it. Row actions are lambdas handed
 * to the adapter by position; each calls ApiService on RxUtil.ioMain, changes the cached entity in
 * place and redraws. Changes go out as ProfileCommentEvent on EventBus, and an incoming
 * UpdateUserStateEvent updates blocked flags across the list.
 */
package com.ralrofen.user.fragment

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.ProfileCommentEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.UpgradeDialog
import com.ralrofen.common.event.ProfileCommentEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.ProfileCommentAdapter

import io.reactivex.Flowable

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProfileCommentFragment : BaseListFragment<ProfileCommentEntity>() {

    /**
     * Stays 0 until initView runs. It is compared as a string with the signed-in userId to decide
     * whether this is the viewer's own profile.
     */
    var profId: Int = 0

    private val tvPost by bind<TextView>(R.id.tv_post)
    private val etComment by bind<EditText>(R.id.et_comment)

    private val llPost by bind<LinearLayout>(R.id.ll_post)

    override fun getLayoutResId() = R.layout.fragment_profile_comment


    override fun initListView() {
        rvList.addLinearItemDecoration(span = 10.dp2Px(), includeEdge = true)
    }

    override fun createAdapter(): BaseQuickAdapter<ProfileCommentEntity, BaseViewHolder> {
        // Each callback gets the adapter position of the row it acts on.
        return ProfileCommentAdapter(
            profId,
            hideProfileComment = hideOrShowProfileComment,
            blockUser = blockUser,
            unblockUser = unblockUser,
            reportUser = reportUser,
            deleteComment = { deleteProfileComment(adapter.getItem(it).commentId, it) }).apply {
            addChildClickViewIds(R.id.iv_delete)
        }
    }

    /**
     * A commentStatus of 1 sends "hide"; any other value sends "show". This callback reads the row
     * from dataList, while most other actions use adapter.getItem.
     */
    private val hideOrShowProfileComment: (Int) -> Unit = {
        val comment = dataList[it]
        val action = if (comment.commentStatus == 1) "hide" else "show"
        hideOrShowComment(comment.commentId, action, it)
    }

    /**
     * The block request is sent only from the dialog's confirm callback, with the reason the user
     * picked. On success only this entity's blocked flag becomes 1, and then the whole list is
     * redrawn.
     */
    private val blockUser: (Int) -> Unit = {
        val comment = adapter.getItem(it)
        BlockUserDialog(
            requireContext(),
            onConfirm = { reason ->
                ApiService.getApi()
                    .blockUser(comment.userId, reason)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(
                        HttpResultSubscriber(
                            this,
                            {
                                comment.blocked = 1
                                adapter.notifyDataSetChanged()
                            },
                            { ToastUtils.textToast(it.message) }
                        )
                    )
            }
        ) { }.show()
    }

    private fun hideOrShowComment(commentId: String, action: String, position: Int) {
        // Loading is shown by hand here rather than through withLoading. The subscriber's third
        // callback dismisses it.
        showLoading()
        ApiService.getApi()
            .hideOrShowProfileComment(commentId, action)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    {
                        val comment = adapter.getItem(position)
                        // "hide" sets status 2 and "show" sets 1. These match the check in
                        // hideOrShowProfileComment, so the next tap on the same row toggles it
                        // back.
                        if ("hide" == action) {
                            comment.commentStatus = 2
                        } else {
                            comment.commentStatus = 1
                        }
                        // The event carries the profile id, the comment id and the new status.
                        EventBusHelper.post(ProfileCommentEvent(profId.toString(), commentId, comment.commentStatus))
                        adapter.notifyItemChanged(position)
                    },
                    { ToastUtils.textToast(it.message) },
                    { dismissLoading() })
            )
    }

    /**
     * On success the flag goes back to 0 and only that row is redrawn.
     */
    private val unblockUser: (Int) -> Unit = {
        val comment = dataList[it]
        ApiService.getApi()
            .unblockUser(comment.userId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, { _ ->
                comment.blocked = 0
                adapter.notifyItemChanged(it)
            }, { error -> ToastUtils.textToast(error.message) }))
    }

    private val reportUser: (Int) -> Unit = {
        if (it in 0 until adapter.data.size) {
            val comment = adapter.getItem(it)
            go("/setting/report_feedback") {
                withString("user_id", comment.userId)
            }
        }
    }

    override fun createRequest(): Flowable<HttpResult<List<ProfileCommentEntity>>> {
        // pageNum is kept by the base class and increases as pages load.
        return ApiService.getApi().getProfileComments(profId, pageNum)
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        // initView disables the comment box, so the user can only type once a load has finished.
        etComment.isEnabled = true

        val authUserId = UserManager.getInstance().user?.userId
        // This only applies on the viewer's own profile. If the cached profileCommentNumber is 3
        // and the list now holds 5, the cache becomes 5 and an event is posted. If the list holds
        // 2, nothing happens, so this path never lowers the count.
        if (profId.toString() == authUserId
            && adapter.data.size > (UserManager.getInstance().user?.profileCommentNumber ?: 0)
        ) {
            UserManager.getInstance().user?.profileCommentNumber = adapter.data.size
            EventBusHelper.post(ProfileCommentEvent(profId.toString()))
        }
        adapter.data.size
    }

    override fun initView(root: View) {
        // Defaults to the signed-in user's id, or 0 when no user is present.
        var profileId = UserManager.getInstance().user?.userId?.toInt() ?: 0
        arguments?.let {
            // A key_profile_id argument overrides that default.
            profileId = it.getInt("key_profile_id", profileId)
        }
        profId = profileId
        val isMe = profId.toString() == UserManager.getInstance().user?.userId
        val isFromPreview = arguments?.getBoolean("key_from_preview", false) ?: false
        super.initView(root)


        // The viewer sees a "no comments" title on their own profile and an invitation to comment
        // on anyone else's. Extra line spacing is only added in the second case.
        emptyView.findViewById<TextView>(com.ralrofen.common.R.id.tvEmptyTitle).apply {
            text = if (isMe) {
                string(com.ralrofen.common.R.string.no_comments_old)
            } else {
                string(com.ralrofen.common.R.string.be_the_first_to_comment)
            }
            typeface = ResourcesCompat.getFont(requireContext(), com.ralrofen.libs.R.font.mm_hind_medium)
            isAllCaps = false
            if (!isMe) {
                setLineSpacing(8f, 1.2f)
            }
        }
        // The content text depends on key_from_preview on the viewer's own profile and is empty on
        // others.
        emptyView.findViewById<TextView>(com.ralrofen.common.R.id.tvEmptyContent).text = if (isMe) {
            if (isFromPreview) string(com.ralrofen.common.R.string.people_comment_profile_will_show)
            else string(com.ralrofen.common.R.string.submit_a_comment_profile_tips)
        } else {
            ""
        }
        emptyView.findViewById<View>(com.ralrofen.common.R.id.tvEmptyContent).visible(true)
        // The reload button is hidden because an empty list here is a normal state.
        emptyView.findViewById<View>(com.ralrofen.common.R.id.btReload).gone()
        emptyView.findViewById<ImageView>(com.ralrofen.common.R.id.ivIcon)
            .setImageResource(com.ralrofen.common.R.drawable.icon_commits_blank)

        // The post bar is hidden on the viewer's own profile.
        if (isMe) llPost.gone()
        etComment.isEnabled = false
        etComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // Text made only of whitespace keeps the post button disabled.
                tvPost.isEnabled = etComment.text.trim().isNotEmpty()
            }

        })
        // Input is capped at 500 by LengthInputFilter.
        etComment.filters = arrayOf<InputFilter>(LengthInputFilter(500))

        tvPost.click {
            val comment = etComment.text.toString()
            // This checks the untrimmed text. A whitespace-only comment is still blocked because
            // the button stays disabled.
            if (comment.isEmpty()) return@click
            val function = {
                ApiService.getApi().addProfileComment(profId, comment)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this,
                        {
                            // After a successful post the box is cleared and the first page is
                            // reloaded, so the new comment appears.
                            etComment.setText("")
                            httpRequest(START_PAGE_NUM)
                        },
                        {
                            // For the upgrade error code, the upgrade dialog only opens when the
                            // need_upgrade_for_comments flag is true. Otherwise the server message
                            // is toasted like any other error.
                            if (it.code == ErrorCode.ERROR_UPGRADE_FOR_COMMENTS.code) {
                                if (boolean(com.ralrofen.common.R.bool.need_upgrade_for_comments)) {
                                    UpgradeDialog(
                                        requireContext(),
                                        string(com.ralrofen.common.R.string.tips_upgrade_content),
                                        "User_Profile_Comment_Pay_Success"
                                    ).show()
                                } else {
                                    ToastUtils.textToast(it.message)
                                }
                            } else {
                                ToastUtils.textToast(it.message)
                            }
                        }, { etComment.clearFocus() }))
            }
            // The comment is only posted once the user passes verification
            needVerify(context, function)
        }
    }

    /**
     * Checks the raw text, so whitespace counts as content here, unlike the post button's rule.
     */
    fun isEtCommentEmpty(): Boolean {
        return etComment.text.isEmpty()
    }

    fun goToTop() {
        rvList.scrollToPosition(0)
    }

    private fun deleteProfileComment(commentId: String, position: Int) {
        // The delete request is only sent when the right-hand confirm button is pressed.
        CustomAlertDialog(context = requireContext(),
            content = getString(com.ralrofen.common.R.string.delete_profile_comments_tips),
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            rightAction = { delete(commentId, position) }).show()
    }

    private fun delete(commentId: String, position: Int) {
        ApiService.getApi()
            .deleteProfileComment(commentId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // The row is removed locally by position rather than by reloading. An empty list
                // then triggers an automatic refresh.
                adapter.removeAt(position)
                if (adapter.data.isEmpty()) {
                    srlContent.autoRefresh()
                }
                // Notifies listeners that the comment set changed.
                changeState()
            }, { ToastUtils.textToast(it.message) }))
    }

    override fun onSuccess(list: List<ProfileCommentEntity>, pageNum: Int) {
        super.onSuccess(list, pageNum)
        // Adds the "no more" footer when a page returns fewer than 30 items. For example, 12 items
        // add it and 30 do not. hasFooterLayout keeps it from being added twice across pages.
        if (list.size < 30 && !adapter.hasFooterLayout()) adapter.addFooterView(
            LayoutInflater.from(context).inflate(
                R.layout.profile_comment_no_more,
                null
            )
        )
    }

    private fun changeState() {
        // A null comment id with status -1 marks a general change rather than one comment's new
        // status.
        EventBusHelper.post(ProfileCommentEvent(profId.toString(), null, -1))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun stateEvent(event: UpdateUserStateEvent) {
        // Values other than 0 or 1 are ignored.
        if (event.isBlocked != 1 && event.isBlocked != 0) return
        // Every row by that user is updated, not just one.
        adapter.data.forEach {
            if (it.userId == event.userId) it.blocked = event.isBlocked
        }
        if (event.isBlocked == 1) {
            // On someone else's profile, a newly blocked user's comments are removed from the
            // list. On the viewer's own profile the rows stay and only show the flag.
            if (profId.toString() != UserManager.getInstance().user?.userId) {
                adapter.data.removeAll {
                    it.userId == event.userId
                }
                changeState()
            }
        }
        adapter.notifyDataSetChanged()
        // The empty view is set again once removals leave the list empty.
        if (adapter.data.isEmpty()) adapter.setEmptyView(emptyView)
    }

    override fun createEmptyView() =
        UIHelper.inflate<View>(context, com.ralrofen.common.R.layout.layout_profile_comment_empty_view).apply {
            customEmptyView(this)
        }
}
