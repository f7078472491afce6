/*
 * Shows the detail screen for one timeline post passed in as a JSON intent extra: its author
 * header, a picture pager or video, its like state and a paged comment list, from which the user
 * can like, comment, block, report or delete. initView decodes the extra into timeLineEntity
 * first, and every later init step reads that field, so the screen stops early when the extra is
 * empty. The comment list starts from the comments carried in the entity and grows through
 * load-more pages and newly posted comments, each time writing adapter.data back into
 * timeLineEntity.comments. EventBus handlers apply block, like and comment changes for the same
 * post and may close the screen. The shared video manager is paused, resumed and released with the
 * activity lifecycle.
 */
package com.ralrofen.module_center.joke

import com.alibaba.android.arouter.facade.annotation.Route
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.SoftKeyBoardListener
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.PreviewTimeLineBlogEntity
import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.net.subscriber.HttpResultSubscriberExt
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.MasonGSYVideoPlayer
import com.ralrofen.common.widget.preview.PicturePreviewDialog
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.ralrofen.moment.event.MomentStateEvent
import com.ralrofen.moment.likeMoment
import com.ralrofen.moment.ui.moments.MomentItemPicturePagerAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.shuyu.gsyvideoplayer.GSYVideoManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Callers open this screen by this route path with a "jokes_info" JSON string extra and an
 * optional "show_key_board" boolean extra.
 */
@Route(path = "/tabAppCenter/jokes_details")
class FriendlyJokesDetailsActivity: BaseActivity() {

    /**
     * Read from the "show_key_board" extra and false when that extra is absent.
     */
    private var showKeyBoard = false
    /**
     * Created in registerKeyBoard; its first callback ends any running load-more.
     */
    private lateinit var softKeyBoardListener: SoftKeyBoardListener

    /**
     * Set only by initExtra; being lateinit, any read before that, or after an empty extra made
     * initExtra call finish, throws. The like, comment and event handlers change its fields in
     * place, so it holds the state the screen shows.
     */
    internal lateinit var timeLineEntity: TimeLineEntity
    private val avatar by bind<ImageView>(R.id.ic_avatar)
    private val name by bind<TextView>(R.id.tv_username)
    private val info by bind<TextView>(R.id.tv_info)
    private val content by bind<TextView>(R.id.tv_content)
    private val likeCount by bind<TextView>(R.id.tv_like_count)
    private val likeIcon by bind<LikeAnimView>(R.id.iv_like)
    private val commentList by bind<RecyclerView>(R.id.commentList)
    private val commentTitle by bind<TextView>(R.id.tv_comment_title)
    internal val commentInput by bind<EditText>(R.id.et_comment)
    private val sendComment by bind<TextView>(R.id.tv_post)
    internal val smartRefresh by bind<SmartRefreshLayout>(R.id.smartRefresh)
    private val ivMore by bind<ImageView>(R.id.ic_more)
    private val tvEmptyTip by bind<TextView>(R.id.tvEmptyTip)
    private val photos by bind<RecyclerView>(R.id.photos)
    private val photoNum by bind<TextView>(R.id.photo_num)
    private val videoPlayer by bind<MasonGSYVideoPlayer>(R.id.video_play_view)
    private val tvVideoDuration by bind<TextView>(R.id.videoDuration)

    /**
     * Its data list is what every count and visibility decision reads: showView, the block
     * handlers and postComment all work on adapter.data.
     */
    internal val adapter = JokesCommentAdapter()
    /**
     * Page of the next comment request; it is raised before each load-more and lowered again if
     * that request fails, so a failed page is asked for again next time.
     */
    private var currentPage = 1
    private val nsvRoot by bind<NestedScrollView>(R.id.nsv_root)

    override fun getLayoutId(): Int {
        return R.layout.activity_detail_jokes
    }

    override fun initView() {

        // Must run before every other step, since they all read timeLineEntity.
        initExtra()
        // Without the extra the activity is already finishing and has nothing to show
        if (isFinishing) {
            return
        }
        initToolBar()
        // initCommentList fills the adapter from the entity, which lets the showView call at the
        // end choose between the list and the empty tip.
        initCommentList()
        initSmartRefresh()
        initMomentView()
        initCommentCount()
        initMomentsPhotos()
        initMomentVideo()
        // Unregistered in finish(), so events that arrive after finish is called are not delivered
        // here.
        EventBusHelper.register(this)

        registerKeyBoard()

        if (showKeyBoard) {
            if (isFinishing || isDestroyed) {
                return
            }
        }
        showView()

    }

    //注册软键盘
    private fun registerKeyBoard() {
        // The first callback ends a pending load-more on the refresh layout; the second does
        // nothing.
        softKeyBoardListener = SoftKeyBoardListener(
            this,
            {
                smartRefresh.finishLoadMore()
            },
            { }
        )
    }

    private fun initToolBar() {
        val toolbar = getToolbar()
        toolbar.left(
            com.ralrofen.common.R.drawable.icon_back
        ).click {
            // backFromWindowFull returns true when it has just left full-screen video, and then
            // the click only leaves full screen instead of leaving the screen.
            if (GSYVideoManager.backFromWindowFull(this)) {
                return@click
            } else {
                showBackDialog()
            }
        }
        toolbar.center(
            string(com.ralrofen.common.R.string.details_upper),
            com.ralrofen.common.R.color.text_theme
        ).click {
            // Tapping the title scrolls the whole page back to the top.
            nsvRoot.scrollTo(0,0)
        }
        toolbar.right(
            com.ralrofen.common.R.drawable.icon_more
        ).click {
            showBottomDialog(timeLineEntity)
        }
    }

    private fun initExtra() {
        // orEmpty turns a missing extra into an empty string, so the one isNotEmpty check below
        // covers both an absent and an empty extra; the keyboard flag is read in either case.
        intent.getStringExtra("jokes_info").orEmpty().apply {
            showKeyBoard = intent.getBooleanExtra("show_key_board",false)
            if (isNotEmpty()) {
                timeLineEntity = JsonUtil.fromJson(this, TimeLineEntity::class.java)
            } else {
                // finish() only marks the activity as finishing; initView checks isFinishing right
                // after this returns and skips the rest.
                finish()
            }
        }

    }

    private fun initMomentView() {
        avatar.load(
            if (timeLineEntity.needHidden()) {
                com.ralrofen.common.R.drawable.hidden_circle
            } else {
                timeLineEntity.avatar
            },
            "option_circle"
        )

        // Opens the author's profile with their user id and hidden flag; pageFrom is passed empty.
        avatar.click {
            goProfile(
                userId = timeLineEntity.userId,
                pageFrom = "",
                isHidden = timeLineEntity.needHidden(),
                context = this
            )
        }

        name.text = timeLineEntity.username
        // Hidden authors have no info line, so their name is greyed and its bottom is pinned to
        // the avatar's bottom; otherwise that constraint is unset and the name takes the theme
        // colour.
        if (timeLineEntity.needHidden()) {
            name.setTextColor(name.context.color(com.ralrofen.common.R.color.color_888888))
            (name.layoutParams as ConstraintLayout.LayoutParams).bottomToBottom = R.id.ic_avatar
        } else {
            name.setTextColor(name.context.color(com.ralrofen.common.R.color.text_theme))
            (name.layoutParams as ConstraintLayout.LayoutParams).bottomToBottom =
                ConstraintLayout.LayoutParams.UNSET
        }

        // Name and info taps reuse the avatar's click handler, so all three open the same profile.
        name.click {
            avatar.performClick()
        }

        info.visible(!timeLineEntity.needHidden())
        info.text = buildInfo(timeLineEntity)

        info.click {
            avatar.performClick()
        }

        content.text = timeLineEntity.timelineDes

        // Only liked == 1 shows as liked; any other value shows the unliked icon.
        likeIcon.isSelected = timeLineEntity.liked == 1
        likeIcon.click {
            needVerify {
                likeMoment()
            }
        }

        likeCount.text = timeLineEntity.likedCnt.toString()

        // With zero likes the count is hidden with invisible() rather than gone().
        if (timeLineEntity.likedCnt == 0) {
            likeCount.invisible()
        } else {
            likeCount.visible()
        }

        // Above a user font scale of 1 the size is divided by that scale, e.g. 1.5 gives 15f / 1.5
        // = 10f; at 1 or below it stays 15f.
        likeCount.textSize = if (UserManager.getInstance().userSetFontScale > 1) {
            15f / UserManager.getInstance().userSetFontScale
        } else {
            15f
        }

        commentInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Send is enabled only when the input holds non-whitespace text; typing only
                // spaces leaves it disabled.
                sendComment.isEnabled = commentInput.text.trim().isNotEmpty()
            }
        })

        sendComment.click {
            needVerify {
                // The trimmed text is what gets posted and later shown in the local comment row.
                postComment(commentInput.text.trim().toString())
            }
        }

        // This inline more icon is hidden; the toolbar's right icon opens the same dialog.
        ivMore.visible(false)
        ivMore.click {
            showBottomDialog(timeLineEntity)
        }

    }

    private fun initMomentsPhotos() {

        // Pictures are considered only when the post has attachments and its timelineType equals
        // "15"; the first attachment with type 1 decides whether the pager appears, but the pager
        // then lists every attachment.
        val attach = if (timeLineEntity.attachments.isNotEmpty()
            && timeLineEntity.timelineType == "15"
        ) {
            timeLineEntity.attachments.firstOrNull { it.type == 1 }
        } else {
            null
        }

        if (attach != null) {
            // Resets a saved position that is out of range, e.g. position 3 with 3 attachments
            // becomes 0.
            if (timeLineEntity.attachScrollPosition >= timeLineEntity.attachments.size){
                timeLineEntity.attachScrollPosition = 0
            }

            // The counter is 1-based: position 0 of 4 attachments reads "1 / 4".
            photoNum.text = "${timeLineEntity.attachScrollPosition + 1} / ${timeLineEntity.attachments.size}"
            photos.visible()
            if (timeLineEntity.attachments.size > 1){
                photoNum.visible()
            }else{
                photoNum.gone()
            }

            val layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            photos.layoutManager = layoutManager
            // SnapHelper.attachToRecyclerView throws IllegalStateException when another
            // OnFlingListener is already set, so any existing one is cleared first.
            photos.onFlingListener = null
            // Makes each swipe settle on one whole picture.
            PagerSnapHelper().attachToRecyclerView(photos)
            val mAdapter = MomentItemPicturePagerAdapter(
                timeLineEntity.attachments.size,
                timeLineEntity.timelineType
            )
            // toMutableList gives the adapter its own list, so changes to it do not touch
            // timeLineEntity.attachments.
            mAdapter.setList(timeLineEntity.attachments.toMutableList())
            mAdapter.notifyDataSetChanged()
            // A tap opens the full-screen preview at the tapped index.
            mAdapter.setOnItemClickListener { _, _, position ->
                showPreviewDialog(position, timeLineEntity)
            }
            photos.adapter = mAdapter

            // After each scroll-state change the counter and saved position follow the first
            // visible item; the entity is read from the RecyclerView's tag, set below, so updates
            // go to whatever entity is tagged there.
            photos.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val myLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val position = myLayoutManager.findFirstVisibleItemPosition()
                    val tag = recyclerView.tag
                    if (tag != null && tag is TimeLineEntity) {
                        photoNum.text =
                            "${position + 1} / ${recyclerView.adapter?.itemCount ?: 0}"
                        if (position > tag.attachments.size) {
                            tag.attachScrollPosition = 0
                        } else {
                            tag.attachScrollPosition = position
                        }
                    }
                }
            })

            // Restores the page the entity last recorded.
            photos.scrollToPosition(timeLineEntity.attachScrollPosition)
            photos.tag = timeLineEntity
        } else {
            // Without pictures both views are removed from layout and the saved position goes back
            // to 0.
            photos.gone()
            photoNum.gone()
            timeLineEntity.attachScrollPosition = 0
        }

    }

    private fun showPreviewDialog(
        position: Int,
        item: TimeLineEntity
    ) {
        // URLs keep attachment order, so the pager position passed in opens the same picture in
        // the preview.
        val bean = PreviewTimeLineBlogEntity(
            item.timelineId,
            item.attachments.map { it.url },
            item.liked,
            item.userId,
            item.likedCnt,
            item.commentsCount
        )

        // Only the report, delete and block callbacks do anything; delete here calls the API
        // directly, without the confirmation used by the toolbar menu.
        PicturePreviewDialog(
            this,
            bean,
            position,
            { report(item) },
            { delete(item) },
            { },
            { },
            { block(item) },
            false,
            false
        ).show()
    }

    private fun initMomentVideo() {
        // Releasing first drops any source the player held before it is set up again.
        videoPlayer.release()

        // Same gate as the pictures, but the first attachment whose video type is 3 is used.
        val videAttachment = if (timeLineEntity.attachments.isNotEmpty() && timeLineEntity.timelineType == "15") {
            timeLineEntity.attachments.firstOrNull { it.video?.type == 3 }
        } else {
            null
        }

        if (videAttachment != null) {
            videoPlayer.visible()
            // Cover and URL are read from the matched video attachment.
            videoPlayer.loadCoverImage(videAttachment.cover?.url)
            videoPlayer.setUp(videAttachment.video?.url,true,"")
            val fullscreenButton: ImageView =  videoPlayer.fullscreenButton
            fullscreenButton.click {
                videoPlayer.startWindowFullscreen(it.context, false, true)
            }
            videoPlayer.setVideoAllCallBack(object : GSYSampleCallBack() {
                // Starting playback hides the duration label.
                override fun onClickStartIcon(url: String, vararg objects: Any?) {
                    super.onClickStartIcon(url, *objects)
                    tvVideoDuration.visibility = View.INVISIBLE
                }
            })

            // The label is read from the first attachment's video; when that has no video object,
            // the label keeps its layout visibility.
            timeLineEntity.attachments[0].video?.apply {
                if (isShowDuration) {
                    tvVideoDuration.visibility = View.VISIBLE
                    tvVideoDuration.text = reformatDuration
                } else {
                    tvVideoDuration.visibility = View.INVISIBLE
                }
            }
        }else {
            videoPlayer.gone()
            tvVideoDuration.gone()
        }
    }

    /**
     * Builds the author line as age, gender label and address; age 30 with gender label G gives
     * "30, G, " followed by the address, and an empty label gives "30, " followed by the address.
     */
    private fun buildInfo(item: TimeLineEntity): String {
        val info = StringBuilder()
        val gender = TypeConfig.getInstance().typeGender.getValueByKey(item.gender, true)
        val location = LocationEntity(
            city = item.city,
            country = item.country,
            state = item.state,
            countCode = item.countCode,
            stateAbbr = item.stateAbbr
        )

        info.append(item.age).append(", ")
        // A separator always follows the age, and another follows the gender when there is one.
        if (gender.isNotEmpty()) {
            info.append(gender).append(", ")
        }
        info.append(location.toDotAddressContainCountry())

        return info.toString()
    }

    /**
     * Pull-to-refresh is turned off; only load-more is active, and it raises the page before each
     * request.
     */
    private fun initSmartRefresh() {
        val header = BaseListRefreshHeader(this)
        val footer = BaseListRefreshFooter(this)

        // Ends any refresh in progress before the header and footer are replaced.
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
        smartRefresh.setEnableRefresh(false)
        smartRefresh.setOnLoadMoreListener {
            currentPage++
            requestMoreComment()
        }
    }

    private fun initCommentList() {
        commentList.vertical()
        // The list starts with the comments carried in the entity, and because currentPage starts
        // at 1, the first load-more asks for page 2.
        adapter.setList(timeLineEntity.comments)
        commentList.adapter = adapter
    }

    private fun requestMoreComment() {
        // Pages hold 10 comments. Success appends the page and writes adapter.data back into the
        // entity; failure lowers the page again; the footer's load-more is ended in every outcome.
        ApiService.getApi().getTimelineComment(timeLineEntity.timelineId, currentPage, 10, false)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(onSuccess = {
                    adapter.addData(it.toMutableList())
                    timeLineEntity.comments = adapter.data
                    showView()
                }, onError = {
                    currentPage--
                }, onFinish = {
                    smartRefresh.finishLoadMore()
                })
            )
    }

    internal fun likeMoment() {
        // Requests the opposite of the current state: liked == 1 asks to unlike, any other value
        // asks to like.
        likeMoment(timeLineEntity, timeLineEntity.liked != 1)
    }

    internal fun postComment(content: String) {
        // The row shown after success is built here from the current user; when UserManager has no
        // user, its fields keep their defaults apart from none being set.
        val comment = TimeLineCommentEntity()

        UserManager.getInstance().user?.let {
            comment.apply {
                username = it.username
                avatarThumb = it.avatar
                avatar = it.avatar
                userId = it.userId
                timelineId = timeLineEntity.timelineId
                commentContent = content
            }
        }

        // On success the local row is appended, the count goes up by one, and clearing the input
        // disables send again through the text watcher before the title and list visibility are
        // refreshed.
        ApiService.getApi().addTimelineComment(timeLineEntity.timelineId, content, null)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriberExt(
                    this,
                    onSuccess = {
                        adapter.addData(comment)
                        timeLineEntity.comments = adapter.data
                        timeLineEntity.commentsCount += 1
                        commentInput.setText("")
                        initCommentCount()
                        showView()
                    },
                    onError = {
                    },
                )
            )

    }

    /**
     * An inner class, so rows can call the activity's block, report and delete methods on the
     * comment they show.
     */
    inner class JokesCommentAdapter : BaseQuickAdapter<TimeLineCommentEntity, BaseViewHolder>(
        R.layout.item_more_info_comment
    ) {
        override fun convert(holder: BaseViewHolder, item: TimeLineCommentEntity) {
            val avatar = holder.getView<ImageView>(R.id.iv_avatar)
            avatar.load(
                if (item.needHidden()) {
                    com.ralrofen.common.R.drawable.hidden_circle
                } else {
                    item.avatar
                },
                "option_circle"
            )
            avatar.click {
                goProfile(
                    userId = item.userId,
                    pageFrom = "",
                    isHidden = item.needHidden(),
                    context = avatar.context
                )
            }

            val name = holder.getView<TextView>(R.id.tv_username)
            // Comment names are shown in lower case, unlike the author name in the header.
            name.text = item.username.lowercase()

            if (item.needHidden()) {
                name.setTextColor(name.context.color(com.ralrofen.common.R.color.color_888888))
            } else {
                name.setTextColor(name.context.color(com.ralrofen.common.R.color.text_theme))
            }

            name.click {
                goProfile(
                    userId = item.userId,
                    pageFrom = "",
                    isHidden = item.needHidden(),
                    context = name.context
                )
            }
            val comment = holder.getView<ExpandableTextView>(R.id.tv_comment)
            comment.setOriginalText(item.commentContent)
            holder.getView<View>(R.id.iv_more).click {
                MoreDialog.Builder(this@FriendlyJokesDetailsActivity).apply {
                    // Comments by other users offer block and report, the user's own offer delete;
                    // with no logged-in user the id compared is null, so comments with a non-null
                    // user id get block and report.
                    if (item.userId != UserManager.getInstance().user?.userId) {
                        addBlockItem {
                            blockComment(item)
                        }
                        addReportItem {
                            reportComment(item)
                        }
                    } else {
                        addDeleteItem {
                            deleteComment(item)
                        }
                    }

                    cancelButton()
                }.build().show()
            }
        }
    }

    /**
     * A count of 2 or more uses the plural string and 1 the singular; 0 also picks the singular,
     * but the title is then removed from layout.
     */
    internal fun initCommentCount(){
        commentTitle.text = if (timeLineEntity.commentsCount > 1) {
            string(R.string.label_std_details_comments_num, timeLineEntity.commentsCount.toString())
        } else {
            string(R.string.label_std_details_comment_num, timeLineEntity.commentsCount.toString())
        }
        if (timeLineEntity.commentsCount > 0) {
            commentTitle.visible()
        } else {
            commentTitle.gone()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // A blocked author closes the screen; blocking someone else removes their comments and
        // lowers the count, e.g. 5 comments with 2 from that user leave 3.
        if (event.isBlocked == 1) {
            if (timeLineEntity.userId == event.userId) {
                finish()
            } else {
                // Counted before removal because removeAll returns only whether something was
                // removed.
                val blockCount = adapter.data.count {
                    it.userId == event.userId
                }
                if (blockCount > 0) {
                    adapter.data.removeAll {
                        it.userId == event.userId
                    }
                    adapter.notifyDataSetChanged()
                    timeLineEntity.commentsCount -= blockCount
                    initCommentCount()
                }

                // An empty list after removal shows the empty tip.
                if (adapter.data.isEmpty()) {
                    showView()
                }
            }
        }
    }

    private fun showBottomDialog(item: TimeLineEntity) {
        MoreDialog.Builder(this).apply {
            // Ownership is checked on timeLineEntity: others' posts offer block and report, the
            // user's own post offers delete.
            if (timeLineEntity.userId != UserManager.getInstance().user?.userId) {
                addBlockItem {
                    block(item)
                }
                addReportItem {
                    report(item)
                }
            } else {
                addDeleteItem {
                    deleteDialog(item)
                }
            }

            cancelButton()
        }.build().show()
    }

    private fun deleteDialog(item: TimeLineEntity) {
        // Confirming shows the loading view before deleting; delete's onFinish dismisses it.
        CustomAlertDialog(
            context = this,
            content = getString(R.string.delete_joke_dialog_content),
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            rightAction = {
                showLoading()
                delete(item)
            }
        ).show()
    }

    /**
     * A successful delete closes the screen; the loading view is dismissed in every outcome.
     */
    private fun delete(timeLine: TimeLineEntity) {
        ApiService.getApi().deleteTimeline(timeLine.timelineId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    onSuccess = {
                        finish()
                    },
                    onError = {
                    },
                    onFinish = {
                        dismissLoading()
                    }
                )
            )
    }

    private fun block(item: TimeLineEntity) {
        // The first callback, taken after a block, closes the screen; the dialog's report option
        // leads to the report page.
        BlockUserDialog(
            this,
            {
                finish()
            },
            onReportClick = {
                report(item)
            }
        ).show()
    }

    private fun report(item: TimeLineEntity) {
        "/setting/report_feedback".go(
            context = this,
            param = {
            }
        )
    }

    /**
     * Exactly one of the list and the empty tip is visible, chosen by whether adapter.data is
     * empty.
     */
    internal fun showView() {
        if (adapter.data.isEmpty()) {
            commentList.visible(false)
            tvEmptyTip.visible(true)
        } else {
            commentList.visible(true)
            tvEmptyTip.visible(false)
        }
    }

    internal fun blockComment(item: TimeLineCommentEntity) {
        // After a block every comment by that user is removed locally, then the list and empty tip
        // are refreshed.
        BlockUserDialog(
            this,
            {
                adapter.data.removeAll {
                    it.userId == item.userId
                }
                adapter.notifyDataSetChanged()
                showView()
            },
            onReportClick = {
                reportComment(item)
            }
        ).show()
    }

    internal fun deleteComment(item: TimeLineCommentEntity) {
        CustomAlertDialog(
            this,
            content = string(com.ralrofen.common.R.string.delete_blog_moment_comments_tips),
            leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = string(com.ralrofen.common.R.string.label_YES),
            rightAction = {
                DeleteCommentAction(this, item).delete()
            },
            leftAction = {
            }
        ).show()
    }

    internal fun reportComment(item: TimeLineCommentEntity) {
        "/setting/report_feedback".go(
            this,
            param = {
            }
        )
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every touch first goes to hideInputWhenTouchOtherView with the input and send button as
        // the listed views, and is then dispatched normally.
        hideInputWhenTouchOtherView(ev, mutableListOf(commentInput, sendComment))
        return super.dispatchTouchEvent(ev)
    }

    override fun onPause() {
        super.onPause()
        // Pauses the shared video manager with the screen.
        GSYVideoManager.onPause();
    }

    override fun onResume() {
        super.onResume()
        GSYVideoManager.onResume(false)
    }

    override fun finish() {
        // Unregistering here means event-driven calls to finish also stop further events at once.
        EventBusHelper.unregister(this)
        super.finish()
    }

    override fun onDestroy() {
        // Frees every player the shared manager holds before the activity is destroyed.
        GSYVideoManager.releaseAllVideos()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back first leaves full-screen video; only when not in full screen may it leave the
        // screen.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        } else {
            showBackDialog()
        }
    }

    private fun showBackDialog() {
        // A non-blank draft asks for confirmation, and only confirming closes the screen; an empty
        // draft closes at once.
        if (commentInput.text.trim().isNotEmpty()) {
            CustomAlertDialog.getCommentTipsDialog(this) { finish() }.show()
        } else {
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MomentStateEvent) {
        // Action 1003 closes the screen when it is about this timeline; any other action for this
        // timeline copies comments, like state and counts into the entity and refreshes only the
        // like icon and like count.
        if (event.action == 1003) {
            if (event.timeLineEntity.timelineId == timeLineEntity.timelineId){
                finish()
            }
        }else{
            if (timeLineEntity.timelineId == event.timeLineEntity.timelineId){
                timeLineEntity.comments = event.timeLineEntity.comments
                timeLineEntity.liked = event.timeLineEntity.liked
                timeLineEntity.likers = event.timeLineEntity.likers
                timeLineEntity.likedCnt = event.timeLineEntity.likedCnt
                timeLineEntity.commentsCount = event.timeLineEntity.commentsCount
                likeIcon.isSelected = timeLineEntity.liked == 1
                likeCount.text = timeLineEntity.likedCnt.toString()
                if (timeLineEntity.likedCnt == 0) {
                    likeCount.invisible()
                } else {
                    likeCount.visible()
                }
            }
        }
    }

}
