/*
 * Shows one moment in full: the author header, the text with tappable hashtags, a photo pager or
 * video cover, a poll, the like state, and a paged comment list with nested replies, plus an input
 * for posting comments and replies. The moment comes from the intent either as JSON, which is
 * drawn at once, or as an id, which is fetched first. Both paths then create the comment adapter,
 * add its count header and load page 1. The mutable state is timeLine, page and the reply fields
 * parentCommentId, replyTemp and replyPosition. It is changed by network callbacks and by EventBus
 * events, which the activity both posts and receives between the register call in initView and the
 * unregister call in onDestroy. The inner comment adapter reads the activity's showReply and
 * forceCase, and hands reply actions back through callbacks that initRecyclerComments sets.
 */
package com.ralrofen.moment.ui.detail

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.LuxyCaptionWithPicture
import com.ralrofen.common.data.entity.MomentReplyEntity
import com.ralrofen.common.data.entity.PreviewCaptionEntity
import com.ralrofen.common.data.entity.PreviewTimeLineBlogEntity
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.support2AppName
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.net.subscriber.HttpResultSubscriberExt
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.MasonClickableSpan
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.view.nachos.NachoTextView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.common.widget.preview.PicturePreviewDialog
import com.ralrofen.common.widget.preview.PictureWithCaptionDialog
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.defaultStr
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.moment.R
import com.ralrofen.moment.event.MomentStateEvent
import com.ralrofen.moment.likeMoment
import com.ralrofen.moment.ui.moments.MomentItemPicturePagerAdapter
import com.ralrofen.moment.widget.MomentPollLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader

import java.util.ArrayList
import java.util.HashSet

import kotlin.math.max

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.R as LibsR

/**
 * ARouter registers the activity under this path. The extras read in initView set how it behaves,
 * but only key_moment_entity and key_moment_id decide which load path runs.
 */
@Route(path = "/moment/momentDetail")
class MomentDetailActivity : BaseActivity() {
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val ivAvatar: ImageView by bind(R.id.iv_avatar)
    private val tvName: TextView by bind(R.id.tv_name)
    private val tvLocation: TextView by bind(R.id.tv_location)
    private val ibMore: ImageButton by bind(R.id.ib_more)
    private val tvTypeDesc: TextView by bind(R.id.type_desc)
    private val tvContent: TextView by bind(R.id.tv_content)
    private val photoRecycler: RecyclerView by bind(R.id.photos)
    private val photoNum: TextView by bind(R.id.photo_num)
    private val ivHeart: LikeAnimView by bind(R.id.ib_heart_backUp)
    private val tvLikeCount: TextView by bind(R.id.tv_like_count)
    private val recyclerComments: RecyclerView by bind(R.id.recycler_comments)
    internal val etComment: NachoTextView by bind(R.id.et_comment)
    private val tvPost: TextView by bind(R.id.tv_post)
    private val refreshLayout: SmartRefreshLayout by bind(R.id.refresh)
    private val clVideo: ConstraintLayout by bind(R.id.clVideo)
    private val ivVideoPreview: ImageView by bind(R.id.ivVideoPreview)
    private val tvVideoDuration: TextView by bind(R.id.videoDuration)
    private val nsScrollView: NestedScrollView by bind(R.id.ns_scroll)
    private val pollLayout: MomentPollLayout by bind(R.id.poll_layout)

    /**
     * Hashtag definitions are read once, when the activity is constructed. showTagWithContent
     * matches each moment hashtag id against an entry's key and highlights that entry's value
     * text.
     */
    private val tagListSource: List<TypeEntity> = TypeConfig.getInstance().typeHashTag.data
    /**
     * These names are compared case-insensitively in initMomentHeader and initRightMenu. A match
     * hides the author's location, turns off profile navigation from the header and hides the
     * toolbar menu.
     */
    private val supportArray: Array<String> =
        com.blankj.utilcode.util.StringUtils.getStringArray(CommonR.array.support_username)

    /**
     * Assigned by initToolBar. initRightMenu checks whether it is initialized because the id-load
     * callback calls initRightMenu too.
     */
    private lateinit var rightMenu: View

    private var parentCommentId: String? = null
    private var replyTemp = ""
    /**
     * Only filled from key_moment_id and used by getTimelineById. Every later request uses
     * timeLine.timelineId instead.
     */
    private var timeLineId: String = ""
    /**
     * Set either from JSON in initView or in the getTimelineById callback. Both event handlers
     * check isInitialized first, because an event can arrive while the fetch is still pending.
     */
    internal lateinit var timeLine: TimeLineEntity
    /**
     * Comment page number, starting at 1. The load-more listener increments it before calling
     * loadComments, which appends that page to the adapter.
     */
    private var page = 1
    private lateinit var tvCommentCount: TextView

    internal lateinit var commentsAdapter: MomentDetailCommentsAdapter

    private var replyPosition = -1
    private var isMineTimeLine = false
    private var isShowLocation = true
    private var isShowTypeDesc = true
    private var forceCase: Boolean? = null // if TRUE -> UPPER_CASE, FALSE -> lower_case
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    private var commentEmptyString = string(CommonR.string.be_the_first_to_comment)
    /**
     * When false, the Reply link on each comment and the reply entry in the comment menu are both
     * hidden.
     */
    private var showReply = true

    override fun getLayoutId(): Int = R.layout.activity_moment_detail

    override fun initView() {
        EventBusHelper.register(this)
        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        // The loading view stays up until loadComments succeeds or one of the failure branches
        // swaps it for an error or empty view.
        dataLoading.showLoading()
        isShowLocation = intent.getBooleanExtra("key_show_location", true)
        val assignment = intent.getStringExtra("key_moment_entity") ?: ""
        timeLineId = intent.getStringExtra("key_moment_id") ?: ""
        // An optional caller-supplied text for the empty comment list. Without it, the default
        // resource string is kept.
        commentEmptyString = intent.getStringExtra("key_empty_comment_string") ?: commentEmptyString
        showReply = intent.getBooleanExtra("key_show_reply", true)
        // The hasExtra checks keep the field defaults (null and true) when the caller leaves these
        // extras out. getBooleanExtra alone cannot tell a missing extra from a false one.
        if (intent.hasExtra("key_force_case"))
            forceCase = intent.getBooleanExtra("key_force_case", false)
        if (intent.hasExtra("key_show_type_desc"))
            isShowTypeDesc = intent.getBooleanExtra("key_show_type_desc", true)
        // Without either a serialized entity or an id there is nothing to load, so the screen is
        // closed.
        if (assignment.isEmpty() && timeLineId.isEmpty()) finish()
        // JSON path: the entity can be used at once, so the moment is drawn before comments load.
        // initRecyclerComments must run before addCommentHeader and loadComments, because both use
        // commentsAdapter.
        if (assignment.isNotEmpty()) {
            timeLine = JsonUtil.fromJson(assignment, TimeLineEntity::class.java)
            initTimeLineView()
            initRecyclerComments()
            addCommentHeader()
            loadComments()
        } else {
            // Id path: drawing, adapter setup and the first comment load all happen in the fetch
            // callback.
            getTimelineById()
        }
        // Runs last in both paths. On the id path timeLine is not set yet, so initRightMenu hides
        // the menu until the fetch callback calls it again.
        initToolBar()
    }

    /**
     * The system back button goes through the same draft check as the toolbar back arrow.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        // A refresh still in progress is finished before the header and footer are replaced.
        if (refreshLayout.isRefreshing) {
            refreshLayout.finishRefresh()
        }
        refreshLayout.apply {
            setRefreshHeader(header)
            setRefreshFooter(footer)
        }
    }

    private fun showBackDialog() {
        // A draft that is not blank after trimming opens the comment-tips dialog, whose confirm
        // action finishes the screen. A whitespace-only draft counts as empty and closes the
        // screen at once.
        if (etComment.text.trim().isNotEmpty()) {
            CustomAlertDialog.getCommentTipsDialog(this) { finish() }.show()
        } else {
            finish()
        }
    }

    /**
     * On success the callback stores the entity, then sets up the menu, the adapter and the first
     * comment load before drawing. It also posts the entity with action 1004, which this
     * activity's own onEvent ignores because it only acts on 1001 and 1003.
     */
    private fun getTimelineById() {
        ApiService.api.getTimelineById(timeLineId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    onNext = {
                        timeLine = it
                        initRightMenu()
                        initRecyclerComments()
                        loadComments()
                        if (timeLine.hashtags.isNotEmpty()) {
                            // Only on this path is the stored description rewritten through the
                            // replace map, and only when the moment has hashtags.
                            // initMomentContent applies filterContent again to the displayed text.
                            timeLine.timelineDes =
                                filterContent(timeLine.timelineDes)
                        }
                        if (commentsAdapter.data.isNotEmpty()) {
                            dataLoading.showContentView()
                        }
                        initTimeLineView()
                        addCommentHeader()
                        EventBusHelper.post(MomentStateEvent(timeLine, 1004))
                    },
                    onError = {
                        if (it.isNetError) {
                            // On a network failure the menu is hidden and the error view offers a
                            // tap that repeats the same request by id.
                            rightMenu.gone()
                            dataLoading.showErrorView(
                                string(CommonR.string.cant_connect) + "\n" + string(CommonR.string.tap_to_retry)
                            )
                            dataLoading.setErrorClickListener { getTimelineById() }
                        } else {
                            // Any other failure shows the empty view, and tapping it closes the
                            // screen instead of retrying.
                            rightMenu.gone()
                            dataLoading.showEmptyView()
                            dataLoading.setEmptyClickListener { finish() }
                        }
                    })
            )
    }

    /**
     * Replaces every hashtag key of the configured replace map that occurs in the content.
     */
    private fun filterContent(content: String): String {
        // Entries are applied in map iteration order, and each matching key is replaced at every
        // occurrence. A later entry sees the text that earlier replacements produced, so a value
        // that contains a later key gets replaced again.
        var result = content
        for ((key, value) in TypeConfig.getInstance().hashtagReplaceMap) {
            if (result.contains(key)) {
                result = result.replace(key, value)
            }
        }
        return result
    }

    /**
     * isMineTimeLine chooses what the more menu offers: delete for the author, block and report
     * for everyone else.
     */
    private fun initTimeLineView() {
        isMineTimeLine = timeLine.userId == UserManager.getInstance().user?.userId
        initMomentHeader()
        initMomentContent()
        initLikeUsers()
        initInputComment()
        initMomentVideo()
        // The poll is hidden only when there are no options and pollLeftTime is zero. Either
        // options or a nonzero remaining time shows it in detail style.
        if (timeLine.pollOptions.isEmpty() && timeLine.pollLeftTime == 0L) {
            pollLayout.gone()
        } else {
            pollLayout.visible()
            pollLayout.setIsDetailStyle(true)
            pollLayout.setData(timeLine)
        }
    }

    private fun initMomentVideo() {
        // Types "18" and "33" take both the cover and the duration from the first attachment.
        if (timeLine.attachments.isNotEmpty() && (timeLine.timelineType == "18" || timeLine.timelineType == "33")) {
            clVideo.visible()
            val cover = timeLine.attachments[0].cover
            ivVideoPreview.load(
                cover?.url, option = "option_normal"
            )
            timeLine.attachments[0].video?.let {
                if (it.isShowDuration()) {
                    tvVideoDuration.visibility = View.VISIBLE
                    tvVideoDuration.text = it.getReformatDuration()
                } else {
                    tvVideoDuration.visibility = View.INVISIBLE
                }
            }
            // The ratio is cover height over width, clamped to 0.5..2.0. For example, 1080 wide by
            // 1920 high gives 1.777, which is kept. A missing cover gives 0 / 1 = 0, which is
            // raised to 0.5. A zero width is replaced by 1 so the division never uses zero.
            val videoRatio =
                ((cover?.height ?: 0) / (max(cover?.width ?: 0, 1)).toDouble())
                    .coerceAtLeast(0.5)
                    .coerceAtMost(2.0)
            // The current constraints are cloned, only the preview's ratio is changed, and the set
            // is applied back. The "h," prefix makes the height follow the width, so a ratio of
            // 1.777 gives a preview 1.777 times as tall as it is wide.
            val constraintSet = ConstraintSet()
            constraintSet.clone(clVideo)
            constraintSet.setDimensionRatio(
                R.id.ivVideoPreview,
                "h,1:$videoRatio"
            )
            constraintSet.applyTo(clVideo)
        } else if (timeLine.attachments.isNotEmpty() && timeLine.timelineType == "17" &&
                timeLine.attachments.find { it.type == 3 } != null
        ) {
            // Type "17" with an attachment of type 3 uses the url of the first type-1 attachment
            // as its cover and a square frame, with no duration shown.
            clVideo.visible()
            val cover = timeLine.attachments.find { it.type == 1 }?.url
            ivVideoPreview.load(
                cover, option = "option_normal"
            )
            tvVideoDuration.visibility = View.INVISIBLE
            val constraintSet = ConstraintSet()
            constraintSet.clone(clVideo)
            constraintSet.setDimensionRatio(
                R.id.ivVideoPreview,
                "h,1:1"
            )
            constraintSet.applyTo(clVideo)
        } else if (timeLine.attachments.isNotEmpty() && (timeLine.timelineType == "15" || timeLine.timelineType == "9") &&
                timeLine.attachments.find { it.video?.type == 3 } != null) {
            // Types "15" and "9" use the first attachment whose video has type 3. The cover falls
            // back to the video url when that attachment has no cover url, and the frame is
            // square.
            clVideo.visible()
            val multiVideo = timeLine.attachments.find { it.video?.type == 3 }
            val cover = multiVideo?.cover?.url ?: multiVideo?.video?.url
            ivVideoPreview.load(
                cover, option = "option_normal"
            )
            tvVideoDuration.visibility = View.INVISIBLE
            val constraintSet = ConstraintSet()
            constraintSet.clone(clVideo)
            constraintSet.setDimensionRatio(
                R.id.ivVideoPreview,
                "h,1:1"
            )
            constraintSet.applyTo(clVideo)
        } else {
            // Every other case hides the video block, and initMomentContent handles the
            // attachments as photos.
            clVideo.gone()
        }
        // The listener is set in every case, even when the block is hidden. It passes the entity
        // as JSON under the same key this activity reads in initView.
        clVideo.click {
            startActivity(
                Intent(
                    this@MomentDetailActivity,
                    MomentVideoActivity::class.java
                ).putExtra(
                    "key_moment_entity",
                    JsonUtil.toJson(timeLine)
                )
            )
        }
    }

    private fun initMomentHeader() {
        // Hidden moments show the hidden placeholder instead of the avatar. The default avatar
        // covers both loading and failure.
        val image = if (timeLine.needHidden()) CommonR.drawable.hidden_circle else timeLine.avatar
        ivAvatar.load(
            image,
            option = "option_circle",
            holderRes = CommonR.drawable.default_avatar,
            error = CommonR.drawable.default_avatar,
            cropInfo = timeLine.cropInfo
        )
        // needFilter is decided from the name after formatting. The comparison ignores case, so
        // the optional uppercasing does not affect it.
        var needFilter = false
        var rawName = StringUtils.deleteSugar(timeLine.username)
        rawName = rawName.support2AppName()
        if (tvName.boolean(CommonR.bool.username_need_cap)) {
            rawName = rawName.uppercase()
        }
        tvName.text = rawName
        if (timeLine.needHidden()) {
            tvName.setTextColor(tvName.color(CommonR.color.color_888888))
        } else {
            tvName.setTextColor(tvName.color(LibsR.color.text_theme))
        }
        supportArray.forEach {
            if (it.equals(rawName, true)) {
                needFilter = true
            }
        }
        val location = LocationEntity(
            city = timeLine.city,
            country = timeLine.country,
            state = timeLine.state,
            countCode = timeLine.countCode,
            stateAbbr = timeLine.stateAbbr
        )
        // UserHelper combines the dotted address with age and gender into one line.
        tvLocation.text = UserHelper.getAddress2Age2Gender(location.toDotAddress(), timeLine.age, timeLine.gender)
        tvLocation.text = tvLocation.text
        // The location shows only when the caller allows it and the author is neither a listed
        // support name nor hidden. key_show_location=false removes it regardless.
        if (isShowLocation) {
            tvLocation.visible(!(needFilter || timeLine.needHidden()))
        } else {
            tvLocation.gone()
        }
        // The inline more button stays hidden. The toolbar menu opens the same showBottomDialog
        // for this moment.
        ibMore.visible(false)
        ibMore.click { showBottomDialog(timeLine) }
        // Avatar, name and location all open the author's profile, unless the name matched a
        // support entry.
        listOf<View>(ivAvatar, tvName, tvLocation).clicks {
            if (!needFilter) {
                goProfile(
                    userId = timeLine.userId,
                    pageFrom = "Moments",
                    isHidden = timeLine.needHidden(),
                    context = this
                )
            }
        }
    }

    private fun initMomentContent() {
        // The type line defaults to timelineTypeDes and the body to timelineDes. The when below
        // overrides them for the listed types, and any other type keeps both.
        var typeContent = timeLine.timelineTypeDes
        var moment = timeLine.timelineDes
        when (timeLine.timelineType) {
            "1" -> {
                // timelineDate holds seconds as a string and is multiplied by 1000 to get the
                // milliseconds DateUtils expects.
                val date = DateUtils.timeStampToString(timeLine.timelineDate.toLong() * 1000)
                typeContent = "joined on $date"
                moment = ""
            }
            "2", "20", "27", "37", "41" -> {
                typeContent = timeLine.timelineDes.trim()
                moment = ""
            }
            "5", "18", "31", "33" -> {
                typeContent = ""
            }
            "15" -> {
                typeContent = string(R.string.update_friendly_tips)
            }
        }
        // The type line is shown only when it has text and key_show_type_desc did not turn it off.
        // Setting the text while hidden is harmless.
        if (typeContent.isNotEmpty()) {
            tvTypeDesc.visible(isShowTypeDesc)
            tvTypeDesc.text = typeContent
        } else {
            tvTypeDesc.gone()
        }
        tvContent.visible(moment.isNotEmpty())
        tvContent.text = StringUtils.deleteSugar(moment)
        // When the moment has hashtags, the displayed text is passed through the replace map and
        // then given clickable spans.
        if (timeLine.hashtags.isNotEmpty()) {
            val filterContent = filterContent(tvContent.text.toString())
            showTagWithContent(timeLine, tvContent, filterContent)
        }
        // Types "18" and "33" are left out here because initMomentVideo already shows them in the
        // video block.
        if (timeLine.attachments.isNotEmpty() && (timeLine.timelineType != "18" && timeLine.timelineType != "33")) {
            // Moments that initMomentVideo showed as a single video (type "17" with a type-3
            // attachment, type "15" with a type-3 video) hide the pager. The early return skips
            // all pager setup.
            if (timeLine.timelineType == "17" &&
                timeLine.attachments.find { it.type == 3 } != null
            ) {
                photoRecycler.gone()
                photoNum.gone()
                return
            }
            if (timeLine.timelineType == "15" &&
                timeLine.attachments.find { it.video?.type == 3 } != null
            ) {
                photoRecycler.gone()
                photoNum.gone()
                return
            }
            // The counter starts at the first page. With 3 attachments it reads "1 / 3", and it is
            // hidden when there is only one.
            photoNum.text = "1 / ${timeLine.attachments.size}"
            photoNum.visible(timeLine.attachments.size > 1)
            photoRecycler.visible()
            photoRecycler.addGridItemDecoration(5.dp2Px(), 5.dp2Px())
            photoRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            // PagerSnapHelper.attachToRecyclerView throws if the RecyclerView already has an
            // OnFlingListener, so any existing one is cleared first. The horizontal
            // LinearLayoutManager plus the snap helper give one-page-at-a-time swiping.
            photoRecycler.onFlingListener = null
            PagerSnapHelper().attachToRecyclerView(photoRecycler)
            val adapter = MomentItemPicturePagerAdapter(timeLine.attachments.size, timeLine.timelineType)
            adapter.setNewInstance(timeLine.attachments.toMutableList())
            adapter.notifyDataSetChanged()
            // A tap opens a full-screen preview starting at the tapped position. Both dialogs get
            // the same callbacks: report, delete confirmation, like toggle, focusing the comment
            // input with the keyboard, and block.
            adapter.setOnItemClickListener { _, _, position ->
                val fromMeMoment = timeLine.userId == UserManager.getInstance().user?.userId
                // Type "30" previews each attachment with its own hashtag caption data and marks
                // whether the viewer wrote the moment.
                if (timeLine.timelineType == "30") {
                    val mPreviewPics = timeLine.attachments.map {
                        LuxyCaptionWithPicture().apply {
                            data = it.hashtags!!
                            height = it.height
                            width = it.width
                            path = it.url
                            isFromMe = fromMeMoment
                        }
                    }.toMutableList()
                    val previewEntity = PreviewCaptionEntity(
                        timeLine.timelineId,
                        mPreviewPics,
                        timeLine.liked,
                        timeLine.userId,
                        timeLine.likedCnt,
                        timeLine.commentsCount
                    )
                    PictureWithCaptionDialog(
                        this@MomentDetailActivity,
                        previewEntity,
                        position,
                        { report() },
                        { deleteDialog(timeLine) },
                        { timeLine.likeMoment(timeLine.liked != 1) },
                        {
                            etComment.requestFocus()
                            showSoftInput(etComment)
                        },
                        { block() },
                        false
                    ).show()
                } else {
                    // All other types preview only the attachment urls.
                    val previewEntity = PreviewTimeLineBlogEntity(
                        timeLine.timelineId,
                        timeLine.attachments.map { it.url },
                        timeLine.liked,
                        timeLine.userId,
                        timeLine.likedCnt,
                        timeLine.commentsCount
                    )
                    PicturePreviewDialog(
                        this@MomentDetailActivity,
                        previewEntity,
                        position,
                        { report() },
                        { deleteDialog(timeLine) },
                        { timeLine.likeMoment(timeLine.liked != 1) },
                        {
                            etComment.requestFocus()
                            showSoftInput(etComment)
                        },
                        { block() }
                    ).show()
                }
            }
            photoRecycler.adapter = adapter
            // The counter is recomputed on every scroll-state change from the first visible item.
            // After snapping to the second of 3 pages it reads "2 / 3".
            photoRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    photoNum.text = "${(recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() + 1} / ${recyclerView.adapter?.itemCount ?: 0}"
                }
            })
        } else {
            photoRecycler.gone()
            photoNum.gone()
        }
    }

    /**
     * 设置内容中的 # 内容，并增加点击事件
     */
    private fun showTagWithContent(item: TimeLineEntity, textView: TextView, payload: String) {
        // The plain text is set before the spans are built. If anything below throws, the
        // exception is printed and the view keeps the unstyled text.
        try {
            val content = payload
            val ss = SpannableStringBuilder(content)
            textView.text = content
            //话题tag列表
            val hashtags = item.hashtags
            val hashtagsTemp = ArrayList<TagEntity>()
            val hashtagsIds = HashSet<String>()
            // HashSet.add returns false for an id already seen, so each hashtag id is kept once,
            // in its first-seen order.
            for (hashtag in hashtags) {
                if (hashtagsIds.add(hashtag.id)) {
                    hashtagsTemp.add(hashtag)
                }
            }
            val tempList = ArrayList<TypeEntity>()
            // Ids with no matching configured entry are dropped, so only configured hashtags
            // become links.
            for (temp in hashtagsTemp) {
                tagListSource.find { it.key.toString() == temp.id }?.let {
                    tempList.add(it)
                }
            }
            //循环匹配tag
            for (tag in tempList) {
                if (content.isEmpty() || !content.contains(tag.value)) {
                    continue
                }
                val count = StringUtils.getStringCount(content, tag.value)
                if (count > 0) {
                    var start = 0
                    for (i in 0 until count) {
                        // Searching from just after the previous match means overlapping searches
                        // never land on the same occurrence twice.
                        val index = content.indexOf(tag.value, start)
                        ss.setSpan(
                            MasonClickableSpan(
                                color(CommonR.color.text_theme),
                                false,
                                false
                            ) {
                                // A tap opens the hashtag moment list with the tag's key as its id
                                // and its value as the title.
                                go("/moment/hashTagMoments", this@MomentDetailActivity) {
                                    withLong("moment/hashTagMoments/id", tag.key)
                                    withString("moment/hashTagMoments/title", tag.value)
                                }
                            },
                            index,
                            index + tag.value.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        start = index + tag.value.length
                    }
                }
            }
            textView.text = ss
            // ClickableSpan only receives taps when LinkMovementMethod is installed. The
            // transparent highlight stops the span from flashing when pressed.
            textView.movementMethod = LinkMovementMethod.getInstance()
            // 去掉点击时的背景颜色
            textView.highlightColor = Color.TRANSPARENT
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initLikeUsers() {
        // liked == 1 means liked. A tap asks likeMoment for the opposite state.
        ivHeart.isSelected = timeLine.liked == 1
        ivHeart.click {
            // The author's own taps go straight to likeMoment, while other users' taps go through
            // needVerify first.
            if (timeLine.userId == UserManager.getInstance().user?.userId) {
                val like = timeLine.liked != 1
                timeLine.likeMoment(like)
            } else {
                needVerify {
                    timeLine.likeMoment(timeLine.liked != 1)
                }
            }
        }
        // A zero count shows no number rather than "0".
        if (timeLine.likedCnt > 0) {
            tvLikeCount.text = timeLine.likedCnt.toString()
        } else {
            tvLikeCount.text = ""
        }
        val likeUsers: MutableList<String> = ArrayList()
        for (user in timeLine.likers) {
            if (user.needHidden()) {
                likeUsers.add("")
            } else {
                likeUsers.add(user.avatarThumb)
            }
        }
    }

    private fun initRecyclerComments() {
        // Pull-to-refresh is turned off and only load-more is used. Each load-more asks for the
        // next page, and the results are appended.
        refreshLayout.setEnableRefresh(false)
        refreshLayout.setOnLoadMoreListener {
            page++
            loadComments()
        }
        commentsAdapter = MomentDetailCommentsAdapter()
        commentsAdapter.addChildClickViewIds(
            R.id.ib_item_detail_comment_more,
            R.id.iv_item_detail_comment_avatar,
            R.id.tv_item_detail_comment_name,
            R.id.tvReply,
            R.id.tvExpand,
            R.id.tvHideReplies,
        )
        // The reply adapter calls this for the user's own replies. Confirming deletes that reply
        // through deleteComment.
        commentsAdapter.deleteReply = {
            CustomAlertDialog(this,
                content = string(CommonR.string.delete_blog_moment_comments_tips),
                leftText = string(LibsR.string.label_CANCEL),
                rightText = string(CommonR.string.label_YES),
                leftAction = {},
                rightAction = { deleteComment(replyEntity = it) }).show()
        }
        commentsAdapter.reportReply = {
            reportComment(it.userId)
        }
        commentsAdapter.blockReply = {
            blockComment(it.userId)
        }
        // position here is the data index, used with getItem. The adapter's own notifications need
        // the +1 header offset used below.
        commentsAdapter.setOnItemChildClickListener { _, view, position ->
            val item = commentsAdapter.getItem(position)
            when (view.id) {
                R.id.ib_item_detail_comment_more -> {
                    clickCommentMore(item, position)
                }
                R.id.iv_item_detail_comment_avatar -> {
                    // Only the avatar path refuses a blocked user's profile with a toast. The name
                    // path opens the profile without that check.
                    if (item.isBlocked) {
                        ToastUtils.textToast(string(CommonR.string.you_blocked_this_user))
                        return@setOnItemChildClickListener
                    }
                    goProfile(userId = item.userId, isHidden = item.needHidden(), pageFrom = "Moments", context = this)
                }
                R.id.tv_item_detail_comment_name -> {
                    goProfile(userId = item.userId, isHidden = item.needHidden(), pageFrom = "Moments", context = this)
                }
                R.id.tvReply -> {
                    // replyPosition records the parent's data index so bindNewAddReply can add the
                    // posted reply under it.
                    replyPosition = position
                    replyComment(item.commentId, item.username)
                }
                R.id.tvExpand -> {
                    // The toggle turns false into true and any other value into false. The +1
                    // accounts for the single comment-count header that addCommentHeader adds
                    // ahead of the data rows.
                    item.isHideReplies = item.isHideReplies == false
                    commentsAdapter.notifyItemChanged(position + 1)
                }
                R.id.tvHideReplies -> {
                    item.isHideReplies = item.isHideReplies == false
                    commentsAdapter.notifyItemChanged(position + 1)
                }
            }
        }
        // The empty view appears while the adapter has no comments, for example before the first
        // page arrives or when the moment has none.
        commentsAdapter.removeEmptyView()
        commentsAdapter.setEmptyView(getCommentsEmptyView())
        recyclerComments.adapter = commentsAdapter
        recyclerComments.layoutManager = LinearLayoutManager(this)
    }

    /**
     * tvCommentCount is assigned only here, so setCommentCount must not run before
     * addCommentHeader.
     */
    private fun addCommentHeader() {
        val header = UIHelper.inflate(this, R.layout.layout_comment_count)
        tvCommentCount = header.findViewById(R.id.tvCommentCount)
        setCommentCount()
        commentsAdapter.addHeaderView(header)
    }

    private fun replyComment(
        commentId: String,
        username: String
    ) {
        // Replying to A and then to B: the input "@A hello" loses "@A" and becomes "hello",
        // replyTemp becomes "@B", and "@B" is added back as a chip. While replyTemp is still
        // empty, removing "" leaves the text unchanged.
        val replaceStr = "@$username"
        var commentContent = etComment.text.toString().trim()
        commentContent = if (commentContent.contains(replyTemp)) {
            commentContent.replace(replyTemp, "").trim()
        } else {
            commentContent
        }
        etComment.setText(commentContent)
        replyTemp = replaceStr
        etComment.addChipInsertZero(replyTemp)
        parentCommentId = commentId
        etComment.requestFocus()
        // The cursor is moved to the end so typing continues after the mention and any kept text.
        etComment.setSelection(etComment.text.length)
        showSoftInput(etComment)
    }

    private fun reallyReply(commentContent: String): Boolean {
        return !parentCommentId.isNullOrEmpty() && commentContent.contains(replyTemp)
    }

    /**
     * The user's own comment offers only delete. Other people's comments offer reply (when
     * showReply is on), block and report.
     */
    private fun clickCommentMore(item: TimeLineCommentEntity, position: Int) {
        MoreDialog.Builder(this)
            .apply {
                if (item.isSelf()) {
                    addDeleteItem {
                        CustomAlertDialog(this@MomentDetailActivity,
                            content = string(CommonR.string.delete_blog_moment_comments_tips),
                            leftText = string(LibsR.string.label_CANCEL),
                            rightText = string(CommonR.string.label_YES),
                            leftAction = {},
                            rightAction = { deleteComment(commentEntity = item) }).show()
                    }
                } else {
                    if (showReply) {
                        addRelyItem {
                            replyPosition = position
                            replyComment(item.commentId, item.username)
                        }
                    }
                    addBlockItem {
                        blockComment(item.userId)
                    }
                    addReportItem {
                        reportComment(item.userId)
                    }
                }
            }
            .cancelButton()
            .build()
            .show()
    }

    /**
     * The success callback neither updates the comment list nor closes the screen. Comments are
     * pruned only in onUpdateUserStateEvent.
     */
    private fun blockComment(userId: String) {
        // onConfirm sends the block with the chosen reason; onReportClick opens the report screen for the
        // same user.
        BlockUserDialog(this,
            onConfirm = { reason ->
                ApiService.api.blockUser(userId, reason)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(
                        HttpResultSubscriber(
                            this,
                            onNext = {},
                            onError = {},
                        )
                    )
            },
            onReportClick = { reportComment(userId) }).show()
    }

    /**
     * Comment reports pass only the user id, unlike report(), which also passes the moment id and
     * type.
     */
    private fun reportComment(userId: String) {
        go("/setting/report_feedback", this) {
            withString("user_id", userId)
        }
    }

    /**
     * A count of 1 uses the singular string, and 5 uses the plural format filled with 5. Counts
     * below 1 return early and leave the header text as it was.
     */
    internal fun setCommentCount() {
        val count = timeLine.commentsCount
        if (count < 1) return
        if (count == 1) {
            tvCommentCount.text = string(CommonR.string.comment_counts_new_one)
        } else {
            tvCommentCount.text = string(CommonR.string.comment_counts_new, count)
        }
    }

    private fun getCommentsEmptyView(): View {
        val emptyView = UIHelper.inflate(this, R.layout.layout_comment_empty_view)
        val tvEmptyContent = emptyView.findViewById<TextView>(R.id.tvEmptyContent)
        if (UserManager.getInstance().userSetFontScale > 1) {
            tvEmptyContent.text = commentEmptyString.replace("\n".toRegex(), " ")
        }
        // commentEmptyString holds either the caller's key_empty_comment_string or the default
        // resource.
        tvEmptyContent.text = commentEmptyString
        return emptyView
    }

    /**
     * Post starts grey, and the watcher below enables it.
     */
    private fun initInputComment() {
        tvPost.setTextColor(color(CommonR.color.color_888888))
        etComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            // Post is enabled only when the trimmed text is non-empty and is not just the pending
            // mention. "@B " trims to "@B", which equals replyTemp, so Post stays disabled. "@B
            // hi" enables it.
            override fun afterTextChanged(s: Editable?) {
                if (s?.trim().toString().isNotEmpty()) {
                    if (replyTemp.trim() == s.toString().trim()) {
                        tvPost.isEnabled = false
                        tvPost.setTextColor(color(CommonR.color.color_888888))
                    } else {
                        tvPost.isEnabled = true
                        tvPost.setTextColor(color(CommonR.color.text_theme))
                    }
                } else {
                    tvPost.isEnabled = false
                    tvPost.setTextColor(color(CommonR.color.color_888888))
                }
            }
        })
        etComment.filters = arrayOf(LengthInputFilter(500))
        // A blank draft only hides the keyboard. Otherwise the author posts directly and everyone
        // else goes through needVerify.
        tvPost.click {
            val content = etComment.text
            if (content.trim().isEmpty()) {
                hiddenInputMethod()
                return@click
            }
            if (timeLine.userId == UserManager.getInstance().user?.userId) {
                postComment()
            } else {
                needVerify { postComment() }
            }
        }
    }

    /**
     * At least one target is required, and a call with neither returns early. commentEntity takes
     * priority when both are given.
     */
    private fun deleteComment(commentEntity: TimeLineCommentEntity? = null, replyEntity: MomentReplyEntity? = null) {
        if (commentEntity == null && replyEntity == null) return
        ApiService.api.deleteTimelineComment(commentEntity?.commentId ?: replyEntity!!.commentId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    onNext = {
                        if (commentEntity != null) {
                            // A top-level comment is removed from both the adapter and the
                            // entity's own list.
                            commentsAdapter.remove(commentEntity)
                            timeLine.comments.remove(commentEntity)
                        } else if (replyEntity != null) {
                            // A reply is removed from every comment's reply list, since the parent
                            // is not tracked. The count then drops by one in either case.
                            commentsAdapter.data.forEach { it.replies.remove(replyEntity) }
                            commentsAdapter.notifyDataSetChanged()
                        }
                        timeLine.commentsCount--
                        setCommentCount()
                        EventBusHelper.post(MomentStateEvent(timeLine, 1002))
                    },
                    onError = {}
                )
            )
    }

    internal fun postComment() {
        // The text is trimmed once. If it is a reply, the first occurrence of the mention is
        // removed, and the result is trimmed again. "@B  thanks" becomes "thanks".
        var commentContent = etComment.text.trim().toString()
        val reallyReply = reallyReply(commentContent)
        if (reallyReply) {
            commentContent = commentContent.replaceFirst(replyTemp, "")
        }
        commentContent = commentContent.trim()
        val newCommentEntity = TimeLineCommentEntity()
        // The local entity is filled from the logged-in user. With no user, its fields keep their
        // defaults.
        UserManager.getInstance().user?.let {
            newCommentEntity.username = it.username
            newCommentEntity.avatarThumb = it.avatar
            newCommentEntity.avatar = it.avatar
            newCommentEntity.userId = it.userId
            newCommentEntity.timelineId = timeLine.timelineId
            newCommentEntity.commentContent = commentContent
        }
        // For a top-level post the stale reply index is cleared, so the success branch cannot use
        // it.
        if (!reallyReply) {
            replyPosition = -1
        }
        // The parent comment id is sent only for replies. A top-level comment sends null.
        ApiService.api.addTimelineComment(timeLineId = timeLine.timelineId, comment = commentContent, commentId = if (reallyReply) parentCommentId else null)
            .compose(RxUtil.ioMain())
            .compose(this.withLoading())
            .subscribe(
                HttpResultSubscriberExt(this,
                    onNext = {
                        replyTemp = ""
                        newCommentEntity.commentId = it
                        if (!reallyReply) {
                            // The value the subscriber hands to onNext becomes the new comment's
                            // id. Top-level comments are inserted at data index 0, just below the
                            // header.
                            commentsAdapter.addData(0, newCommentEntity)
                        } else {
                            // Replies record their parent and are added under the parent row
                            // through bindNewAddReply, using the index saved when Reply was
                            // tapped.
                            newCommentEntity.atCommentId = parentCommentId ?: ""
                            bindNewAddReply(replyPosition, commentContent, it)
                        }
                        replyPosition = -1
                        timeLine.comments.add(0, newCommentEntity)
                        timeLine.commentsCount++
                        setCommentCount()
                        etComment.text.clear()
                        EventBusHelper.post(MomentStateEvent(timeLine, 1002))
                        parentCommentId = null
                        AnalysisHelper.logEvent("Moments_Comment_Click")
                    },
                    onError = {},
                    bizData = "commentId")
            )
    }

    /**
     * position must be a valid data index in commentsAdapter, as set by the Reply click. The new
     * reply is built from the logged-in user, with empty strings where that user is missing.
     */
    private fun bindNewAddReply(position: Int, content: String, commentId: String) {
        val user = UserManager.getInstance().user
        val reply = MomentReplyEntity().apply {
            this.avatar = user?.avatar.defaultStr()
            this.username = user?.username.defaultStr()
            this.commentContent = content
            this.userId = user?.userId.defaultStr()
            this.commentId = commentId
            // atCommentId is taken from the parent row's commentId, so the reply links to the
            // comment it sits under.
            this.atCommentId = commentsAdapter.data[position].commentId
        }
        commentsAdapter.data[position].replies.add(0, reply)
        // The reply goes first in the parent's list, and the row is redrawn at position + 1 to
        // skip the header.
        commentsAdapter.notifyItemChanged(position + 1)
    }

    /**
     * The author gets delete. Other users get block and report.
     */
    private fun showBottomDialog(item: TimeLineEntity) {
        MoreDialog.Builder(this)
            .apply {
                if (isMineTimeLine) {
                    addDeleteItem { deleteDialog(item) }
                } else {
                    addBlockItem { block() }
                    addReportItem { report() }
                }
            }
            .cancelButton()
            .build()
            .show()
    }

    internal fun deleteDialog(item: TimeLineEntity) {
        // The text choice reads the screen's timeLine, not item. Types "18" and "30" use the video
        // wording.
        val content = if (timeLine.timelineType == "18" || timeLine.timelineType == "30") {
            getString(R.string.delete_moment_video_dialog_content)
        } else {
            getString(R.string.delete_moment_dialog_content)
        }
        CustomAlertDialog(this,
            content = content,
            leftText = getString(LibsR.string.label_CANCEL),
            rightText = getString(CommonR.string.label_YES),
            leftAction = {},
            rightAction = { delete(item) }).show()
    }

    /**
     * On success the deleted entity is posted with action 1003 and the screen finishes. This
     * activity's own onEvent would also finish on a matching 1003.
     */
    private fun delete(item: TimeLineEntity) {
        ApiService.api.deleteTimeline(item.timelineId)
            .compose(RxUtil.ioMain())
            .compose(this.withLoading())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    onNext = {
                        EventBusHelper.post(MomentStateEvent(item, 1003))
                        finish()
                    },
                    onError = {},
                    onFinished = {}
                )
            )
    }

    /**
     * The report screen receives the author, the moment id and is_video, which is true only for
     * type "18".
     */
    internal fun report() {
        go("/setting/report_feedback", this) {
            withString("user_id", timeLine.userId)
            withString("type_report", "6")
            withString("moment_id", timeLine.timelineId)
            withBoolean("is_video", timeLine.timelineType == "18")
        }
    }

    /**
     * Blocking the author from here closes the screen once the request succeeds. "Report" inside
     * the dialog opens the moment report instead.
     */
    internal fun block() {
        BlockUserDialog(this,
            onConfirm = { block ->
                ApiService.api.blockUser(timeLine.userId, block)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(
                        HttpResultSubscriber(
                            this,
                            onNext = { finish() },
                            onError = {},
                        )
                    )
            },
            onReportClick = { report() }
        ).show()
    }

    /**
     * The toolbar back arrow uses the same draft check as the system back button.
     */
    private fun initToolBar() {
        toolbar.apply {
            left(CommonR.drawable.icon_back).click {
                showBackDialog()
            }
            // Tapping the title scrolls the content back to the top.
            center(string(CommonR.string.details_upper), CommonR.color.text_theme).click { nsScrollView.scrollTo(0, 0) }
            rightMenu = right(
                CommonR.drawable.icon_more,
                Rect(15, 15, 16, 15)
            )
        }
        initRightMenu()
    }

    /**
     * initRightMenu can run from initToolBar or from the fetch callback, in either order. It does
     * nothing until rightMenu exists, and hides the menu until timeLine exists.
     */
    private fun initRightMenu() {
        if (::rightMenu.isInitialized) {
            if (!::timeLine.isInitialized) {
                rightMenu.gone()
                return
            }
            var isMe = false
            // The menu stays hidden for moments whose username matches a support name, ignoring
            // case.
            supportArray.forEach {
                if (it.equals(timeLine.username, true)) {
                    isMe = true
                }
            }
            rightMenu.click { showBottomDialog(timeLine) }
            rightMenu.visible(!isMe)
        }
    }

    private fun loadComments() {
        // Asks for the current page with 10 comments per page and appends whatever comes back.
        // Whether the call succeeds or fails, onFinished ends the load-more spinner.
        ApiService.api.getTimelineComment(timeLine.timelineId, page, 10, true)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                onNext = {
                    commentsAdapter.addData(it)
                    timeLine.commentsCount
                    dataLoading.showContentView()
                    EventBusHelper.post(MomentStateEvent(timeLine, 1002))
                },
                onError = {
                    // A failed first page leaves the loading view for the error view, tap to retry;
                    // a failed later page keeps the comments already shown.
                    if (page == 1) {
                        dataLoading.showErrorView()
                        dataLoading.setErrorClickListener { loadComments() }
                    }
                },
                onFinished = { refreshLayout.finishLoadMore() }))
    }

    /**
     * Reacts only once timeLine is set. Action 1003 for this moment's id closes the screen, and
     * action 1001 is handled in delTimeLineCommentTemp.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MomentStateEvent) {
        if (!::timeLine.isInitialized) return
        timeLine.apply {
            delTimeLineCommentTemp(event)
            if (event.action == 1003) {
                if (this.timelineId == event.timeLineEntity.timelineId) finish()
            }
        }
    }

    /**
     * For action 1001 on this moment, the like state, count and likers are copied from the event's
     * entity, and initLikeUsers redraws the heart and count.
     */
    private fun delTimeLineCommentTemp(momentEvent: MomentStateEvent) {
        if (momentEvent.action == 1001) {
            val event = momentEvent.timeLineEntity
            if (event.timelineId == timeLine.timelineId) {
                timeLine.liked = event.liked
                timeLine.likedCnt = event.likedCnt
                timeLine.likers = event.likers
                initLikeUsers()
            }
        }
    }

    /**
     * If the blocked user is the author, the screen closes. In every block case the user's
     * comments, replies and like are then removed from this moment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (!::timeLine.isInitialized) return
        if (event.userId == timeLine.userId) {
            if (event.isBlocked == 1) {
                finish()
            }
        }
        // Each removed top-level comment counts itself plus its replies. The reply count is taken
        // after that removal, so replies under removed comments are not counted twice. Example:
        // one comment with 2 replies plus 1 reply elsewhere lowers commentsCount by 3 + 1 = 4.
        if (event.isBlocked == 1) {
            if (timeLine.comments.isNotEmpty()) {
                var total = 0
                commentsAdapter.data.forEach {
                    if (it.userId == event.userId) {
                        total += it.replies.size + 1
                    }
                }
                if (total > 0) {
                    commentsAdapter.data.removeAll { it.userId == event.userId }
                    commentsAdapter.notifyDataSetChanged()
                }
                var replyTotal = 0
                commentsAdapter.data.forEach { comment ->
                    comment.replies.forEach {
                        if (it.userId == event.userId) {
                            replyTotal += 1
                        }
                    }
                }
                if (replyTotal > 0) {
                    commentsAdapter.data.forEach { comment ->
                        comment.replies.removeAll { it.userId == event.userId }
                    }
                }
                if (total + replyTotal > 0) {
                    timeLine.commentsCount -= total
                    timeLine.commentsCount -= replyTotal
                    commentsAdapter.notifyDataSetChanged()
                    setCommentCount()
                }
                // The entity's comment list is replaced by the adapter's list so the posted 1002
                // event carries the pruned comments.
                timeLine.comments = commentsAdapter.data
                EventBusHelper.post(MomentStateEvent(timeLine, 1002))
            }
            // Likers are removed through the iterator so the list can change while it is being
            // walked. likedCnt never goes below zero. Each removal posts 1001, which returns to
            // onEvent and redraws the like row.
            if (timeLine.likers.isNotEmpty()) {
                val likers = timeLine.likers.iterator()
                while (likers.hasNext()) {
                    val liker = likers.next()
                    if (liker.userId == event.userId) {
                        likers.remove()
                        if (timeLine.likedCnt > 0) {
                            timeLine.likedCnt -= 1
                        }
                        EventBusHelper.post(MomentStateEvent(timeLine, 1001))
                    }
                }
            }
            EventBusHelper.post(MomentStateEvent(timeLine, 1002))
        }
    }

    /**
     * Each touch is first passed to hideInputWhenTouchOtherView with the input and the Post button
     * listed, then dispatched normally so it still reaches its target.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        hideInputWhenTouchOtherView(ev, mutableListOf(etComment, tvPost))
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Unregistering here pairs with the register call at the start of initView, so events stop
     * once the screen is destroyed.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * As an inner class, the adapter reads the activity's showReply and forceCase and uses its
     * string and profile helpers. Item rows come after the one header that addCommentHeader adds.
     */
    inner class MomentDetailCommentsAdapter : BaseQuickAdapter<TimeLineCommentEntity, BaseViewHolder>(R.layout.item_moment_detail_comment) {
        /**
         * Set by initRecyclerComments and called by the reply rows: delete for the user's own
         * reply, block or report for other people's.
         */
        var deleteReply: ((MomentReplyEntity) -> Unit)? = null
        var reportReply: ((MomentReplyEntity) -> Unit)? = null
        var blockReply: ((MomentReplyEntity) -> Unit)? = null
        override fun convert(holder: BaseViewHolder, item: TimeLineCommentEntity) {
            val ivAvatar = holder.getView<ImageView>(R.id.iv_item_detail_comment_avatar)
            val tvCommentName = holder.getView<TextView>(R.id.tv_item_detail_comment_name)
            val tvContent = holder.getView<ExpandableTextView>(R.id.tv_item_detail_comment_content)
            holder.getView<ImageButton>(R.id.ib_item_detail_comment_more)
            val tvReply = holder.getView<TextView>(R.id.tvReply)
            val tvExpand = holder.getView<TextView>(R.id.tvExpand)
            val tvHideReplies = holder.getView<TextView>(R.id.tvHideReplies)
            val replyRecycler = holder.getView<RecyclerView>(R.id.recyclerReply)
            val progressLoading = holder.getView<ProgressBar>(R.id.loading_progress)
            val viewExpandDivider = holder.getView<View>(R.id.viewExpandDivider)
            val viewReplyDivider = holder.getView<View>(R.id.viewReplyDivider)

            tvHideReplies.keepOriginTextSize(14f)
            tvExpand.keepOriginTextSize(14f)
            viewExpandDivider.gone()
            // Reply is offered only on other users' comments and only when showReply is on.
            tvReply.visible(!item.isSelf() && showReply)
            replyRecycler.vertical()

            // Recycled holders keep their decorations, so the spacing is added only when none
            // exists. Otherwise every rebind would add another gap.
            if (replyRecycler.itemDecorationCount <= 0) {
                replyRecycler.addLinearItemDecoration(
                    spaceSize = 16.dp2Px(),
                    hasHeadSpace = true,
                    hasFootSpace = true
                )
            }
            // A fresh reply adapter is created on every bind, so its list and click listener
            // always belong to the current item.
            val replyAdapter = MomentDetailReplyAdapter()
            replyRecycler.adapter = replyAdapter
            replyAdapter.setList(item.replies)
            // Replies and the hide link show only when isHideReplies is exactly false and there is
            // at least one reply.
            replyRecycler.visible(item.replies.isNotEmpty() && item.isHideReplies == false)
            tvHideReplies.visible(item.replies.isNotEmpty() && item.isHideReplies == false)

            setExpandText(tvExpand, item)
            replyAdapter.addChildClickViewIds(R.id.ibDelete, R.id.ivAvatar, R.id.tvName)
            // position here is an index into this reply adapter, which has no header, so
            // replyAdapter.data[position] is the tapped reply.
            replyAdapter.setOnItemChildClickListener { _, view, position ->
                val reply = replyAdapter.getItem(position)
                when (view.id) {
                    R.id.ivAvatar, R.id.tvName -> {
                        goProfile(userId = reply.userId, isHidden = reply.needHidden(), pageFrom = "Moments", context = this@MomentDetailActivity)
                    }
                    // The same button deletes the user's own reply, and for other people's replies
                    // opens a block/report menu. The reply adapter sets the matching icon.
                    R.id.ibDelete -> {
                        if (reply.isSelf()) {
                            deleteReply?.invoke(replyAdapter.data[position])
                        } else {
                            MoreDialog.Builder(context)
                                .apply {
                                    addBlockItem { blockReply?.invoke(replyAdapter.data[position]) }
                                    addReportItem { reportReply?.invoke(replyAdapter.data[position]) }
                                }
                                .cancelButton()
                                .build()
                                .show()
                        }
                    }
                }
            }
            // One reply gets the singular hide label, and more get the plural.
            tvHideReplies.text =
                if (item.replies.size == 1) string(CommonR.string.label_hide_reply) else string(CommonR.string.label_hide_replies)
            var showTimeLineUserName = StringUtils.deleteSugar(item.username)
            ivAvatar.load(
                if (item.needHidden()) CommonR.drawable.hidden_circle else item.avatarThumb,
                option = "option_circle",
                holderRes = CommonR.drawable.svg_man_circle,
                error = CommonR.drawable.svg_man_circle,
            )
            // forceCase true uppercases the name, and false lowercases it. When the caller passed
            // no case, the username_need_cap resource decides.
            showTimeLineUserName = when (forceCase) {
                true -> {
                    showTimeLineUserName.uppercase()
                }
                false -> {
                    showTimeLineUserName.lowercase()
                }
                else -> {
                    if (tvCommentName.boolean(CommonR.bool.username_need_cap)) {
                        showTimeLineUserName.uppercase()
                    } else {
                        showTimeLineUserName
                    }
                }
            }
            tvCommentName.text = showTimeLineUserName

            if (item.needHidden()) {
                tvCommentName.setTextColor(tvCommentName.color(CommonR.color.color_888888))
            } else {
                tvCommentName.setTextColor(tvCommentName.color(LibsR.color.text_theme))
            }
            tvContent.setOriginalText(
                StringUtils.deleteSugar(item.commentContent)
                    .replaceBlankLeaveOne("\n")
            )
        }

        /**
         * The expand link appears only when replies exist and isHideReplies is true. One reply
         * uses the "1 reply" string, and 4 replies use the plural format filled with 4.
         */
        private fun setExpandText(expandText: TextView, item: TimeLineCommentEntity) {
            if (item.replies.isNotEmpty() && item.isHideReplies != false) {
                if (item.replies.size == 1) {
                    expandText.visible(item.isHideReplies == true)
                    expandText.text =
                        string(CommonR.string.label_view_more_1_reply, 1)
                } else {
                    expandText.visible(item.isHideReplies == true)
                    expandText.text =
                        string(
                            CommonR.string.label_view_more_xxx_replies,
                            item.replies.size
                        )
                }
            } else {
                expandText.gone()
            }
        }
    }

    /**
     * Nested but not inner, so it cannot reach the activity. Clicks are wired by the comment
     * adapter that creates it.
     */
    class MomentDetailReplyAdapter : BaseQuickAdapter<MomentReplyEntity, BaseViewHolder>(R.layout.item_moment_reply) {
        override fun convert(holder: BaseViewHolder, item: MomentReplyEntity) {
            val avatar = holder.getView<ImageView>(R.id.ivAvatar)
            val tvName = holder.getView<TextView>(R.id.tvName)
            val tvContent = holder.getView<ExpandableTextView>(R.id.tv_item_detail_comment_content)
            val delete = holder.getView<ImageButton>(R.id.ibDelete)
            avatar.load(
                path = when {
                    item.needHidden() -> CommonR.drawable.hidden_circle
                    item.avatarThumb.isEmpty() -> item.avatar
                    else -> item.avatarThumb
                },
                option = "option_circle",
                holderRes = CommonR.drawable.svg_man_circle,
                error = CommonR.drawable.svg_man_circle,
            )

            tvName.text = StringUtils.deleteSugar(item.username)
            if (item.needHidden()) {
                tvName.setTextColor(tvName.color(CommonR.color.color_888888))
            } else {
                tvName.setTextColor(tvName.color(LibsR.color.text_theme))
            }
            // The icon matches the click handling in the comment adapter: a delete icon for the
            // user's own replies and a more icon for others.
            if (item.isSelf()) {
                delete.setImageResource(CommonR.drawable.icon_delete_reply)
            } else {
                delete.setImageResource(CommonR.drawable.icon_more)
            }
            val content = item.commentContent.replaceBlankLeaveOne("\n")
            // When commentContent is empty, contentPending is shown instead, after the same blank
            // handling.
            tvContent.setOriginalText(content.ifEmpty { item.contentPending.replaceBlankLeaveOne("\n") })
        }
    }
}
