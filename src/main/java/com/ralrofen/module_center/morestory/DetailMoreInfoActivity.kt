/*
 * Shows one "more info" story in detail: the author header, the text, the media (a video player or
 * a swipeable photo pager), the like state, a bookmark toggle and a paged comment list with a box
 * for posting. The story arrives as a JSON extra and is parsed before any view is filled; if it is
 * missing, the screen finishes and initView stops early. User actions update the parsed entity in
 * memory first and then call ApiService through RxUtil.ioMain, and comment-count or subscription
 * changes are broadcast on EventBus so other screens can sync. Incoming block and photo-index
 * events adjust the comment list or the photo pager, and EventBus registration is removed in both
 * finish and onDestroy.
 */
package com.ralrofen.module_center.morestory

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
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.MoreInfoComment
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.MoreInfoStateEvent
import com.ralrofen.common.event.PhotosNumberEvent
import com.ralrofen.common.event.SubscribedStatusEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.view.UserCertifiedIconLayout
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.MasonGSYVideoPlayer
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.ralrofen.common.R as CommonR
import com.ralrofen.moment.R as MomentR

/**
 * Opened through ARouter by this path; the caller passes the story as a "more_info_entity" JSON
 * string, with "category_name", "key_show_softboard" and "key_show_photos" as optional extras.
 */
@Route(path = "/tabAppCenter/more_info_detail")
class DetailMoreInfoActivity : BaseActivity() {
    private val avatar: ImageView by bind(R.id.ic_avatar)
    private val name: TextView by bind(R.id.tv_username)
    private val info: TextView by bind(R.id.tv_info)
    private val content: TextView by bind(R.id.tv_content)
    val likeCount: TextView by bind(R.id.tv_like_count)
    val likeIcon: LikeAnimView by bind(R.id.iv_like)
    private val commentList: RecyclerView by bind(R.id.commentList)
    private val commentTitle: TextView by bind(R.id.tv_comment_title)
    private val videoDuration: TextView by bind(R.id.videoDuration)
    /**
     * Read by both back paths: any non-whitespace text here makes back show a discard warning
     * instead of leaving.
     */
    val commentInput: EditText by bind(R.id.et_comment)
    private val sendComment: TextView by bind(R.id.tv_post)
    private val smartRefresh: SmartRefreshLayout by bind(R.id.smartRefresh)
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val ivMore: ImageView by bind(R.id.ic_more)
    private val photoRecycler: RecyclerView by bind(R.id.photos)
    private val photoNum: TextView by bind(R.id.photo_num)
    private val videoPlayView: MasonGSYVideoPlayer by bind(R.id.video_play_view)
    private val certifiedIcon: UserCertifiedIconLayout by bind(R.id.certified_icon)
    private val smallerContent: TextView by bind(R.id.tv_detail_smallerContent)
    private val nsvRoot: NestedScrollView by bind(R.id.nsv_root)
    private val ivBookMark: ImageView by bind(R.id.iv_bookmark)
    private val tvBookMark: TextView by bind(R.id.tv_bookmark)
    private val flMedia: ConstraintLayout by bind(R.id.flMedia)
    /**
     * Holds every loaded comment; its data size is the paging offset in request, and it is written
     * back into moreInfoStoryEntity.comments after each change.
     */
    val adapter = MoreInfoCommentAdapter()
    /**
     * Set only by initExtra, and only when the extra is non-empty; initView checks isInitialized
     * before any other use.
     */
    lateinit var moreInfoStoryEntity: MoreInfoStoryEntity
    lateinit var categoryName: String
    /**
     * Both flags come from intent extras in initExtra; isShowPhotos decides whether image
     * attachments get the pager.
     */
    private var showSoftBoard = false
    private var isShowPhotos = true

    override fun getLayoutId(): Int = R.layout.activity_detail_more_info

    /**
     * initExtra must run first because every later step reads moreInfoStoryEntity.
     */
    override fun initView() {
        initExtra()
        // When the extra was missing, initExtra already called finish(); returning here keeps the
        // uninitialized lateinit from being read, which would throw
        // UninitializedPropertyAccessException.
        if (!::moreInfoStoryEntity.isInitialized) return
        initToolBar()
        initCommentList()
        initSmartRefresh()
        initPhotoVideo()
        EventBusHelper.register(this)
        // Hidden authors get a placeholder drawable instead of their own avatar.
        avatar.load(
            if (moreInfoStoryEntity.needHidden()) CommonR.drawable.hidden_circle else moreInfoStoryEntity.avatar,
            "option_circle"
        )
        avatar.click {
            goProfile(
                userId = moreInfoStoryEntity.userId,
                pageFrom = "",
                isHidden = moreInfoStoryEntity.needHidden(),
                context = this
            )
        }
        name.text = moreInfoStoryEntity.username
        // For hidden authors the info line below the name is hidden (see info.visible further
        // down), so the name is grey and its bottom is pinned to the avatar's bottom; otherwise
        // that constraint is UNSET.
        if (moreInfoStoryEntity.needHidden()) {
            name.setTextColor(name.context.color(CommonR.color.color_888888))
            (name.layoutParams as ConstraintLayout.LayoutParams).bottomToBottom =
                R.id.ic_avatar
        } else {
            name.setTextColor(name.context.color(CommonR.color.text_theme))
            (name.layoutParams as ConstraintLayout.LayoutParams).bottomToBottom =
                ConstraintLayout.LayoutParams.UNSET
        }
        name.click {
            goProfile(
                userId = moreInfoStoryEntity.userId,
                pageFrom = "",
                isHidden = moreInfoStoryEntity.needHidden(),
                context = this
            )
        }
        info.visible(!moreInfoStoryEntity.needHidden())
        // Tapping the info line replays the name click, so it opens the same profile.
        info.click {
            name.performClick()
        }
        // buildInfo ends with ", " so the location text is appended directly, giving for example
        // "25, Female, " followed by the location.
        info.text =
            buildInfo(moreInfoStoryEntity) + moreInfoStoryEntity.location.toDotAddressContainCountry()
        content.text = moreInfoStoryEntity.content
        // The author line appears only for the favoriteQuotes category and only when
        // smallerContent is non-empty.
        if (moreInfoStoryEntity.categoryName == "favoriteQuotes") {
            if (moreInfoStoryEntity.smallerContent.isNotEmpty()) {
                smallerContent.text = R.string.quotes_author.string(moreInfoStoryEntity.smallerContent)
                smallerContent.visible()
            } else {
                smallerContent.gone()
            }
        } else {
            smallerContent.gone()
        }


        // Picks the plural label above 1: a total of 1 gives the singular label, 2 gives the
        // plural; 0 also uses the singular, but the title is hidden then.
        commentTitle.text = if (moreInfoStoryEntity.totalCommentNum > 1) {
            R.string.label_std_details_comments_num.string(moreInfoStoryEntity.totalCommentNum.toString())
        } else {
            R.string.label_std_details_comment_num.string(moreInfoStoryEntity.totalCommentNum.toString())
        }
        if (moreInfoStoryEntity.totalCommentNum > 0) {
            commentTitle.visible()
        } else {
            commentTitle.gone()
        }
        // A selected icon means the user has voted; a tap sends status 0 (remove the vote) when
        // selected and 1 otherwise, and like() itself does not change likeIcon or likeCount.
        likeIcon.isSelected = moreInfoStoryEntity.isVoted() == 1
        likeIcon.click {
            needVerify {
                like(
                    if (likeIcon.isSelected) 0 else 1,
                    moreInfoStoryEntity
                )
            }
        }
        likeCount.text = moreInfoStoryEntity.voteCnt.toString()
        // With zero votes the count is made invisible rather than gone, so its space in the layout
        // is kept.
        if (moreInfoStoryEntity.voteCnt == 0) {
            likeCount.invisible()
        } else {
            likeCount.visible()
        }
        likeCount.keepOriginTextSize(15f)
        commentInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Trimming means whitespace-only input leaves the send button disabled.
            override fun afterTextChanged(s: Editable?) {
                sendComment.isEnabled = commentInput.text.trim().isNotEmpty()
            }
        })
        sendComment.click {
            needVerify {
                // The text is trimmed before posting, and the call runs only through needVerify.
                comment(moreInfoStoryEntity, commentInput.text.trim().toString())
            }
        }
        ivMore.visible(false)
        ivMore.click {
            showBottomDialog(moreInfoStoryEntity)
        }

        EventBusHelper.register(this)
        if (showSoftBoard) {
            if (isFinishing || isDestroyed) return
        }

        if (!moreInfoStoryEntity.needHidden()) {
            certifiedIcon.setUser(UserEntity().apply {
                member = moreInfoStoryEntity.member
                verified = moreInfoStoryEntity.verified
                gender = moreInfoStoryEntity.gender
                verifiedIncome = moreInfoStoryEntity.verifiedIncome
                verifiedIncomeType = moreInfoStoryEntity.verifiedIncomeType
            })
        }
        certifiedIcon.gone()
        //book mark
        if (boolean(CommonR.bool.has_recommend_community)) {
            if (categoryName == "thingsRecommendToCommunity") {
                flMedia.gone()
                tvBookMark.keepOriginTextSize(15f)
                ivBookMark.visible()
                ivBookMark.isSelected = moreInfoStoryEntity.isSubscribed() == 1
                // The icon is flipped first; the request is then chosen from the entity's stored
                // state (0 subscribes, 1 unsubscribes), and each request writes the new state into
                // the entity, so the next tap picks the opposite call.
                ivBookMark.click {
                    ivBookMark.isSelected = !ivBookMark.isSelected
                    tvBookMark.text = if (ivBookMark.isSelected) "Saved" else "Save"
                    if (moreInfoStoryEntity.isSubscribed() == 0) {
                        subscribeRequest(moreInfoStoryEntity)
                    } else if (moreInfoStoryEntity.isSubscribed() == 1) {
                        unSubscribeRequest(moreInfoStoryEntity)
                    }
                }
                tvBookMark.text = if (moreInfoStoryEntity.isSubscribed() == 1) "Saved" else "Save"
            } else {
                tvBookMark.gone()
                ivBookMark.gone()
            }
        } else {
            tvBookMark.gone()
            ivBookMark.gone()
        }
        tvBookMark.gone()
        ivBookMark.gone()
    }

    /**
     * Updates state optimistically: it marks the entity subscribed, shows a success toast and
     * posts MoreInfoStateEvent before the request runs; success and error are both ignored, so a
     * failed call leaves the local state at 1.
     */
    private fun subscribeRequest(item: MoreInfoStoryEntity) {
        item.setSubscribed(1)
        ToastUtils.textToast("You saved the post successfully.", level = ToastUtils.TOAST_LEVEL_SUCCESS)
        EventBusHelper.post(MoreInfoStateEvent(item, categoryName))
        ApiService.api
            .moreInfoSubscribe(item.categoryId.toString(), item.userId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(success = {
            }, error = {
            }))
    }

    /**
     * Same optimistic order as subscribeRequest without the toast: the entity is set to 0 and the
     * event is posted before the request, and its result is ignored.
     */
    private fun unSubscribeRequest(item: MoreInfoStoryEntity) {
        item.setSubscribed(0)
        EventBusHelper.post(MoreInfoStateEvent(item, categoryName))
        ApiService.api
            .moreInfoUnSubscribe(item.categoryId.toString(), item.userId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(success = {
            }, error = {
            }))
    }

    /**
     * Gives age, then gender, each followed by ", " so the location can be appended. Age 25 with
     * gender "Female" gives "25, Female, ". With no gender it gives "25, ".
     */
    private fun buildInfo(item: MoreInfoStoryEntity): String {
        val sb = StringBuilder()
        val gender =
            TypeConfig.getInstance().typeGender.getValueByKey(item.gender, true)
        sb.append(item.age)
        sb.append(", ")
        if (gender.isNotEmpty()) {
            sb.append(gender)
            sb.append(", ")
        }
        return sb.toString()
    }

    /**
     * Back, title and more actions are set on the toolbar; this needs moreInfoStoryEntity, so it
     * runs after initExtra.
     */
    private fun initToolBar() {
        toolbar.run {
            left(CommonR.drawable.icon_back).click {
                // Removing every whitespace character means input like "  \n" counts as empty, and
                // the screen posts SubscribedStatusEvent and finishes without a warning.
                if (commentInput.text.replace("\\s".toRegex(), "").isEmpty()) {
                    EventBusHelper.post(SubscribedStatusEvent(moreInfoStoryEntity, categoryName))
                    finish()
                } else {
                    showWarnDialog()
                }
            }
            // Tapping the title scrolls the whole page back to the top.
            center(CommonR.string.details_upper.string(), CommonR.color.text_theme).click {
                nsvRoot.scrollTo(0, 0)
            }
            right(CommonR.drawable.icon_more).run {
                // The more button shows only on other users' stories; with no logged-in user the
                // comparison is against null, so it shows.
                visible(moreInfoStoryEntity.userId != UserManager.getInstance().user?.userId)
                click {
                    showBottomDialog(moreInfoStoryEntity)
                }
            }
        }
    }

    /**
     * The dialog's left action finishes the screen directly, without posting the
     * SubscribedStatusEvent that a normal back sends.
     */
    private fun showWarnDialog() {
        CustomAlertDialog.getCommentTipsDialog(this, leftAction = { finish() }).show()
    }

    /**
     * A null or empty "more_info_entity" finishes the screen and leaves moreInfoStoryEntity unset;
     * the other extras default to "", false and true.
     */
    private fun initExtra() {
        val moreInfoEntityStr = intent.getStringExtra("more_info_entity")
        if (moreInfoEntityStr.isNullOrEmpty()) {
            finish()
        } else {
            moreInfoStoryEntity =
                JsonUtil.fromJson(moreInfoEntityStr, MoreInfoStoryEntity::class.java)
        }
        categoryName = intent.getStringExtra("category_name") ?: ""
        showSoftBoard = intent.getBooleanExtra("key_show_softboard", false)
        isShowPhotos = intent.getBooleanExtra("key_show_photos", true)
    }


    /**
     * Pull-to-refresh is turned off; only load-more is active, and each load-more fetches the next
     * page through request().
     */
    private fun initSmartRefresh() {
        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        smartRefresh.setEnableRefresh(false)
        smartRefresh.setOnLoadMoreListener {
            request()
        }
    }

    /**
     * Any refresh in progress is finished before the header and footer are swapped.
     */
    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }

    /**
     * The list is filled from the comments embedded in the story, so the first page shows with no
     * network call; the empty view shows the no-comments text when that list is empty.
     */
    private fun initCommentList() {
        commentList.vertical()
        val emptyView = UIHelper.inflate(this, R.layout.layout_comment_empty_view)
        emptyView.findViewById<TextView>(R.id.tvEmptyContent).text =
            R.string.label_help_center_no_comments.string()
        adapter.setEmptyView(emptyView)
        adapter.setList(moreInfoStoryEntity.comments)
        commentList.adapter = adapter
    }

    /**
     * Chooses one of three layouts: no attachments hides all media views; any video attachment
     * shows the player; otherwise the photo pager is built only when isShowPhotos is true, and
     * when it is false none of these views is changed.
     */
    private fun initPhotoVideo() {
        if (moreInfoStoryEntity.attachments.isEmpty()) {
            photoRecycler.gone()
            photoNum.gone()
            videoPlayView.gone()
            videoDuration.invisible()
        } else if (moreInfoStoryEntity.videoAttachments.isNotEmpty()) {
            photoRecycler.gone()
            photoNum.gone()
            videoPlayView.visible()
            val videoEntity = moreInfoStoryEntity.videoAttachments[0]
            if (videoEntity.isShowDuration) {
                videoDuration.visibility = View.VISIBLE
                videoDuration.text = videoEntity.reformatDuration
            } else {
                videoDuration.visibility = View.INVISIBLE
            }
            videoPlayView.run {
                // The cover image comes from the first attachment and the stream from the first
                // video attachment; any other videos are not shown.
                loadCoverImage(moreInfoStoryEntity.attachments[0].url)
                setUp(moreInfoStoryEntity.videoAttachments[0].url, true, "")
            }
            // The fullscreen button opens the player in a full window; onBackPressed later leaves
            // that mode through GSYVideoManager.backFromWindowFull.
            videoPlayView.fullscreenButton.click {
                videoPlayView.startWindowFullscreen(videoPlayView.context, true, true)
            }
            videoPlayView.setVideoAllCallBack(object : GSYSampleCallBack() {
                override fun onClickStartIcon(url: String, vararg objects: Any?) {
                    // The duration label is hidden once playback starts, since it only annotates
                    // the cover.
                    super.onClickStartIcon(url, *objects)
                    videoDuration.visibility = View.INVISIBLE
                }
            })
        } else if (isShowPhotos) {
            // The counter starts at "1 / n" and is shown only when there is more than one photo.
            photoNum.text = "1 / ${moreInfoStoryEntity.attachments.size}"
            photoNum.visible(moreInfoStoryEntity.attachments.size > 1)
            photoRecycler.visible()
            photoRecycler.addGridItemDecoration(
                5.dp2Px(),
                5.dp2Px()
            )
            val horizontalLayoutManager =
                LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            photoRecycler.layoutManager = horizontalLayoutManager
            // SnapHelper.attachToRecyclerView throws IllegalStateException if a fling listener is
            // already set, so it is cleared first; PagerSnapHelper then makes each swipe stop on a
            // single photo.
            photoRecycler.onFlingListener = null
            PagerSnapHelper().attachToRecyclerView(photoRecycler)
            val photoAdapter = MomentItemPicturePagerAdapter()
            photoAdapter.setList(moreInfoStoryEntity.attachments.toMutableList())
            // On a tap, every attachment becomes a PhotoEntity carrying the story's user id, and
            // the photo browser opens at the tapped index with the list and the user passed as
            // JSON.
            photoAdapter.setOnItemClickListener { _, _, position ->
                val photos: MutableList<PhotoEntity> = mutableListOf()
                moreInfoStoryEntity.attachments.forEach {
                    val photoEntity = PhotoEntity()
                    photoEntity.url = it.url
                    photoEntity.userId = moreInfoStoryEntity.userId
                    photoEntity.attachId = it.id
                    photos += photoEntity
                }

                val user = UserEntity().apply {
                    userId = moreInfoStoryEntity.userId
                }
                go("/common/photoBrowser") {
                    withString("photos", JsonUtil.toJson(photos))
                    withInt("index", position)
                    withString("user_entity", JsonUtil.toJson(user))
                }
            }
            photoRecycler.adapter = photoAdapter
            photoRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // The counter follows the first visible item; settling on the third of five photos
                // gives "3 / 5".
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    photoNum.text =
                        "${(recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() + 1} / ${recyclerView.adapter?.itemCount ?: 0}"
                }
            })
        }
    }

    /**
     * Pages by offset: the offset is the number of comments already loaded and the page size is
     * 20, so with 20 loaded the next call asks from 20; the finish callback ends the load-more
     * animation.
     */
    private fun request() {
        ApiService.api
            .getMoreInfoComments(
                categoryId = categoryName,
                size = 20,
                userId = moreInfoStoryEntity.userId,
                from = adapter.data.size
            )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(success = { commentList ->
                dataLoading.showContentView()
                adapter.addData(commentList.toMutableList())
                moreInfoStoryEntity.comments = adapter.data
            }, finish = {
                smartRefresh.finishLoadMore()
            }))
    }


    /**
     * 点赞
     */
    fun like(status: Int, item: MoreInfoStoryEntity) {
        // The vote is sent without waiting for a reply; both success and error are ignored, and
        // lifecycleOwner ties the subscription to this activity.
        ApiService.api.moreInfoVote(item.categoryId.toString(), item.userId, status)
            .compose(RxUtil.ioMain()).subscribe(
                HttpResultSubscriber(
                    lifecycleOwner = this,
                    success = {
                    },
                    error = {
                    }
                )
            )
    }

    // 发表评论
    fun comment(item: MoreInfoStoryEntity, content: String) {
        // Shows a loading indicator while posting; on success it builds the new comment locally
        // from the logged-in user and the returned commentId, reading the text again from
        // commentInput before clearing it, inserts the comment at the top and raises the counter.
        ApiService.api.postMoreInfoComment(
            categoryId = categoryName,
            userId = item.userId,
            content = content
        ).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(success = { commentEntity ->
                val user = UserManager.getInstance().user
                val comment = MoreInfoComment()
                comment.content = commentInput.text.toString()
                comment.commentId = commentEntity.commentId
                comment.userId = user!!.userId
                comment.avatar = user.avatar
                comment.username = user.username
                commentInput.text.clear()
                adapter.addData(0, comment)
                updateCommentCounter(true)
            }, error = {
            }))
    }

    /**
     * 更新commentTitle数量
     */
    internal fun updateCommentCounter(isAddComment: Boolean, count: Int = 1) {
        // Adds or subtracts count from the stored total, then redraws the title with the same
        // singular/plural rule as initView; for example, 3 comments with 2 removed leave 1 and the
        // singular label.
        if (isAddComment) {
            moreInfoStoryEntity.totalCommentNum += count
        } else {
            moreInfoStoryEntity.totalCommentNum -= count
        }
        commentTitle.text =
            if (moreInfoStoryEntity.totalCommentNum > 1) R.string.label_std_details_comments_num.string(
                moreInfoStoryEntity.totalCommentNum.toString()
            ) else R.string.label_std_details_comment_num.string(moreInfoStoryEntity.totalCommentNum.toString())
        commentTitle.visible(moreInfoStoryEntity.totalCommentNum > 0)
        // The entity is synced with the adapter before MoreInfoStateEvent is posted, so listeners
        // receive both the new total and the current list.
        moreInfoStoryEntity.comments = adapter.data
        EventBusHelper.post(MoreInfoStateEvent(moreInfoStoryEntity, categoryName))
    }

    /**
     * Acts only on blocks: blocking the story's author closes the screen, and blocking anyone else
     * removes that user's comments and lowers the total by how many there were.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (event.isBlocked == 1) {
            if (moreInfoStoryEntity.userId == event.userId) {
                finish()
            } else {
                // Counted before removal, because after removeAll the count would be 0 and the
                // total would not change.
                val count = adapter.data.count { it.userId == event.userId }
                updateCommentCounter(false, count)
                adapter.data.removeAll { it.userId == event.userId }
                adapter.notifyDataSetChanged()
                // When no comments remain, autoRefresh is started on the refresh layout.
                if (adapter.data.isEmpty()) smartRefresh.autoRefresh()
            }
        }
    }

    /**
     * 更多dialog
     */
    private fun showBottomDialog(item: MoreInfoStoryEntity) {
        // The sheet offers block, report and cancel for the story's author.
        val builder = MoreDialog.Builder(this)
        builder.addBlockItem { block(item) }
        builder.addReportItem { report(item) }
        builder.cancelButton()
            .build()
            .show()
    }

    private fun block(item: MoreInfoStoryEntity) {
        // The dialog's first callback closes this screen; its report option goes to the same
        // report page as the menu.
        BlockUserDialog(this, {
            finish()
        }, onReportClick = {
            report(item)
        }).show()
    }

    /**
     * 删除评论
     */
    fun deleteComment(position: Int, commentId: String) {
        // "No" does nothing; "Yes" hands the comment id, this activity and the list position to
        // DeleteCommentCallback.
        val dialog = CustomAlertDialog(
            this,
            content = R.string.label_want_to_delete_this_comment.string(),
            leftText = CommonR.string.label_NO.string(),
            rightText = CommonR.string.label_YES.string(),
            leftBtnColor = CommonR.color.color_888888,
            rightBtnColor = CommonR.color.text_theme,
            leftAction = {
            },
            rightAction = DeleteCommentCallback(commentId, this, position)
        )
        dialog.show()
    }

    /**
     * 举报
     */
    private fun report(item: MoreInfoStoryEntity) {
        // Opens the report page for the story's author by user id.
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
        }
    }

    /**
     * 软键盘关闭
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Hides the keyboard for touches outside the input and the send button, then still hands
        // the event to super so normal dispatch continues.
        hideInputWhenTouchOtherView(ev, mutableListOf(commentInput, sendComment))
        return super.dispatchTouchEvent(ev)
    }


    /**
     * With empty input, a fullscreen video is closed first and consumes the press; only otherwise
     * is SubscribedStatusEvent posted and the screen left. Non-empty input shows the warning even
     * while in fullscreen.
     */
    override fun onBackPressed() {
        if (commentInput.text.replace("\\s".toRegex(), "").isEmpty()) {
            if (GSYVideoManager.backFromWindowFull(this)) {
                return
            }
            EventBusHelper.post(SubscribedStatusEvent(moreInfoStoryEntity, categoryName))
            super.onBackPressed()
        } else {
            showWarnDialog()
        }
    }

    /**
     * The shared GSYVideoManager player pauses and resumes with this screen's lifecycle.
     */
    override fun onPause() {
        super.onPause()
        GSYVideoManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        GSYVideoManager.onResume(false)
    }

    /**
     * Unregisters from EventBus and releases every video before the base class tears the screen
     * down.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        GSYVideoManager.releaseAllVideos()
        super.onDestroy()
    }


    /**
     * Unregistering here stops event delivery as soon as finish is called, before onDestroy runs;
     * this covers the finish calls made from event and dialog callbacks.
     */
    override fun finish() {
        EventBusHelper.unregister(this)
        super.finish()
    }

    /**
     * Pager items show each attachment image with no placeholder and hide the llBg view.
     */
    inner class MomentItemPicturePagerAdapter :
        BaseQuickAdapter<AttachmentEntity, BaseViewHolder>(MomentR.layout.item_moment_picture) {
        override fun convert(holder: BaseViewHolder, item: AttachmentEntity) {
            holder.getView<ImageView>(MomentR.id.iv).load(
                item.url,
                "option_normal",
                placeholder = 0
            )
            holder.getView<View>(MomentR.id.llBg).gone()
        }

    }

    /**
     * Block User入口
     */
    fun blockComment(userId: String) {
        // The dialog's first callback only redraws the list; no comments are removed here.
        BlockUserDialog(this, {
            adapter.notifyDataSetChanged()
        }, onReportClick = {
            reportComment(userId)
        }).show()
    }

    /**
     * Report入口
     */
    fun reportComment(userId: String) {
        // Opens the report page for a commenter by user id, the same route the story's report
        // uses.
        go("/setting/report_feedback", this) {
            withString("user_id", userId)
        }
    }

    // 评论
    inner class MoreInfoCommentAdapter :
        BaseQuickAdapter<MoreInfoComment, BaseViewHolder>(R.layout.item_more_info_comment) {

        /**
         * Binds one comment: hidden users get the placeholder avatar and a grey name, names are
         * lowercased, and the text goes into an expandable view.
         */
        override fun convert(
            holder: BaseViewHolder,
            item: MoreInfoComment
        ) {
            holder.run {
                val avatarIV = getView<ImageView>(R.id.iv_avatar)
                avatarIV.load(
                    if (item.needHidden()) CommonR.drawable.hidden_circle else item.avatar,
                    "option_circle"
                )
                avatarIV.click {
                    goProfile(
                        userId = item.userId,
                        pageFrom = "",
                        isHidden = item.needHidden(),
                        context = avatarIV.context
                    )
                }

                getView<TextView>(R.id.tv_username).run {
                    text = item.username.lowercase()
                    if (item.needHidden()) {
                        setTextColor(context.color(CommonR.color.color_888888))
                    } else {
                        setTextColor(context.color(CommonR.color.text_theme))
                    }
                }
                getView<ExpandableTextView>(R.id.tv_comment).setOriginalText(item.content)
                val moreIV = getView<ImageView>(R.id.iv_more)
                moreIV.click {
                    // The author of a comment gets the delete prompt, and everyone else gets the
                    // block/report sheet; layoutPosition is read at click time, so it reflects any
                    // inserts made since the row was bound.
                    if (item.userId == UserManager.getInstance().user?.userId) {
                        this@DetailMoreInfoActivity.deleteComment(layoutPosition, item.commentId)
                    } else {
                        val builder = MoreDialog.Builder(moreIV.context)
                        builder.addBlockItem { this@DetailMoreInfoActivity.blockComment(item.userId) }
                        builder.addReportItem { this@DetailMoreInfoActivity.reportComment(item.userId) }
                        builder.cancelButton().build().show()
                    }
                }
            }
        }
    }

    /**
     * Ignores events for other content by comparing contentId with the story's categoryId as a
     * string; otherwise it scrolls the pager to photoIndex and updates the counter, so index 2 of
     * 5 photos gives "3 / 5".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(eventBean: PhotosNumberEvent) {
        if (moreInfoStoryEntity.categoryId.toString() != eventBean.contentId) {
            return
        }
        // Any exception raised while scrolling or setting the text is printed and not rethrown.
        try {
            photoRecycler.scrollToPosition(eventBean.photoIndex)
            photoNum.text =
                "${eventBean.photoIndex + 1} / ${photoRecycler.adapter?.itemCount ?: 0}"
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
