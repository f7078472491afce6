/*
 * Shows one help-center post, read as JSON from the launching intent, with its author's avatar,
 * name, info line, type label and text, above a paged comment list fetched through ApiService.
 * initView must parse the post first, because every later step reads the lateinit
 * helpCenterEntity. The user can like, comment, delete their own comments or post, and block or
 * report other authors through MoreDialog menus. Each change to the comment count is redrawn into
 * commentTitle and posted as a HelpCenterStateEvent. The activity registers on EventBus at the end
 * of initView and unregisters in finish; an UpdateUserStateEvent block either closes the page or
 * drops that user's comments.
 */
package com.ralrofen.module_center.help

import com.alibaba.android.arouter.facade.annotation.Route
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.HelpCenterCommentsEntity
import com.ralrofen.common.data.entity.ItemHelpCenterEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.HelpCenterStateEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.manager.UserManager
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
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/tabAppCenter/help_center_detail")
class DetailHelpCenterActivity : BaseActivity() {
    override val layoutId: Int
        get() = R.layout.activity_detail_help_center

    private val avatar by bind<ImageView>(R.id.ic_avatar)
    private val name by bind<TextView>(R.id.tv_username)
    private val info by bind<TextView>(R.id.tv_info)
    private val content by bind<TextView>(R.id.tv_content)

    internal val likeCount by bind<TextView>(R.id.tv_like_count)
    private val likeIcon by bind<LikeAnimView>(R.id.iv_like)

    private val commentList by bind<RecyclerView>(R.id.commentList)
    private val commentTitle by bind<TextView>(R.id.tv_comment_title)
    internal val commentInput by bind<EditText>(R.id.et_comment)
    private val sendComment by bind<TextView>(R.id.tv_post)

    private val smartRefresh by bind<SmartRefreshLayout>(R.id.smartRefresh)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val tvEmptyTip by bind<TextView>(R.id.tvEmptyTip)
    private val ivMore by bind<ImageView>(R.id.ic_more)
    private val nsvRoot by bind<NestedScrollView>(R.id.nsv_root)

    /**
     * An inner class, so its row bindings can call this activity's deleteComment and
     * showCommitBottomDialog directly.
     */
    private val adapter = HelpCenterCommentAdapter()

    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    /**
     * Assigned only by initHelpCenter from the intent extra; initView, the request and every
     * dialog read it afterwards.
     */
    lateinit var helpCenterEntity: ItemHelpCenterEntity
    /**
     * One-based page index for the comment request. Load-more increments it before requesting;
     * page 1 replaces the list, and any later page is appended.
     */
    private var currentPage = 1
    /**
     * The order matters: the loading view shows until the first page succeeds, and initHelpCenter
     * runs before anything that touches helpCenterEntity, including the toolbar's more action and
     * request().
     */
    override fun initView() {
        dataLoading.showLoading()
        initHelpCenter()
        initToolBar()
        request()
        initCommentList()
        initSmartRefresh()

        // A post with needHidden() shows a placeholder circle instead of the author's avatar, but
        // the profile link still opens with isHidden set.
        avatar.load(if (helpCenterEntity.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else helpCenterEntity.avatar,
            "option_circle")
        avatar.click {
            goProfile(userId = helpCenterEntity.userId, pageFrom = "", isHidden = helpCenterEntity.needHidden(),
                context = this@DetailHelpCenterActivity)
        }
        name.text = helpCenterEntity.username
        // When hidden, the name is constrained to the avatar's top and bottom so it sits centred,
        // since the info line below it is removed.
        val nameParams = name.layoutParams as ConstraintLayout.LayoutParams
        if (helpCenterEntity.needHidden()) {
            nameParams.topToTop = R.id.ic_avatar
            nameParams.bottomToBottom = R.id.ic_avatar
        }
        name.layoutParams = nameParams
        if (helpCenterEntity.needHidden()) {
            name.setTextColor(name.context.color(com.ralrofen.common.R.color.color_888888))
        } else {
            name.setTextColor(name.context.color(com.ralrofen.common.R.color.text_theme))
        }
        info.text = buildInfo(helpCenterEntity)
        if (helpCenterEntity.needHidden()) {
            info.gone()
        }
        // type 1 asks for help, type 2 offers help
        val label = when (helpCenterEntity.type) {
            1 -> "#${string(com.ralrofen.common.R.string.label_ask_for_help)}"
            2 -> "#${string(com.ralrofen.common.R.string.label_offer_help)}"
            else -> ""
        }
        // A known type gives "#label", a space and a line break before the text; an unknown type
        // gives an empty label and the text alone.
        content.text = if (label.isNotEmpty()) {
            "$label \n${helpCenterEntity.help}"
        } else {
            helpCenterEntity.help
        }
        // Plural string above one, singular string for 0 or 1; for example 3 uses
        // label_std_details_comments_num and 1 uses label_std_details_comment_num. The same rule
        // repeats wherever the count changes.
        if (helpCenterEntity.commentCnt > 1) {
            commentTitle.text = string(R.string.label_std_details_comments_num, helpCenterEntity.commentCnt.toString())
        } else {
            commentTitle.text = string(R.string.label_std_details_comment_num, helpCenterEntity.commentCnt.toString())
        }
        // The title is removed entirely when there are no comments.
        if (helpCenterEntity.commentCnt > 0) {
            commentTitle.visible()
        } else {
            commentTitle.gone()
        }

        // A voted value of 1 marks the icon as already liked; any other value leaves it
        // unselected.
        likeIcon.isSelected = helpCenterEntity.voted == 1
        likeIcon.click {
            // The like runs through needVerify, which receives a LikeClickAction built from the
            // icon and this activity.
            needVerify(LikeClickAction(likeIcon, this))
        }
        likeCount.text = helpCenterEntity.likeCnt.toString()
        // invisible rather than gone, so the row keeps its layout space when the count is zero.
        if (helpCenterEntity.likeCnt == 0) {
            likeCount.invisible()
        } else {
            likeCount.visible()
        }

        // When the user's font scale is above 1, the size is divided by it; for example a scale of
        // 1.5 gives 15 / 1.5 = 10. At a scale of 1 or less the size stays 15.
        likeCount.textSize = if (UserManager.getInstance().getUserSetFontScale() > 1) {
            15 / UserManager.getInstance().getUserSetFontScale()
        } else {
            15F
        }

        commentInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Whitespace-only input keeps the send button disabled, because the text is
                // trimmed before the emptiness check.
                sendComment.isEnabled = commentInput.text.toString().trim().isNotEmpty()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
        sendComment.click {
            // Sends the trimmed text through needVerify, so posting waits for that check.
            needVerify { comment(helpCenterEntity, commentInput.text.toString().trim()) }
        }

        // The in-layout more icon is hidden; the toolbar's right icon opens the same menu.
        ivMore.visible(false)
        ivMore.click {
            showBottomDialog(helpCenterEntity)
        }
        // Registered last, after the entity and views are ready for onUpdateUserStateEvent.
        EventBusHelper.register(this)

    }

    private fun automaticallyShowSoftInput() {
        // Skips focus and keyboard once the activity is finishing or destroyed.
        if (!isFinishing && !isDestroyed) {
            commentInput.requestFocus()
            showSoftInput(this, commentInput)
        }
    }

    /**
     * A non-empty draft asks for confirmation through the comment-tips dialog before closing; an
     * empty draft closes at once.
     */
    private fun showBackDialog() {
        if (commentInput.text.toString().trim().isNotEmpty()) {
            CustomAlertDialog.getCommentTipsDialog(this) {
                finish()
            }.show()
        } else {
            finish()
        }
    }

    /**
     * System back goes through the same draft check as the toolbar back icon.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    private fun initToolBar() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            showBackDialog()
        }
        toolbar.center(
            string(com.ralrofen.common.R.string.details_upper),
            com.ralrofen.common.R.color.text_theme
        ).click {
            // Tapping the toolbar title scrolls the page back to the top.
            nsvRoot.scrollTo(0, 0)
        }
        toolbar.right(com.ralrofen.common.R.drawable.icon_more).apply {
            visible(true)
            click { showBottomDialog(helpCenterEntity) }
        }
    }

    private fun initHelpCenter() {
        // A missing extra becomes an empty string, and in that case no parsing happens.
        val str = intent.getStringExtra("Help_center_entity") ?: ""
        if (str.isNotEmpty()) {
            helpCenterEntity = JsonUtil.fromJson(str, ItemHelpCenterEntity::class.java)
        }
    }

    /**
     * Joins age, gender, city, state and country code with ", ", skipping empty fields and those
     * equal to "NA" or "N/A". For example, age 25, gender "Female", city "NA", state "CA" and
     * country "US" give "25, Female, CA, US".
     */
    private fun buildInfo(item: ItemHelpCenterEntity): String {
        val builder = StringBuilder()
        val gender =
            TypeConfig.getInstance().typeGender.getValueByKey(item.gender, true)
        builder.append(item.age)
        if (gender.isNotEmpty()) {
            builder.append(", ").append(gender)
        }
        if (item.city.isNotEmpty() && item.city != "NA" && item.city != "N/A") {
            // The separator is only added when something precedes it, so the string never starts
            // with ", ".
            if (builder.isNotEmpty()) {
                builder.append(", ")
            }
            builder.append(item.city)
        }
        if (item.stateAbbr.isNotEmpty() && item.stateAbbr != "NA" && item.stateAbbr != "N/A") {
            if (builder.isNotEmpty()) {
                builder.append(", ")
            }
            builder.append(item.stateAbbr)
        }
        if (item.countCode.isNotEmpty() && item.countCode != "NA" && item.countCode != "N/A") {
            if (builder.isNotEmpty()) {
                builder.append(", ")
            }
            builder.append(item.countCode)
        }
        return builder.toString()

    }

    /**
     * Pull-to-refresh is disabled; the layout only pages forward through load-more.
     */
    private fun initSmartRefresh() {
        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        smartRefresh.setEnableRefresh(false)
        smartRefresh.setOnLoadMoreListener {
            currentPage++
            request()
        }
    }

    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        // An active refresh is finished before the header and footer are replaced.
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }

    private fun initCommentList() {
        commentList.vertical()
        commentList.adapter = adapter
    }

    private fun request() {
        // Asks for 20 comments per page, keyed by the post's userId.
        ApiService.api.getHelpCenterComment(20, currentPage, helpCenterEntity.userId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                onSuccess = {
                    dataLoading.showContentView()
                    if (currentPage == 1) {
                        // The first page replaces any rows; later pages are appended. On
                        // completion, load-more is finished whether the request succeeded or not.
                        adapter.setList(it)
                    } else {
                        adapter.addData(it)
                    }
                    showView()

                },
                onCompleted = {
                    smartRefresh.finishLoadMore()
                }
            ))
    }

    private fun showView() {
        // The list and the empty tip are shown in turn based on the loaded rows, and every change
        // to the list calls this.
        if (adapter.data.isEmpty()) {
            commentList.visible(false)
            tvEmptyTip.visible(true)
        } else {
            commentList.visible(true)
            tvEmptyTip.visible(false)
        }
    }

    /**
     * Sends the like with type for the post's userId. On success, updateLikeCountStatus redraws
     * from item's voted and likeCnt as they stand; this method does not change them.
     */
    internal fun like(type: Int, item: ItemHelpCenterEntity) {
        ApiService.api.likeHelpCenter(item.userId, type)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                onSuccess = {
                    updateLikeCountStatus(item)
                },
                onError = {
                    LikeCountCallback(type, item, this)(it)
                    EventBusHelper.post(HelpCenterStateEvent(item))
                }))
    }

    /**
     * On success, a row is built from the current user's avatar, name and id with the returned
     * commentId and is inserted at the top. The input is cleared, the count rises by one, the
     * title is shown and the event is posted. The user!! reads throw if UserManager holds no user.
     */
    internal fun comment(item: ItemHelpCenterEntity, content: String) {
        ApiService.api.commentHelpCenter(content, item.userId, 1)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onError = { },
                onSuccess = {
                    val item = HelpCenterCommentsEntity(
                        avatar = UserManager.getInstance().user!!.avatar,
                        username = UserManager.getInstance().user!!.username,
                        userId = UserManager.getInstance().user!!.userId,
                        content = commentInput.text.toString(),
                        commentId = it.commentId,
                    )
                    commentInput.text.clear()
                    adapter.addData(0, item)
                    helpCenterEntity.commentCnt = helpCenterEntity.commentCnt + 1
                    if (helpCenterEntity.commentCnt > 1) {
                        commentTitle.text = string(R.string.label_std_details_comments_num,
                            helpCenterEntity.commentCnt.toString())
                    } else {
                        commentTitle.text = string(R.string.label_std_details_comment_num,
                            helpCenterEntity.commentCnt.toString())
                    }
                    commentTitle.visible()
                    //通知其他界面更新数据
                    EventBusHelper.post(HelpCenterStateEvent(helpCenterEntity))
                    showView()
                }))
    }

    /**
     * 用户拉黑
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Only events with isBlocked == 1 are handled; other values are ignored.
        if (event.isBlocked == 1) {
            if (helpCenterEntity.userId == event.userId) {
                //当该用户被拉黑的时候，直接关闭当前页
                finish()
            } else {
                //移除所有用户拉黑者的回复
                adapter.data.removeAll { it.userId == event.userId }
                // removeAll edits the backing list directly, so the adapter must be told to redraw
                // everything.
                adapter.notifyDataSetChanged()
                if (adapter.data.isEmpty()) {
                    // If blocking leaves no rows, a refresh is triggered on the layout.
                    smartRefresh.autoRefresh()
                }
                // The count becomes the number of rows still loaded; for example 20 loaded rows
                // with 3 from the blocked user give 17.
                helpCenterEntity.commentCnt = adapter.data.size
                if (helpCenterEntity.commentCnt > 1) {
                    commentTitle.text = string(R.string.label_std_details_comments_num,
                        helpCenterEntity.commentCnt.toString())
                } else {
                    commentTitle.text = string(R.string.label_std_details_comment_num,
                        helpCenterEntity.commentCnt.toString())
                }
                commentTitle.visible(helpCenterEntity.commentCnt > 0)
                showView()
            }
        }
    }

    /**
     * Someone else's post offers block and report; the viewer's own post offers edit and delete.
     * Ownership is judged by helpCenterEntity, while the actions use item.
     */
    private fun showBottomDialog(item: ItemHelpCenterEntity) {
        val builder = MoreDialog.Builder(this)
        if (helpCenterEntity.userId != UserManager.getInstance().user?.userId) {
            builder.addBlockItem { block(item) }
            builder.addReportItem { report(item) }
        } else {
            builder.addEditItem(action = EditHelpCenterAction)
            builder.addDeleteItem(action = { deleteHelp(item) })
        }
        builder.cancelButton().build().show()
    }

    /**
     * On success, the event is posted so other screens can update, and then the page closes.
     * Errors are ignored, and the subscriber is tied to this activity's lifecycle.
     */
    private fun deleteHelp(item: ItemHelpCenterEntity) {
        ApiService.api.deleteHelp()
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                EventBusHelper.post(HelpCenterStateEvent(item))
                finish()
            }, onError = { }, lifecycleOwner = this))
    }

    /**
     * Confirming posts an UpdateUserStateEvent for the post's author. This activity's own
     * subscriber then matches that userId and finishes the page.
     */
    private fun block(item: ItemHelpCenterEntity) {
        BlockUserDialog(this,
            onConfirm = {
                EventBusHelper.post(UpdateUserStateEvent(userId = item.userId, isBlocked = 1))
            },
            onReportClick = {
                // 举报
                report(item)
            }).show()
    }

    /**
     * Opens the report screen with only the author's userId as an extra.
     */
    private fun report(item: ItemHelpCenterEntity) {
        go("/setting/report_feedback", this) {
            withString("userId", item.userId)
        }
    }


    /**
     * The menu for a comment by someone else: block or report that comment's author.
     */
    fun showCommitBottomDialog(item: HelpCenterCommentsEntity) {
        val builder = MoreDialog.Builder(this)
        builder.addBlockItem {
            commitBlock(item)
        }
        builder.addReportItem {
            commitReport(item)
        }
        builder.cancelButton().build().show()
    }
    /**
     * Confirming posts UpdateUserStateEvent for the commenter. Because that user is not the post's
     * author, the subscriber removes the commenter's rows and recounts.
     */
    private fun commitBlock(item: HelpCenterCommentsEntity) {
        BlockUserDialog(this,
            onConfirm = {
                EventBusHelper.post(UpdateUserStateEvent(userId = item.userId, isBlocked = 1))
            },
            onReportClick = {
                // 举报
                commitReport(item)
            }).show()
    }

    /**
     * The report screen receives the commenter's userId, the same extra that report uses.
     */
    private fun commitReport(item: HelpCenterCommentsEntity) {

        go("/setting/report_feedback", this) {
            withString("userId", item.userId)
        }
    }




    /**
     * Hides the keyboard when a touch lands outside the input and send button. The event is still
     * dispatched normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        hideInputWhenTouchOtherView(
            this, ev, mutableListOf(
                commentInput, sendComment
            )
        )
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Unregistering here stops events as soon as the page starts closing, including closes caused
     * by back, delete or block.
     */
    override fun finish() {
        EventBusHelper.unregister(this)
        super.finish()
    }

    /**
     * The position is the one captured when the dialog opened. The row at that position is removed
     * only after the server succeeds, and the count and title update as in comment.
     */
    internal fun deleteComment(position: Int) {
        val item = adapter.getItem(position)
        ApiService.api.deleteCommentHelpCenter(item.commentId.toString(), helpCenterEntity.userId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    onSuccess = {
                        adapter.removeAt(position)
                        helpCenterEntity.commentCnt = helpCenterEntity.commentCnt - 1
                        if (helpCenterEntity.commentCnt > 1) {
                            commentTitle.text = string(R.string.label_std_details_comments_num,
                                helpCenterEntity.commentCnt.toString())
                        } else {
                            commentTitle.text = string(R.string.label_std_details_comment_num,
                                helpCenterEntity.commentCnt.toString())
                        }
                        commentTitle.visible(helpCenterEntity.commentCnt > 0)

                        //通知其他界面更新数据
                        EventBusHelper.post(HelpCenterStateEvent(helpCenterEntity))
                        showView()
                    }, onError = { }
                ))

    }

    /**
     * Redraws the like icon and count from item alone; a count of zero hides the number but keeps
     * its space.
     */
    fun updateLikeCountStatus(item: ItemHelpCenterEntity) {
        likeIcon.isSelected = item.voted == 1
        likeCount.text = item.likeCnt.toString()
        if (item.likeCnt > 0) {
            likeCount.visible()
        } else {
            likeCount.invisible()
        }
    }

    inner class HelpCenterCommentAdapter :
        BaseQuickAdapter<HelpCenterCommentsEntity, BaseViewHolder>(R.layout.help_center_comment) {
        override fun convert(
            holder: BaseViewHolder,
            item: HelpCenterCommentsEntity,
        ) {
            val user = UserManager.getInstance().user
            // A comment is masked when hidden is "1", or when hiddenGender is not "0" and equals
            // the viewer's gender as a string. For example, a hiddenGender of "2" masks it for a
            // viewer whose gender is 2.
            val hidden =
                if (item.hidden == "1" || (item.hiddenGender != "0" && user?.gender.toString() == item.hiddenGender)) true else false

            val ivAvatar = holder.getView<ImageView>(R.id.iv_avatar)
            // The viewer's own comments are never masked, even when hidden is true, though the
            // profile link still passes hidden.
            ivAvatar.load(if (hidden && item.userId != user?.userId) com.ralrofen.common.R.drawable.hidden_circle else item.avatar,
                "option_circle")
            ivAvatar.click {
                goProfile(pageFrom = "",
                    userId = item.userId,
                    isHidden = hidden,
                    context = ivAvatar.context)
            }

            val tvUsername = holder.getView<TextView>(R.id.tv_username)
            // Usernames are shown in lower case.
            tvUsername.text = item.username.lowercase()
            if (hidden && item.userId != user?.userId) {
                tvUsername.setTextColor(tvUsername.context.color(com.ralrofen.common.R.color.color_888888))
            } else {
                tvUsername.setTextColor(tvUsername.context.color(com.ralrofen.common.R.color.text_theme))
            }

            val tvComment = holder.getView<ExpandableTextView>(R.id.tv_comment)
            // The comment text goes into ExpandableTextView through setOriginalText.
            tvComment.setOriginalText(item.content)

            val ivMore = holder.getView<ImageView>(R.id.ivMore)
            val currentUser = UserManager.getInstance().user
            // The more icon shows on every row. Own comments open the delete menu at the row's
            // current position; other comments open block and report.
            if (currentUser?.userId == item.userId) {
                ivMore.visible()
                ivMore.click {
                    showMoreDialog(getItemPosition(item))
                }
            } else {
                ivMore.visible()
                ivMore.click {
                    showCommitBottomDialog(item)
                }
            }

        }

        /**
         * Builds a one-item delete menu plus cancel and passes the position through to
         * deleteComment.
         */
        internal fun showMoreDialog(position: Int) {
            val builder = MoreDialog.Builder(context)
            builder.addDeleteItem(action = { deleteComment(position) })
            builder.cancelButton().build().show()
        }
    }

}
