/*
 * Shows one treatment story passed in through the intent: the author header, the story's content
 * sections, a like button, a paged comment list and a comment input box. initView reads the story,
 * registers with EventBus and then builds the header, toolbar, content, likes, comments and input
 * in that order, and every later step reads the shared storyEntity. Likes, comments and the
 * comment count are changed on storyEntity and sent to the server, and a TreatmentStoryEvent is
 * posted after each successful change. pageNum picks the comment page that loadComments fetches.
 * An UpdateUserStateEvent for a blocked user either closes the screen or removes that user's
 * comments.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "INVISIBLE_SETTER")
package com.ralrofen.module_center.treatment

import com.alibaba.android.arouter.facade.annotation.Route
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.InspirationalSortManager
import com.ralrofen.common.data.entity.StdTreatmentStoryEntity
import com.ralrofen.common.data.entity.TreatmentStoryComment
import com.ralrofen.common.data.entity.Voter
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.TreatmentStoryEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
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
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import java.util.Locale

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Opened through this router path; callers supply the story as the serializable extra
 * "story_entity".
 */
@Route(path = "/tabAppCenter/std_story/details")
class StdTreatmentStoryDetailsActivity : BaseActivity() {
    /**
     * Assigned in initView before any init step runs, and read by nearly every method after that.
     */
    lateinit var storyEntity: StdTreatmentStoryEntity
    /**
     * Built in initRecyclerComments and given storyEntity.comments as its data; later changes edit
     * storyEntity.comments and then call notifyDataSetChanged.
     */
    lateinit var commentsAdapter: StdTreatmentStoryCommentAdapter

    /**
     * Set in initHeader and read in initToolBar to hide the more button, so initHeader has to run
     * first, as it does in initView.
     */
    private var isMineStory = false

    private val ivAvatar by bind<ImageView>(R.id.iv_avatar)
    private val tvName by bind<TextView>(R.id.tv_name)
    private val tvLocation by bind<TextView>(R.id.tv_location)
    private val ibMore by bind<ImageButton>(R.id.ib_more)
    private val tvLabel by bind<TextView>(R.id.tvLabel)
    private val tvTitle by bind<TextView>(R.id.tvTitle)
    private val llContent by bind<LinearLayout>(R.id.llStoryContent)
    /**
     * Its selected state mirrors storyEntity.isVoted. A click only votes while it is unselected,
     * so a like cannot be withdrawn from this screen.
     */
    internal val ivHeart by bind<LikeAnimView>(R.id.iv_like)
    private val tvLikeCount by bind<TextView>(R.id.tv_like_count)

    private val recyclerComments by bind<RecyclerView>(R.id.recycler_comments)

    internal val etComment by bind<EditText>(R.id.et_comment)
    private val tvPost by bind<TextView>(R.id.tv_post)

    private val refreshLayout by bind<SmartRefreshLayout>(R.id.refresh)

    private val nsvTopView by bind<NestedScrollView>(R.id.nsv_top)

    //输入框预先生成的内容
    private var replyTemp: String = ""
    /**
     * Comment page for the next request. Page 1 replaces the list; higher pages append to it.
     */
    private var pageNum = 1
    /**
     * Taken from the comment-count header inflated in initRecyclerComments, so setCommentCount
     * must not run before that.
     */
    private lateinit var tvCommentCount: TextView
    override fun initView() {
        // A missing or null extra closes the screen at once, before any view is set up.
        val entity = intent.getSerializableExtra("story_entity") as StdTreatmentStoryEntity?
        EventBusHelper.register(this)
        if (entity == null) {
            finish()
            return
        }
        storyEntity = entity

        initHeader()
        initToolBar()//设置titleBar
        initContent()
        initLikeUsers()

        initRecyclerComments()
        initInputComment()
        intent.getBooleanExtra("key_show_keyboard", false)
    }

    /**
     * 初始化头部用户
     */
    private fun initHeader() {
        // Anonymous wins over a hidden profile, and a hidden profile wins over the real avatar;
        // the two trailing drawables are used as placeholder and error images.
        ivAvatar.load(
            when {
                storyEntity.anonymous == "1" -> com.ralrofen.common.R.drawable.icon_anonymous_head
                storyEntity.profile.needHidden() -> com.ralrofen.common.R.drawable.hidden_circle
                else -> storyEntity.profile.avatar
            },
            "option_circle",
            false,
            com.ralrofen.common.R.drawable.svg_man_circle,
            com.ralrofen.common.R.drawable.svg_man_circle
        )
        isMineStory = storyEntity.profile.isSelf()
        // Anonymous stories always show "Anonymous"; otherwise the name from
        // StringUtils.deleteSugar is upper-cased with Locale.ROOT.
        tvName.text =
            StringUtils.deleteSugar(storyEntity.username)
                .run { if (storyEntity.anonymous == "1") "Anonymous" else toUpperCase(Locale.ROOT) }
        tvName.setTextColor(
            if (storyEntity.anonymous == "1") {
                color(com.ralrofen.common.R.color.color_888888)
            } else if (storyEntity.profile.needHidden()) {
                color(com.ralrofen.common.R.color.color_888888)
            } else {
                color(com.ralrofen.common.R.color.text_theme)
            }
        )

        // The disability name is joined with " | " only when it is not empty, so "City" becomes
        // "City | Name" and never "City | ".
        var disabilityName = InspirationalSortManager.getInstance()
            .getDisplayName(storyEntity.disability.toString())
        if (disabilityName.isNotEmpty()) {
            disabilityName = " | $disabilityName"
        }
        tvLocation.text = UserHelper.getAddress2Age2Gender(
            "${storyEntity.profile.location.toDotAddress()}$disabilityName",
            storyEntity.profile.age,
            storyEntity.profile.gender
        )
        // Location, age and gender are hidden for anonymous stories and for hidden profiles.
        tvLocation.visible(!storyEntity.profile.needHidden() && storyEntity.anonymous != "1")
        // This button stays hidden; the toolbar's right button opens the same dialog.
        ibMore.visible(false)
        //功能按钮
        ibMore.click {
            showBottomDialog(storyEntity)
        }
        // Avatar, name and location all open the author's profile. Anonymous stories ignore the
        // tap so the author stays unknown.
        listOf<View>(ivAvatar, tvName, tvLocation).clicks {
            if (storyEntity.anonymous == "1") {
                return@clicks
            }
            goProfile(
                userId = storyEntity.profile.userId,
                from = "blog",
                isHidden = storyEntity.profile.needHidden(),
                context = this
            )
        }
    }

    /**
     * 初始化内容
     */
    private fun initContent() {
        tvTitle.text = storyEntity.title
        initStoryContent(llContent, storyEntity)
    }

    /**
     * 初始化点赞用户
     */
    private fun initLikeUsers() {
        // isVoted == 1 means the current user has already liked this story.
        ivHeart.isSelected = storyEntity.isVoted == 1
        ivHeart.click {
            //表情点赞
            needVerify {
                if (!ivHeart.isSelected) {
                    voteStory()
                }
            }
        }
        // A zero count shows blank text rather than "0".
        if (storyEntity.voters.size > 0) {
            tvLikeCount.text = "${storyEntity.voters.size}"
        } else {
            tvLikeCount.text = ""
        }
        // For a font scale above 1, 15 is divided by the scale; for example, 1.5 gives 10. Scales
        // of 1 or less keep 15.
        tvLikeCount.textSize =
            if (UserManager.getInstance().userSetFontScale > 1) 15 / UserManager.getInstance().userSetFontScale else 15f
    }


    private fun initRecyclerComments() {
        refreshLayout.setEnableRefresh(false)

        refreshLayout.setOnLoadMoreListener {
            pageNum++
            loadComments()
        }
        commentsAdapter = StdTreatmentStoryCommentAdapter().apply {
            // Only these three child views report clicks to the listener below.
            addChildClickViewIds(R.id.ibMore, R.id.ivAvatar, R.id.tvUserName)
            setOnItemChildClickListener { _, view, position ->
                val item = getItem(position)
                if (view.id == R.id.ibMore) {
                    MoreDialog.Builder(this@StdTreatmentStoryDetailsActivity).addDeleteItem {
                        CustomAlertDialog(
                            this@StdTreatmentStoryDetailsActivity,
                            message = string(com.ralrofen.common.R.string.delete_blog_moment_comments_tips),
                            cancelText = string(com.ralrofen.libs.R.string.label_CANCEL),
                            confirmText = string(com.ralrofen.common.R.string.label_ok),
                            leftBtnAction = {},
                            rightBtnAction = { deleteComment(getItem(position)) }
                        ).show()
                    }.cancelButton().build().show()
                } else if (view.id == R.id.ivAvatar || view.id == R.id.tvUserName) {
                    // Commenters with hidden profiles cannot be opened from their avatar or name.
                    if (!item.needHidden()) {
                        goProfile(userId = item.userId, from = "blog")
                    }
                }
            }
        }
        commentsAdapter.data = storyEntity.comments

        // The comment count sits in an adapter header view, so it scrolls with the comments.
        val view = UIHelper.inflate(this, R.layout.layout_comment_count)
        tvCommentCount = view.findViewById(R.id.tvCommentCount)
        setCommentCount()
        commentsAdapter.addHeaderView(view)
        recyclerComments.adapter = commentsAdapter
        recyclerComments.layoutManager = LinearLayoutManager(this@StdTreatmentStoryDetailsActivity)

        // Fetches page 1, which replaces the comments the story arrived with.
        loadComments()
    }

    /**
     * Called after every change to commentCnt so the header matches it.
     */
    internal fun setCommentCount() {
        when {
            // More than one comment uses the plural string with a formatted number, and exactly
            // one uses the singular string. At zero the text is cleared.
            storyEntity.commentCnt > 1 -> {
                tvCommentCount.text =
                    string(R.string.label_std_details_comments_num, storyEntity.commentCnt.formatter())
            }
            storyEntity.commentCnt == 1 -> {
                tvCommentCount.text =
                    string(R.string.label_std_details_comment_num, storyEntity.commentCnt)
            }
            else -> {
                tvCommentCount.text = ""
            }
        }
    }

    /**
     * Inflated fresh each time it is needed. It is used when a comment page comes back empty.
     */
    private fun getCommentsEmptyView(): View {
        val view = UIHelper.inflate(this@StdTreatmentStoryDetailsActivity, R.layout.layout_comment_empty_view)
        val tvEmptyContent = view.findViewById<TextView>(R.id.tvEmptyContent)
        tvEmptyContent.text = string(com.ralrofen.common.R.string.be_the_first_to_comment).uppercase(Locale.ROOT)
        if (UserManager.getInstance().userSetFontScale > 1) {
            // With an enlarged font, line breaks in the text become spaces.
            tvEmptyContent.text = tvEmptyContent.text.replace("\n".toRegex(), " ")
        }
        return view
    }

    /**
     * 初始化输入框
     */
    private fun initInputComment() {
        // The post button starts in the dimmed colour until text is typed.
        tvPost.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))

        etComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The button is enabled when the trimmed text is not empty, unless the text is
                // only the reply prefix.
                if (s?.trim().toString().length > 0) {
                    tvPost.isEnabled = true
                    tvPost.setTextColor(color(com.ralrofen.common.R.color.text_theme))
                    //若内容只有回复前缀，则不可发送
                    val content = s?.trim().toString()
                    if (replyTemp.isNotEmpty() && s?.trim()
                            .toString().contains(replyTemp)
                    ) {
                        // Only the first occurrence of the prefix is removed. With replyTemp
                        // "@Ann", the text "@Ann" leaves "" and is disabled, while "@Ann hi"
                        // leaves " hi" and stays enabled.
                        val replaceWhiteString = content.replaceFirst(replyTemp, "")
                        if (replaceWhiteString.isEmpty()) {
                            tvPost.isEnabled = false
                            tvPost.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
                        }
                    }
                } else {
                    tvPost.isEnabled = false
                    tvPost.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
                }
            }

        })

        // Input is limited to 4000 by LengthInputFilter.
        etComment.filters = arrayOf(LengthInputFilter(4000))

        tvPost.click {//评论
            needVerify {
                // Blank input sends nothing; it only hides the keyboard.
                if (etComment.text.trim().isEmpty()) {
                    this.hiddenInputMethod()
                    return@needVerify
                }
                postComment()
            }
        }
    }

    /**
     * Local changes happen only when the server call succeeds: the comment is removed, the count
     * goes down and the event carries the deleted comment's id. Failures leave everything as it
     * was.
     */
    internal fun deleteComment(commentEntity: TreatmentStoryComment) {
        ApiService.api.deleteTreatmentStoryComment(storyEntity.storyId, commentEntity.commentId)
            .compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber(this, {
                storyEntity.comments.remove(commentEntity)
                storyEntity.commentCnt--
                setCommentCount()
                commentsAdapter.notifyDataSetChanged()
                EventBusHelper.post(
                    TreatmentStoryEvent(
                        storyEntity.storyId,
                        false,
                        true,
                        false,
                        null,
                        false,
                        commentEntity.commentId
                    )
                )
            }, {
            }))
    }

    internal fun postComment() {
        // Trimmed text is both sent to the server and stored in the local comment.
        val comment = etComment.text.trim().toString()
        val commentEntity = TreatmentStoryComment()
        // The local comment is filled in from the signed-in user. With no user, it keeps its
        // default fields and empty content.
        UserManager.getInstance().user?.let {
            commentEntity.username = it.username
            commentEntity.avatarThumb = it.avatar
            commentEntity.avatar = it.avatar
            commentEntity.userId = it.userId
            commentEntity.content = comment
        }
        ApiService.api.addTreatmentStoryComment(storyEntity.storyId, comment).compose(RxUtil.ioMain())
            .compose(withLoading()).subscribe(
                HttpResultSubscriber(
                    this,
                    {
                        etComment.setText("")
                        // The new comment is placed at index 0, so it shows first. The empty view
                        // is removed because the list is no longer empty.
                        storyEntity.comments.add(0, commentEntity)
                        storyEntity.commentCnt++
                        setCommentCount()
                        commentsAdapter.removeEmptyView()
                        commentsAdapter.notifyDataSetChanged()
                        EventBusHelper.post(TreatmentStoryEvent(storyEntity.storyId, isAddComment = true, storyComment = commentEntity))
                    },
                    {
                    }
                )
            )
    }

    private fun showBottomDialog(item: StdTreatmentStoryEntity) {
        val builder = MoreDialog.Builder(this@StdTreatmentStoryDetailsActivity)
        // Blocking is offered only when the author is known; reporting is always offered.
        if (item.anonymous != "1") {
            builder.addBlockItem {
                blockUser(item)
            }
        }
        builder.addReportItem {
            report()
        }.cancelButton().build().show()
    }

    private fun report() {
        go("/setting/report_feedback", this) {
            withString("user_id", storyEntity.profile.userId)
            // The report screen gets the author id and type "3". Anonymous stories also pass
            // hide_block.
            withString("type_report", "3")
            if (storyEntity.anonymous == "1") {
                withBoolean("hide_block", true)
            }
        }
    }

    private fun initToolBar() {
        val toolbar = this.toolbar
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            showBackDialog()
        }
        toolbar.center(
            string(R.string.label_details),
            com.ralrofen.common.R.color.text_theme
        ).click {
            // Tapping the title scrolls the top scroll view back to its start.
            nsvTopView.scrollTo(0, 0)
        }
        toolbar.right(com.ralrofen.common.R.drawable.icon_more).apply {
            // The author does not get the more menu for their own story.
            visible(!isMineStory)
        }.click {
            showBottomDialog(storyEntity)
        }
    }

    override fun onBackPressed() {
        // super is not called, so the system back action only leaves the screen through
        // showBackDialog.
        showBackDialog()
    }

    private fun showBackDialog() {
        // Unsent text in the box triggers a confirmation dialog, whose callback is what finishes
        // the screen. An empty box finishes right away.
        if ((etComment.text.trim()?.toString()?.length ?: 0) > 0) {
            CustomAlertDialog.getCommentTipsDialog(this) {
                finish()
            }.show()
            return
        }
        finish()
    }

    private fun loadComments() {
        // The subscriber gets a null first argument here, while the loading-wrapped calls in this
        // class pass the activity.
        ApiService.api.getStdTreatmentCommentList(storyEntity.storyId, pageNum).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, {
                commentsAdapter.removeEmptyView()
                // An empty page shows the empty view and leaves the list untouched.
                if (it.list.isNullOrEmpty()) {
                    commentsAdapter.setEmptyView(getCommentsEmptyView())
                } else {
                    // Page 1 clears the list before adding to it, so the server result replaces
                    // the comments the story arrived with.
                    if (pageNum == 1) storyEntity.comments.clear()
                    storyEntity.comments.addAll(it.list)
                    commentsAdapter.notifyDataSetChanged()
                }
                // Ends the load-more state at once when a page arrives.
                refreshLayout.finishLoadMore(0)
            }, {
                // On failure the page number steps back, so the next load-more asks for the same
                // page again. The page number never drops below 1.
                if (pageNum > 1) pageNum--
            }, {
                // The third callback also ends the load-more state.
                refreshLayout.finishLoadMore()
            }))
    }


    private fun blockUser(item: StdTreatmentStoryEntity) {
        // The dialog's first callback supplies the value sent with blockUser, and the screen
        // closes once blocking succeeds. Its right button opens the report flow instead.
        BlockUserDialog(this, {
            ApiService.api.blockUser(item.profile.userId, it).compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    finish()
                }, {
                }))
        }, rightBtnAction = {
            report()
        }
        ).show()
    }

    override fun onDestroy() {
        // Pairs with the register call in initView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        when {
            // A blocked story author closes the screen. finish() does not return early, so the
            // comment cleanup below still runs.
            event.userId == storyEntity.profile.userId && event.isBlocked == 1 -> finish()
        }
        if (event.isBlocked == 1 && storyEntity.comments.isNotEmpty()) {
            // Every comment by the blocked user is collected and then removed in one step.
            var deleteComment = ArrayList<TreatmentStoryComment>().apply {
                storyEntity.comments.forEach {
                    if (it.userId == event.userId) {
                        add(it)
                    }
                }
            }
            storyEntity.comments.removeAll(deleteComment)
            // The count drops by the number removed and is clamped at 0. A count of 5 with 2
            // removed gives 3; a count of 1 with 2 removed gives -1, which becomes 0.
            storyEntity.commentCnt = storyEntity.commentCnt - deleteComment.size
            if (storyEntity.commentCnt < 0) {
                storyEntity.commentCnt = 0
            }
            commentsAdapter.notifyDataSetChanged()
            setCommentCount()
        }
    }

    internal fun voteStory() {
        // The like is applied locally before the request. The heart, the isVoted flag and the
        // count change at once.
        storyEntity.isVoted = 1
        ivHeart.isSelected = true
        val storyId = storyEntity.storyId
        val voter = Voter()
        // The voter is added to the list before its fields are filled from the current user; with
        // no signed-in user, the voter keeps its defaults.
        storyEntity.voters.add(voter)
        tvLikeCount.text = "${storyEntity.voters.size}"
        UserManager.getInstance().user?.let {
            voter.username = it.username
            voter.avatarThumb = it.avatar
            voter.avatar = it.avatar
            voter.userId = it.userId
        }
        ApiService.api.voteTreatmentStory(storyId).compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    null,
                    {
                        // On success the same voter object is sent in the event.
                        EventBusHelper
                            .post(TreatmentStoryEvent(storyEntity.storyId, false, false, true, voter))
                    },
                    {
                        // On failure every local change is undone: the flag and the heart are
                        // reset and the voter is removed, so the count drops back.
                        storyEntity.isVoted = 0
                        ivHeart.isSelected = false
                        storyEntity.voters.remove(voter)
                        tvLikeCount.text = "${storyEntity.voters.size}"
                    }
                )
            )
    }

    /**
     * Clears the layout first, so calling it again rebuilds the sections instead of adding
     * duplicates. The six sections are added in a fixed order.
     */
    fun initStoryContent(contentLayout: LinearLayout, item: StdTreatmentStoryEntity) {
        contentLayout.removeAllViews()
        addContentItem(
            contentLayout,
            string(R.string.details_of_condition_tip),
            item.details
        )

        addContentItem(
            contentLayout,
            string(R.string.drugs_take_dosages_tip),
            item.dosages
        )

        addContentItem(
            contentLayout,
            string(R.string.efficacy_tip),
            item.efficacy
        )

        addContentItem(
            contentLayout,
            string(R.string.side_effects_tip),
            item.sideEffects
        )

        addContentItem(
            contentLayout,
            string(R.string.other_types_of_treatments_tip),
            item.otherTreatments,
        )

        addContentItem(
            contentLayout,
            string(R.string.advice_to_other_members_tip),
            item.advice
        )
    }

    private fun addContentItem(contentLayout: LinearLayout, title: String, content: String) {
        // Empty fields add no view, so only sections with content appear.
        if (content.isNotEmpty()) {
            val itemView = CustomTreatmentStoryItemView(this, null, 0, title, content)
            // toggle() is called once on each new item before it is added to the layout.
            itemView.toggle()
            contentLayout.addView(itemView)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_treatment_details
}
