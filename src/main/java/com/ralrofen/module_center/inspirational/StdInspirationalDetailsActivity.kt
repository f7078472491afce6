/*
 * Shows the details of one inspirational story passed in the intent: the author header, title and
 * body, a photo pager, a like button and a paged comment list with an input box. initView reads
 * the story entity and builds each section in a fixed order. That entity is the shared state of
 * the screen: its comments list is handed to the comment adapter, and its counters, voters and
 * vote flag are changed in place by posting, deleting, liking and block events. Server calls go
 * through ApiService with RxUtil.ioMain, and their HttpResultSubscriber callbacks update the views
 * and post TreatmentStoryEvent or UpdateUserStateEvent on EventBus. The activity registers on
 * EventBus in initView and unregisters in onDestroy, and it also receives its own block events
 * through that subscription.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "INVISIBLE_SETTER")
package com.ralrofen.module_center.inspirational

import com.alibaba.android.arouter.facade.annotation.Route
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.InspirationalSortManager
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.StdInspirationalStoryEntity
import com.ralrofen.common.data.entity.StdTreatmentStoryCommentListEntity
import com.ralrofen.common.data.entity.TreatmentStoryComment
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.data.entity.Voter
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.LeaveCommentDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.TreatmentStoryEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.view.CustomTreatmentStoryItemView
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.ralrofen.module_center.treatment.StdTreatmentStoryCommentAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.Locale

/**
 * Reached through ARouter at this path. The caller must put the story in the "story_entity"
 * serializable extra, and may set "key_show_keyboard" to open the screen with the comment box
 * focused.
 */
@Route(path = "/tabAppCenter/std_inspirational_story/details")
class StdInspirationalDetailsActivity : BaseActivity() {

    /**
     * Lives in the header view that initRecyclerComments inflates for the adapter, not in the
     * activity layout. It is therefore assigned there by hand, and setCommentCount must not run
     * before that assignment.
     */
    private lateinit var tvCommentCount: TextView

    private val ivAvatar: ImageView by bind(R.id.iv_avatar)
    private val tvName: TextView by bind(R.id.tv_name)
    private val tvLocation: TextView by bind(R.id.tv_location)

    private val ibMore: ImageButton by bind(R.id.ib_more)

    private val tvLabel: TextView by bind(R.id.tvLabel)

    private val tvTitle: TextView by bind(R.id.tvTitle)

    private val llContent: LinearLayout by bind(R.id.llStoryContent)

    private val ivHeart: LikeAnimView by bind(R.id.iv_like)

    private val tvLikeCount: TextView by bind(R.id.tv_like_count)
    private val recyclerComments: RecyclerView by bind(R.id.recycler_comments)

    private val etComment: EditText by bind(R.id.et_comment)
    private val tvPost: TextView by bind(R.id.tv_post)

    private val refreshLayout: SmartRefreshLayout by bind(R.id.refresh)

    private val rvPhotos: RecyclerView by bind(R.id.photos)

    private val tvPhotoNum: TextView by bind(R.id.tvPhotoNum)

    private val nsvRoot: NestedScrollView by bind(R.id.nsv_top)

    /**
     * Set by initHeader from profile.isSelf(). initToolBar reads it to hide the more button, so
     * initHeader has to run first, as it does in initView.
     */
    private var isMineStory = false
    /**
     * While this is non-empty, the text watcher keeps Post disabled when the input holds nothing
     * but this text.
     */
    private var replyTemp: String = ""

    /**
     * Assigned in initView only when the extra is present. Its comments list, comment count,
     * voters and isVoted flag are then edited in place by the handlers below.
     */
    lateinit var storyEntity: StdInspirationalStoryEntity

    /**
     * Page that loadComments requests next. It starts at 1, load-more raises it, and a failed
     * later page lowers it again. Page 1 replaces the whole comment list; later pages are
     * appended.
     */
    private var pageNum = 1;

    lateinit var commentsAdapter: StdTreatmentStoryCommentAdapter

    override fun getLayoutId() = R.layout.activity_treatment_details

    /**
     * Registers on EventBus first. The screen then closes at once when no story was passed, or
     * else builds every section in order.
     */
    override fun initView() {
        val entity = intent.getSerializableExtra("story_entity") as StdInspirationalStoryEntity?
        EventBusHelper.register(this)
        if (entity == null) {
            finish()
        } else {
            storyEntity = entity
            initHeader()
            initToolBar()
            initContent()
            initLikeUsers()
            initRecyclerComments()
            initInputComment()
            // When the caller asked for the keyboard, focus and showSoftInput are posted 200 ms
            // later rather than run inline.
            if (intent.getBooleanExtra("key_show_keyboard", false)) {
                LifecycleHandler(this).postDelayed({
                    etComment.requestFocus()
                    this.showSoftInput(etComment)
                }, 200)
            }
            initPhotoView()
        }
    }


    /**
     * The avatar source is chosen in order: the anonymous icon when anonymous is "1", the hidden
     * circle when the profile needs hiding, and otherwise the profile's avatar.
     */
    private fun initHeader() {
        ivAvatar.load(
            if (storyEntity.anonymous == "1") com.ralrofen.common.R.drawable.icon_anonymous_head
            else if (storyEntity.profile.needHidden()) com.ralrofen.common.R.drawable.hidden_circle
            else storyEntity.profile.avatar,
            "option_circle",
            false,
            com.ralrofen.common.R.drawable.svg_man_circle,
            com.ralrofen.common.R.drawable.svg_man_circle
        )
        isMineStory = storyEntity.profile.isSelf()
        val displayUserName =
            StringUtils.deleteSugar(storyEntity.username);
        // Anonymous stories show the fixed name "Anonymous" in grey. Otherwise the cleaned
        // username is shown, in upper case with Locale.ROOT when the bool resource asks for it,
        // and it is grey only for a hidden profile.
        if (storyEntity.anonymous == "1") {
            tvName.text = "Anonymous"
            tvName.setTextColor(color(com.ralrofen.common.R.color.color_888888))
            tvLocation.setTextColor(color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvName.text = if (boolean_(com.ralrofen.common.R.bool.username_need_cap))
                displayUserName.uppercase(Locale.ROOT) else displayUserName
            if (storyEntity.profile.needHidden()) {
                tvName.setTextColor(color(com.ralrofen.common.R.color.color_888888))
            } else {
                tvName.setTextColor(color(com.ralrofen.common.R.color.text_theme))
            }
            tvLocation.setTextColor(color(com.ralrofen.common.R.color.text_theme))
        }
        val disabilityStr =
            InspirationalSortManager.getInstance().getDisplayName(storyEntity.disability)
        // Adds the separator only when there is a display name. For example, a name "Hearing"
        // gives " | Hearing" after the dot address, while an empty name adds nothing, so no bare "
        // | " is left at the end.
        val disabilityPlus = if (disabilityStr.length > 0) " | $disabilityStr" else disabilityStr
        val address =
            storyEntity.profile.location.toDotAddress() + disabilityPlus;
        val address2Age2Gender = UserHelper.getAddress2Age2Gender(
            address,
            storyEntity.profile.age, storyEntity.profile.gender
        )
        // The location line is shown only when the profile is not hidden and the story is not
        // anonymous.
        tvLocation.visible(storyEntity.profile.needHidden().not() && storyEntity.anonymous != "1")
        tvLocation.text = address2Age2Gender

        // This header button stays hidden; the toolbar's right button opens the same dialog.
        ibMore.visible(false)
        ibMore.click {
            showBottomDialog(storyEntity)
        }
        // Avatar, name and location all open the author's profile, except on anonymous stories.
        // The hidden state is passed along as the block flag.
        listOf(ivAvatar, tvName, tvLocation).clicks {
            if (storyEntity.anonymous != "1") {
                goProfile(
                    userId = storyEntity.profile.userId, fromPage = "blog",
                    block = storyEntity.profile.needHidden(),
                    context = this@StdInspirationalDetailsActivity
                )
            }
        }
    }

    /**
     * The story body and the advice section are rebuilt by initStoryContent.
     */
    private fun initContent() {

        tvTitle.text = storyEntity.subject
        initStoryContent(llContent, storyEntity)
    }

    /**
     * The heart starts selected when isVoted is 1. Tapping it only calls voteStory while it is
     * unselected, so a like cannot be withdrawn from this screen.
     */
    private fun initLikeUsers() {
        ivHeart.isSelected = storyEntity.isVoted == 1
        ivHeart.click {
            needVerify {
                if (!ivHeart.isSelected) voteStory()
            }
        }
        // The count comes from the size of the voters list, and it is left blank rather than
        // showing "0" when there are no voters.
        if (storyEntity.voters.size > 0) {
            tvLikeCount.text = storyEntity.voters.size.toString()

        } else {
            tvLikeCount.text = ""
        }


    }

    /**
     * Pull-to-refresh is off and only load-more is used. Each load-more raises pageNum before
     * fetching, and onLoadCommentsError lowers it again when that fetch fails.
     */
    private fun initRecyclerComments() {
        refreshLayout.setEnableRefresh(false)
        refreshLayout.setOnLoadMoreListener {
            pageNum++
            loadComments()
        }
        commentsAdapter = StdTreatmentStoryCommentAdapter().apply {
            // Only these three child views of a comment row react to taps; the rest of the row
            // does nothing here.
            addChildClickViewIds(R.id.ibMore, R.id.ivAvatar, R.id.tvUserName)
            setOnItemChildClickListener { _, view, position ->
                val item = getItem(position)
                when (view.id) {
                    R.id.ibMore -> {
                        // The more button on a comment offers deletion behind a confirmation
                        // dialog. Inside apply, this is the adapter, so the OK action reads the
                        // comment from the adapter at the tapped position.
                        MoreDialog.Builder(this@StdInspirationalDetailsActivity)
                            .addDeleteItem(click = {
                                CustomAlertDialog(
                                    this@StdInspirationalDetailsActivity,
                                    message = string(com.ralrofen.common.R.string.delete_blog_moment_comments_tips),
                                    cancel = string(com.ralrofen.libs.R.string.label_CANCEL),
                                    ok = string(com.ralrofen.common.R.string.label_ok),
                                    listenerCancel = onCancelDeleteComment(),
                                    listenerOK = deleteCommentAction(this, position)
                                ).show()
                            }).cancelButton().build().show()

                    }

                    // Avatar and user name taps behave the same way: they open the commenter's
                    // profile unless that comment needs hiding.
                    R.id.ivAvatar -> {
                        if (!item.needHidden()) {
                            goProfile(
                                userId = item.userId, fromPage = "blog"
                            )
                        }
                    }

                    R.id.tvUserName -> {
                        if (!item.needHidden()) {
                            goProfile(
                                userId = item.userId, fromPage = "blog"
                            )
                        }
                    }
                }
            }
        }
        // storyEntity.comments itself becomes the adapter's data. Later code edits that list and
        // then notifies the adapter instead of passing a new list.
        commentsAdapter.data = storyEntity.comments
        val headerView = UIHelper.inflate(
            this,
            R.layout.layout_comment_count
        )
        // The header is filled before it is attached, and then page 1 is fetched. That first fetch
        // replaces the comments that came with the intent.
        tvCommentCount = headerView.findViewById(R.id.tvCommentCount)
        setCommentCount()
        commentsAdapter.addHeaderView(headerView)
        recyclerComments.adapter = commentsAdapter
        recyclerComments.layoutManager = LinearLayoutManager(this)
        loadComments()
    }

    /**
     * More than one comment uses the plural string with the formatted count, and exactly one uses
     * the singular string. Zero hides the header. A negative count matches no branch and leaves
     * the view as it was.
     */
    private fun setCommentCount() {
        if (storyEntity.commentCnt > 1) {
            tvCommentCount.text =
                string(R.string.label_std_details_comments_num, storyEntity.commentCnt.formatter())
            tvCommentCount.visible()
        } else if (storyEntity.commentCnt == 1) {
            tvCommentCount.text =
                string(R.string.label_std_details_comment_num, storyEntity.commentCnt)
            tvCommentCount.visible()
        } else if (storyEntity.commentCnt == 0) {
            tvCommentCount.gone()
        }
    }


    /**
     * Built on demand by loadComments when there are no comments at all.
     */
    private fun getCommentsEmptyView(): View {
        val emptyView: View = UIHelper.inflate(this, R.layout.layout_comment_empty_view)
        val tvEmptyContent: TextView = emptyView.findViewById(R.id.tvEmptyContent)
        tvEmptyContent.text = string(com.ralrofen.common.R.string.be_the_first_to_comment).uppercase(Locale.ROOT)
        if (UserManager.getInstance()
                .getUserSetFontScale() > 1.0F
        ) {
            // When the user's font scale is above 1.0, the fixed line breaks are turned into
            // spaces so the enlarged text wraps by width instead.
            tvEmptyContent.setText(tvEmptyContent.text.toString().replace("\n".toRegex(), " "))
        }
        return emptyView
    }


    /**
     * Post starts with the grey text color. The watcher below then sets both its enabled state and
     * its color after each edit.
     */
    private fun initInputComment() {
        tvPost.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))

        etComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // The text is trimmed before checking. Blank input disables Post, and any other input
            // enables it unless only the reply prefix remains. For example, with replyTemp "@Ann"
            // the input "@Ann  " trims to "@Ann", and removing the prefix leaves "", so Post stays
            // disabled; "@Ann hi" leaves " hi" and is accepted.
            override fun afterTextChanged(s: Editable?) {
                val content: String = s?.trim().toString()
                if (content.isNotEmpty()) {
                    tvPost.isEnabled = true
                    tvPost.setTextColor(color(com.ralrofen.common.R.color.text_theme))
                    val input: String = s?.trim().toString()
                    // Keep posting disabled while the input holds only the reply prefix
                    if (replyTemp.isNotEmpty() && content.contains(replyTemp) && input.replaceFirst(
                            replyTemp,
                            "",
                            false
                        ).isEmpty()
                    ) {
                        tvPost.isEnabled = false
                        tvPost.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
                    }
                } else {
                    tvPost.isEnabled = false
                    tvPost.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
                }
            }
        })
        // Limits the input with LengthInputFilter(4000).
        etComment.filters = arrayOf<InputFilter>(
            LengthInputFilter(4000)
        )


        // After needVerify passes, blank text only hides the keyboard; any other text is sent by
        // postComment.
        tvPost.click {
            needVerify {
                if (etComment.getText().trim().isEmpty()) {
                    this.hiddenInputMethod()
                } else {
                    postComment();
                }
            }
        }

    }

    /**
     * Builds the OK callback for the delete dialog. The comment is looked up from the adapter at
     * that position when OK is pressed, not when the dialog opens.
     */
    private fun deleteCommentAction(
        adapter: StdTreatmentStoryCommentAdapter,
        position: Int
    ): (() -> Unit)? {
        return {
            deleteComment(adapter.getItem(position))
        }
    }

    /**
     * Cancelling the delete dialog does nothing beyond closing it.
     */
    private fun onCancelDeleteComment(): (() -> Unit)? = {

    }

    /**
     * This callback does nothing, so a failed delete leaves the list and the count as they were.
     */
    private fun onDeleteCommentError(): ((ApiException) -> Unit)? = {

    }

    /**
     * The comment is removed only after the server call succeeds, under a loading overlay. remove
     * drops the first element equal to commentEntity. The count is then lowered by one, the header
     * and list are refreshed, and an isDeleted event is posted with the story and comment ids.
     */
    fun deleteComment(commentEntity: TreatmentStoryComment) {
        ApiService.api
            .deleteStdStoryComment(
                storyId = storyEntity.storyId,
                commentId = commentEntity.commentId
            )
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<BooleanEntity>(this, {
                storyEntity.comments.remove(commentEntity)
                storyEntity.commentCnt = storyEntity.commentCnt - 1;
                setCommentCount()
                commentsAdapter.notifyDataSetChanged()
                EventBusHelper.post(
                    TreatmentStoryEvent(
                        storyId = storyEntity.storyId,
                        isDeleted = true,
                        commentId = commentEntity.commentId
                    )
                );
            }, onDeleteCommentError()))

    }


    /**
     * Success callback for postComment; the response value is not read.
     */
    private fun onCommentPosted(
        commentEntity: TreatmentStoryComment
    ): ((Any) -> Unit)? {
        return {
            // Clearing the text makes the watcher disable Post again.
            etComment.setText("");
            // The new comment goes to the front of the shared list. Its adapter position comes
            // after the header rows, so with one header it is inserted at position 1.
            // scrollToPosition(0) then brings the count header back into view.
            storyEntity.comments.add(0, commentEntity)
            commentsAdapter.notifyItemInserted(
                commentsAdapter.headerLayoutCount
            )
            recyclerComments.scrollToPosition(0)
            // A first comment replaces the empty view. The count and header are then updated, and
            // an isReplied event carries the comment to other listeners.
            commentsAdapter.emptyLayout?.gone()
            storyEntity.commentCnt = storyEntity.commentCnt + 1;
            setCommentCount()
            EventBusHelper.post(
                TreatmentStoryEvent(
                    storyId = storyEntity.storyId,
                    isReplied = true,
                    comment = commentEntity
                )
            );
        }
    }

    private fun onCommentPostError(): ((ApiException) -> Unit)? = {

    }

    /**
     * The displayed comment is built here from the current user and the trimmed text, not taken
     * from the server reply. With no logged-in user, its fields keep their defaults.
     */
    fun postComment() {
        val commentEntity =
            TreatmentStoryComment();
        val content = etComment.getText().trim().toString();
        UserManager.getInstance().user?.let {
            commentEntity.username = it.username
            commentEntity.avatarThumb = it.avatar;
            commentEntity.avatar = it.avatar;
            commentEntity.userId = it.userId;
            commentEntity.content = content;
        }
        ApiService.api.addStdStoryComment(
            storyId = storyEntity.storyId,
            content = content
        ).compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    onCommentPosted(commentEntity),
                    onCommentPostError()
                )
            )
    }


    /**
     * Block is offered only for non-anonymous stories, while report is always offered.
     */
    private fun showBottomDialog(item: StdInspirationalStoryEntity) {
        MoreDialog.Builder(this).apply {
            if (item.anonymous != "1") {
                addBlockItem {
                    blockUser(item)
                }
            }
            addReportItem {
                report()
            }
        }.cancelButton().build().show()
    }

    /**
     * Opens the report screen for the story's author with report type "3". For anonymous stories
     * it also sets hide_block.
     */
    private fun report() {
        go("/setting/report_feedback", this) {
            withString("user_id", storyEntity.profile.userId)
            withString("type_report", "3")
            if (storyEntity.anonymous == "1") {
                withBoolean("hide_block", true)
            }
        }

    }

    /**
     * The back icon goes through the same leave check as the system back button. Tapping the title
     * scrolls the page to the top, and the more button is hidden on the user's own story.
     */
    private fun initToolBar() {
        getToolbar().apply {
            left(com.ralrofen.common.R.drawable.icon_back).click {
                showBackDialog()
            }
            center(
                string(R.string.label_details),
                com.ralrofen.common.R.color.text_theme
            ).click {
                nsvRoot.scrollTo(0, 0)
            }
            right(com.ralrofen.common.R.drawable.icon_more).apply {
                visible(!isMineStory)
            }.click {
                showBottomDialog(storyEntity)
            }
        }

    }

    override fun onBackPressed() {
        showBackDialog()
    }

    /**
     * Unsent non-blank text asks for confirmation through LeaveCommentDialog before finishing;
     * otherwise the screen closes directly.
     */
    private fun showBackDialog() {
        if (etComment.text.trim().isNotEmpty()) {
            LeaveCommentDialog(
                this
            ) {
                finish()
            }.show()
        } else {
            finish()
        }
    }


    /**
     * Fetches pageNum without a loading overlay. An empty page shows the empty view only when no
     * comments are held at all, and it marks that there is no more data.
     */
    private fun loadComments() {

        ApiService.api.getStdStoryCommentList(
            storyId = storyEntity.storyId,
            page_num = pageNum,
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<StdTreatmentStoryCommentListEntity>(onSubscribe = {
                commentsAdapter.removeEmptyView()
                if (it.list.isEmpty()) {
                    if (storyEntity.comments.isEmpty()) {
                        commentsAdapter.setEmptyView(getCommentsEmptyView())
                    }
                    refreshLayout.setNoMoreData(true)
                } else {
                    // The first page replaces the whole list and later pages are appended to it.
                    // An empty page leaves the current comments in place.
                    if (pageNum == 1) storyEntity.comments.clear()
                    storyEntity.comments.addAll(it.list)
                    commentsAdapter.notifyDataSetChanged()
                }
                refreshLayout.finishLoadMore(0)
            }, onError = onLoadCommentsError(), onComplete = {
                refreshLayout.finishLoadMore(); }
            ))

    }

    /**
     * Lowers pageNum for any page after the first, so the next load-more asks for the failed page
     * again. For example, a failed page 3 sets pageNum back to 2, and the next swipe requests 3
     * again. The load-more is then finished as failed and the error message is shown.
     */
    private fun onLoadCommentsError(): ((ApiException) -> Unit) {
        return { error: ApiException ->
            if (pageNum > 1) pageNum--
            refreshLayout.finishLoadMore(false)
            showToast(error.message)
        }

    }

    /**
     * The dialog hands the chosen reason to the block request. Its report option goes to the same
     * report screen as the more menu.
     */
    private fun blockUser(item: StdInspirationalStoryEntity) {

        BlockUserDialog(this, {
            ApiService.api.blockUser(
                userId = item.profile.userId,
                reason = it
            ).compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(
                    HttpResultSubscriber(
                        this,
                        onBlockUserSuccess(item),
                        onBlockUserError()
                    )
                )
        }, onReportClick = {
            report()
        }).show()

    }

    /**
     * Records the block locally and posts UpdateUserStateEvent with state 1. That event also
     * reaches this activity's own main-thread subscriber, which matches the author and calls
     * finish, just as the explicit finish here does.
     */
    private fun onBlockUserSuccess(
        item: StdInspirationalStoryEntity
    ): ((Any) -> Unit)? {
        return {
            UserManager.getInstance().addBlock(item.userId)
            showToast(string(com.ralrofen.common.R.string.label_blocked_successful))
            EventBusHelper.post(UpdateUserStateEvent(item.profile.userId, 1))
            finish()
        }

    }

    /**
     * A failed block only shows the error message, and the screen stays open.
     */
    private fun onBlockUserError(): ((ApiException) -> Unit)? {
        return { error: ApiException ->
            showToast(
                error.message
            )
        }
    }

    /**
     * Pairs with the registration in initView.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()

    }

    /**
     * A block of the story's author closes the screen. Any block also removes that user's comments
     * from the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (event.userId == storyEntity.profile.userId && event.isBlocked == 1) {
            finish()
        }
        // Drop the comments written by the user who was just blocked
        if (event.isBlocked == 1 && storyEntity.comments.isNotEmpty()) {
            // Matches are collected into a separate list before removeAll. The count is lowered by
            // the number removed and kept from going below zero. For example, with 5 comments of
            // which 2 are by the blocked user, the count goes from 5 to 3.
            val remove =
                storyEntity.comments.map { it }.filter { it.userId == event.userId }
            storyEntity.comments.removeAll(remove);
            storyEntity.commentCnt = storyEntity.commentCnt - remove.size
            if (storyEntity.commentCnt < 0) storyEntity.commentCnt = 0
            commentsAdapter.notifyDataSetChanged();
            setCommentCount()
        }
    }

    /**
     * The like is shown at once. isVoted, the heart and a new Voter are set before the request, so
     * 4 voters immediately show 5. The voter is filled from the current user after it is added; it
     * is the same object, so the list sees those fields.
     */
    private fun voteStory() {
        storyEntity.isVoted = 1
        ivHeart.isSelected = true
        val storyId = storyEntity.storyId
        val voter = Voter()
        storyEntity.voters.add(voter)
        tvLikeCount.text = storyEntity.voters.size.toString()
        UserManager.getInstance().user?.let {
            voter.username = it.username
            voter.avatarThumb = it.avatar;
            voter.avatar = it.avatar;
            voter.userId = it.userId;
        }
        // On success an isLiked event carries the voter to other listeners. On error every
        // optimistic change is undone, so the count goes back from 5 to 4.
        ApiService.api.voteStdStory(
            storyId = storyId
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<BooleanEntity>(onSubscribe = {
                EventBusHelper.post(
                    TreatmentStoryEvent(
                        storyId = storyEntity.storyId,
                        isLiked = true,
                        voter = voter
                    )
                )
            }, onError = { _ ->
                // Roll back the optimistic like
                storyEntity.isVoted = 0
                ivHeart.isSelected = false
                storyEntity.voters.remove(voter)
                tvLikeCount.text = storyEntity.voters.size.toString()
            })
            )
    }


    /**
     * With no attachments, the pager and counter are hidden. Otherwise a saved position that is
     * out of range is reset to 0, and the counter shows position+1 over the total, so position 2
     * of 5 shows "3/5". The counter is shown only when there is more than one photo.
     */
    fun initPhotoView() {
        if (storyEntity.attachments.isEmpty()) {
            rvPhotos.gone()
            tvPhotoNum.gone()
        } else {
            if (storyEntity.attachScrollPosition >= storyEntity.attachments.size) {
                storyEntity.attachScrollPosition = 0
            }
            val mNumber = storyEntity.attachScrollPosition + 1
            tvPhotoNum.text = "${mNumber}/${storyEntity.attachments.size}"
            rvPhotos.visible()
            if (storyEntity.attachments.size > 1) {
                tvPhotoNum.visible()
            } else {
                tvPhotoNum.gone()
            }
            val layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            rvPhotos.layoutManager = layoutManager
            // PagerSnapHelper makes each fling stop on a single photo. attachToRecyclerView throws
            // when another fling listener is already set, so any existing one is cleared first.
            rvPhotos.onFlingListener = null
            val smoothScroller = PagerSnapHelper()
            smoothScroller.attachToRecyclerView(rvPhotos)
            val photosAdapter = StdStoryPhotoPagerAdapter(this)
            // The adapter gets its own copy of the attachments list.
            photosAdapter.data = storyEntity.attachments.toMutableList()
            photosAdapter.notifyDataSetChanged()
            rvPhotos.adapter = photosAdapter
            // Tapping a photo opens the photo browser at that index. It passes every attachment as
            // JSON with the author's id and the attachment id, and a user entity holding only the
            // author's id. Blocking is offered there only for non-anonymous stories.
            photosAdapter.setOnItemClickListener { _, _, position ->
                val photoList: MutableList<PhotoEntity> = java.util.ArrayList()
                storyEntity.attachments.forEach {
                    photoList.add(
                        PhotoEntity(
                            url = it.url
                        ).apply {
                            userId = storyEntity.profile.userId
                            attachId = it.id
                        }
                    )
                }
                val userEntity = UserEntity();
                userEntity.userId = storyEntity.profile.userId
                go(
                    "/common/photoBrowser"
                ) {
                    withString("photos", JsonUtil.toJson(photoList))
                    withInt("index", position)
                    withString("user_entity", JsonUtil.toJson(userEntity))
                    withBoolean("is_preview", false)
                    withBoolean("IS_BLOCK_FINISH_PAGE", true)
                    withBoolean("IS_SHOW_REPORT", true)
                    withBoolean("IS_SHOW_BLOCK", storyEntity.anonymous != "1")
                    withBoolean("is_anonymous", storyEntity.anonymous == "1")
                }
            }
            rvPhotos.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Each scroll state change reads the first visible item, updates the counter and
                // stores the position on the entity. The next initPhotoView reads that stored
                // value.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val position = layoutManager.findFirstVisibleItemPosition()
                    tvPhotoNum.text = "${position + 1}/" + (recyclerView.adapter?.itemCount ?: 0)
                    if (position > storyEntity.attachments.size) {
                        storyEntity.attachScrollPosition = 0
                    } else {
                        storyEntity.attachScrollPosition = position
                    }
                }
            })
            // Restores the stored photo position after everything is set up.
            rvPhotos.scrollToPosition(storyEntity.attachScrollPosition)
        }
    }

    /**
     * Clears the layout, then adds the body without a title and the advice under its tip title.
     */
    fun initStoryContent(
        contentLayout: LinearLayout,
        item: StdInspirationalStoryEntity,
    ) {
        contentLayout.removeAllViews()
        addContentItem(contentLayout, "", item.text)
        addContentItem(
            contentLayout,
            string(R.string.advice_to_other_members_tip),
            item.advice
        )
    }

    private fun addContentItem(
        contentLayout: LinearLayout,
        title: String,
        content: String,
    ) {
        // Empty sections add no view. Each view that is added has toggle() called on it once right
        // after it is created.
        if (content.isNotEmpty()) {
            contentLayout.addView(CustomTreatmentStoryItemView(this, title = title, text = content).also {
                it.toggle()
            })
        }
    }
}
