/*
 * Shows a paged list of timeline moments in one of three modes picked from the fragment arguments:
 * the general feed (profile id 0), one user's profile, or one hashtag. createRequest chooses the
 * API call for the mode, onSuccess drops entries marked hidden unless they are the signed-in
 * user's own, and the base list fragment hands the rest to a MomentsListAdapter. On the feed and
 * on the user's own profile, a header list mirrors uploads cached by PostMomentService and is kept
 * in step by upload and cache-delete events. Other EventBus events patch, replace or remove
 * adapter entries in place; the fragment registers in initView and unregisters in onDestroy.
 */
package com.ralrofen.moment.ui.merge

import android.content.Intent
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.jzvd.JZUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.MomentFilterManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.RateTheProductDialog
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.event.ChangeAvatarEvent
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.event.UpdateProfileMomentsEvent
import com.ralrofen.common.event.UpdateProfileVideoEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.guide.GuideHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.common.widget.jzvd.MsJzvdStd
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.moment.R
import com.ralrofen.moment.entity.CacheMoment
import com.ralrofen.moment.event.DeleteCacheMomentEvent
import com.ralrofen.moment.event.MomentPollEvent
import com.ralrofen.moment.event.MomentStateEvent
import com.ralrofen.moment.event.UploadMomentEvent
import com.ralrofen.moment.service.PostMomentService
import com.ralrofen.moment.ui.detail.MomentVideoActivity
import com.ralrofen.moment.ui.moments.MomentsListAdapter
import com.ralrofen.moment.ui.moments.MomentsNormalProvider
import com.ralrofen.moment.widget.MomentMoreActionProvider
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

import io.reactivex.Flowable

import kotlin.random.Random

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class AllFragment : BaseListFragment<TimeLineEntity>() {
    /**
     * Zero selects the general feed (see isMomentTab); any other value is the shown profile's id,
     * compared with the signed-in user's id parsed as Int or turned into a String.
     */
    private var profileId = 0
    /**
     * Non-zero switches createRequest to the hashtag query and, together with hashTagDesc, is
     * passed on to the add-moment page.
     */
    private var hashTagId = 0L
    private var hashTagDesc = ""
    /**
     * Passed unchanged to the MomentsListAdapter constructor in createAdapter.
     */
    private var currentMomentType = MOMENT_NORMAL_TYPE
    /**
     * Open so subclasses can switch it; it is read once, when createAdapter builds the adapter.
     */
    protected open var needShowAgeAndGender = false

    /**
     * Set through appendParentPageChange and invoked from the UploadMomentEvent handler when an
     * upload's progress is at most 10.
     */
    private var changeParent2CurrentTab: (() -> Unit)? = null
    protected val addMoments: ImageView by bind(R.id.imgAddMoment)
    private val backToTopBtn: ImageView by bind(R.id.backToTop)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val csTopAction: ConstraintLayout by bind(R.id.cs_top_action)
    private val ivJoinChatroom: ImageView by bind(R.id.iv_join_chatroom)
    private val tvJoinChatroom: TextView by bind(R.id.tv_join_chatroom)
    /**
     * Null until getPetChatRoomInfo succeeds and finds a topic whose roomId matches the requested
     * room.
     */
    private var petChatRoomInfo: ChatRoomTopicListEntity? = null
    private val randomHashTagList = mutableListOf<TypeEntity>()
    /**
     * Read once when the fragment is constructed; getHashTagEntityForCurrentAddMomentIndex indexes
     * it directly, so callers check that it is not empty.
     */
    private val typeHashTags = TypeConfig.getInstance().typeHashTag.data
    /**
     * Counts entries inserted with userId "-2"; processDataBeforeAddInAdapter resets it to 0 for
     * page 1.
     */
    private var currentAddMomentIndex = 0
    /**
     * Only initHeaderView assigns this, and it runs just for the feed and the own profile, so
     * handlers that touch it check isInitialized first.
     */
    private lateinit var cacheHeaderAdapter: CacheHeaderAdapter
    private lateinit var cacheHeaderView: RecyclerView

    override fun getLayoutResId(): Int {
        return R.layout.fragment_moments
    }

    /**
     * Stores the callback; a later call replaces the previous one.
     */
    fun appendParentPageChange(changeParent2CurrentTab: () -> Unit) {
        this.changeParent2CurrentTab = changeParent2CurrentTab
    }

    /**
     * Does nothing; the scroll listener, auto-play hook and refresh listener are attached in
     * initView instead.
     */
    override fun initListView() {

    }

    override fun initView(root: View) {
        // Arguments are read before super.initView, so the fields are already set if the base
        // setup calls back into overrides here.
        profileId = arguments?.getInt("key_profile_id", 0) ?: 0
        hashTagId = arguments?.getLong("moment/hashTagMoments/id", 0L) ?: 0L
        hashTagDesc = arguments?.getString("moment/hashTagMoments/title", "") ?: ""
        super.initView(root)
        // Feed: add button and cache header. Own profile: button hidden until onSuccess finds
        // posts, header shown. Another user's profile: button hidden and no header. The middle
        // test needs a signed-in user whose id parses as Int.
        if (profileId == 0) {
            initAddMoment()
            initHeaderView()
        } else if (profileId == UserManager.getInstance().user!!.userId.toInt()) {
            addMoments.invisible()
            initHeaderView()
            initAddMoment()
        } else {
            addMoments.invisible()
        }
        // 默认隐藏置顶按钮
        backToTopBtn.gone()
        // Registration lasts until onDestroy; every @Subscribe handler below depends on it.
        EventBusHelper.register(this)
        // Both flags block touches on the list while a refresh or load-more is running.
        srlContent.setDisableContentWhenRefresh(true)
        srlContent.setDisableContentWhenLoading(true)
        srlContent.setOnRefreshLoadMoreListener(defaultOnRefreshLoadMoreListener())
        rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Runs on every scroll state change. The button shows unless adapter position 0 is
                // fully visible; with a cache header, position 0 is the header, and a result of -1
                // (nothing fully visible) also shows the button.
                when ((rvList.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()) {
                    0 -> backToTopBtn.visible(false)
                    else -> backToTopBtn.visible(true)
                }
            }
        })
        backToTopBtn.click { goToTop() }
        // The helper reports an adapter position; the video view in that row is started through
        // the normal-type provider unless its state is 5 or 3.
        AutoPlayHelper(this.rvList) { index ->
            if (rvList.adapter is MomentsListAdapter) {
                val adapter = rvList.adapter as MomentsListAdapter
                val itemProvider = adapter.getItemProviderByType(MomentsListAdapter.NORMAL_TYPE)
                if (itemProvider is MomentsNormalProvider) {
                    rvList.findViewHolderForAdapterPosition(index)?.itemView?.findViewById<MsJzvdStd>(R.id.videoView)
                        ?.let {
                            if (it.state != 5 && it.state != 3) {
                                itemProvider.startPlay(
                                    it
                                )
                            }
                        }
                }
            }
        }

        // The pet chat room bar needs the resource flag and the general feed; the room info is
        // prefetched here without a loading dialog.
        if (boolean(com.ralrofen.common.R.bool.is_show_pet_photo) && this.profileId == 0) {
            csTopAction.visible()
            getPetChatRoomInfo(false)
        } else {
            csTopAction.gone()
        }

        // Without cached info the tap fetches it with a loading dialog and jumps afterwards; if no
        // matching room comes back, jumpToPetChatRoom does nothing.
        arrayOf(ivJoinChatroom, tvJoinChatroom).clicks {
            if (petChatRoomInfo == null) {
                getPetChatRoomInfo(true) {
                    jumpToPetChatRoom(petChatRoomInfo)
                }
            } else {
                jumpToPetChatRoom(petChatRoomInfo)
            }
        }

        AnalysisHelper.logEvent("Moments_Page_View")
    }

    /**
     * done runs only from the success callback, while finish dismisses the loading dialog whether
     * the request succeeds or fails.
     */
    private fun getPetChatRoomInfo(isShowLoading: Boolean, done: (() -> Unit)? = null) {
        if (isShowLoading) showLoading()

        // The room id differs between debug and release builds.
        val petRoomId = if (AppUtil.isDebug()) {
            "18eafca5103876292cceb17425c82c04" // test
        } else {
            "add04ec13c694cf18e856e31f8c58d97" //vprod
        }

        ApiService.getApi().getCurrentSelfChatRoomTopics(petRoomId, 0)
            .compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(success = {
                petChatRoomInfo = it.firstOrNull { petGroup -> petGroup.roomId == petRoomId }
                done?.invoke()
            }, finish = {
                if (isShowLoading) {
                    dismissLoading()
                }
            }))
    }

    /**
     * A null entity means no navigation. The title extra comes from a string resource, not from
     * the entity.
     */
    private fun jumpToPetChatRoom(petChatRoomInfo: ChatRoomTopicListEntity?) {
        petChatRoomInfo?.run {
            go("/message/topicDetailActivity", context, param = {
                withString("CHAT_ROOM_GROUP_ID", roomId)
                withString("CHAT_ROOM_GROUP_TITLE", string(com.ralrofen.common.R.string.label_pet_chatroom))
                withString("CHAT_ROOM_TOPIC_COVER_ID", coverId)
                withString("CHAT_ROOM_TOPIC_DESCRIPTION", description)
                withString("CHAT_ROOM_TOPIC_OWNER_ID", ownerId)
                withBoolean("ENTER_CHAT_SELF_TOPIC_ROOM", false)
            })
        }
    }

    /**
     * The list is at the top afterwards, so the button is hidden right away.
     */
    private fun goToTop() {
        rvList.scrollToPosition(0)
        backToTopBtn.gone()
    }

    /**
     * With has_moment_poll set, a guide popup offers two actions: choice 0 opens the add-moment
     * page and any other value opens the poll page.
     */
    private fun initAddMoment() {
        addMoments.click {
            if (boolean(com.ralrofen.common.R.bool.has_moment_poll)) {
                val provider =
                    MomentMoreActionProvider(it) {
                        if (it == 0) {
                            goAddMomentPage()
                        } else {
                            goAddPoll()
                        }
                    }
                GuideHelper.with(requireActivity()).addProvider(provider).show()
            } else {
                goAddMomentPage()
            }
        }
    }

    private fun goAddPoll() {
        go("/moment/addPoll")
    }

    /**
     * The hashtag is forwarded only when both id and description are set, as on a hashtag page
     * opened with both arguments.
     */
    private fun goAddMomentPage() {
        go("/moment/addMoment2", param = {
            if (hashTagId != 0L && hashTagDesc.isNotEmpty()) {
                withSerializable("OPEN_FROM_ADD_HASHTAG", TypeEntity(hashTagId, hashTagDesc))
            }
        })
    }

    /**
     * The common empty layout is filled through customEmptyView using its default arguments, which
     * the override below ignores.
     */
    override fun createEmptyView(): View {
        val emptyView: View = UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_base_my_post_empty_view)
        customEmptyView(emptyView)
        return emptyView
    }

    /**
     * Every passed value is ignored; title, button and content are derived from the mode.
     * profileId is compared as a String, so the feed's "0" never matches a real user id. Example:
     * a hashtag page opened from the feed gets moments_empty_title, an add_moments button and no
     * content text.
     */
    override fun customEmptyView(
        rootView: View,
        titleStr: String,
        block: () -> Unit,
        buttonStr: String,
        contentStr: String,
        iconDrawable: Drawable?,
        button2Str: String,
        button2Fun: (() -> Unit)?,
        animJsonPath: String?,
    ) {
        // Own profile without a hashtag shows no title; the feed shows moments_empty_title; every
        // other case shows filter_moment_empty.
        val finalTitle =
            if (profileId.toString() == UserManager.getInstance().user?.userId && hashTagId == 0L) ""
            else if (profileId == 0) getString(com.ralrofen.common.R.string.moments_empty_title)
            else getString(com.ralrofen.common.R.string.filter_moment_empty)

        super.customEmptyView(
            rootView = rootView,
            titleStr = finalTitle,
            block = {
                goAddMomentPage()
            },
            buttonStr = if (profileId.toString() == UserManager.getInstance().user?.userId || hashTagId != 0L) string(com.ralrofen.common.R.string.add_moments) else "",
            contentStr = if (profileId.toString() == UserManager.getInstance().user?.userId) getString(com.ralrofen.common.R.string.moments_empty_content) else "",
            iconDrawable = drawable(com.ralrofen.common.R.drawable.icon_companion_empty),
            button2Str = "",
            button2Fun = null,
            animJsonPath = "",
        )
        val emptyTitleTv = rootView.findViewById<TextView>(com.ralrofen.common.R.id.tvEmptyTitle)
        // Any view that is not the own profile gets the medium font and loses all-caps on the
        // empty title.
        if (profileId.toString() != UserManager.getInstance().user?.userId && context != null) {
            emptyTitleTv.typeface = ResourcesCompat.getFont(context!!, com.ralrofen.libs.R.font.mm_hind_medium)
            emptyTitleTv.isAllCaps = false
        }
    }

    /**
     * Callbacks in order: an ignored one, report, delete, block, hashtag tap and full-screen
     * video. A hashtag tap opens the hashtag page unless this page already shows that same
     * hashtag.
     */
    override fun createAdapter(): MomentsListAdapter {
        val adapter = MomentsListAdapter(
            { _, _ -> },
            { report(it) },
            { deleteDialog(it) },
            { block(it) },
            { hashTag ->
                if (hashTagId == 0L || hashTagId != hashTag.key) go("/moment/hashTagMoments", context, param = {
                    withLong("moment/hashTagMoments/id", hashTag.key)
                    withString("moment/hashTagMoments/title", hashTag.value)
                })
            },
            { momentEntity, playProgress ->
                goFullVideo(
                    momentEntity,
                    playProgress
                )
            },
            currentMomentType, needShowAgeAndGender
        )
        // Keeps the cache header visible while the empty view is shown.
        adapter.headerWithEmptyEnable = true
        return adapter
    }

    private fun goFullVideo(momentEntity: TimeLineEntity, playProgress: Long) {
        val ctx = context
        // This expects the first attachment to carry a video, or it throws. The progress is saved
        // under the video URL so the full-screen player resumes at the same point. Request code
        // REQUEST_CODE_FULL_VIDEO is handled in onActivityResult.
        JZUtils.saveProgress(ctx, momentEntity.attachments.first().video!!.url, playProgress)
        startActivityForResult(
            Intent(ctx, MomentVideoActivity::class.java).putExtra(
                "key_moment_entity",
                JsonUtil.toJson(momentEntity)
            ).putExtra("key_video_progress", playProgress),
            VideoFragment.REQUEST_CODE_FULL_VIDEO
        )
    }

    /**
     * Opens the report page with the author's id and the timeline id.
     */
    private fun report(momentEntity: TimeLineEntity) {
        go("/setting/report_feedback", requireContext(), param = {
            withString("KEY_USER_ID", momentEntity.userId)
            withString("KEY_TIMELINE_ID", momentEntity.timelineId)
        })
    }

    /**
     * Timeline types "18" and "30" get the video wording. A loading dialog appears only on the
     * feed or the own profile, the same test delete uses to dismiss it.
     */
    private fun deleteDialog(it: TimeLineEntity) {
        CustomAlertDialog(
            requireContext(),
            content = if (it.timelineType == "18" || it.timelineType == "30") getString(R.string.delete_moment_video_dialog_content)
            else getString(R.string.delete_moment_dialog_content),
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            rightAction = {
                if (isSelfProfile() || isMomentTab()) {
                    showLoading()
                }
                delete(it)
            }).show()
    }

    /**
     * On a successful block request, posts UpdateUserStateEvent with isBlocked 1; this fragment's
     * onUpdateUserStateEvent then removes that user's entries.
     */
    private fun block(momentEntity: TimeLineEntity) {
        BlockUserDialog(requireContext(), blockBlock@{ block ->
            ApiService.getApi().blockUser(momentEntity.userId, block).compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    EventBusHelper.post(UpdateUserStateEvent(userId = momentEntity.userId, isBlocked = 1))
                }, { }))
        }, onReportClick = {
            report(momentEntity)
        }).show()
    }

    /**
     * Nothing is removed here; the success callback posts MomentStateEvent action 1003, and its
     * handler removes the entry. finish dismisses loading under the same test that showed it.
     */
    private fun delete(timeLine: TimeLineEntity) {
        ApiService.getApi().deleteTimeline(timeLine.timelineId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    {
                        EventBusHelper.post(MomentStateEvent(action = 1003, timeLineEntity = timeLine))
                    },
                    { }, {
                        if (isSelfProfile() || isMomentTab()) {
                            dismissLoading()
                        }
                    })
            )
    }

    /**
     * Order matters: a hashtag id wins even on a profile page, then the feed, then the profile
     * query.
     */
    override fun createRequest(): Flowable<HttpResult<List<TimeLineEntity>>> {
        return when {
            hashTagId != 0L -> ApiService.getApi()
                .getTimeLinesByPostHashTag(pageNum, type = "5, 18,33", hashTagId = hashTagId)
            isMomentTab() -> {
                val param = hashMapOf<String, String>()
                param["page"] = pageNum.toString()
                // Feed pages ask for 30 entries; the type list from UserHelper is wrapped in
                // brackets.
                param["offset"] = "30"
                param["type"] = "[" + UserHelper.getTimelineTypes() + "]"
                if (boolean(com.ralrofen.common.R.bool.moment_blog_need_filter)) {
                    val momentFilterManager = MomentFilterManager.getInstance()
                    val sortTypeEntity = momentFilterManager.momentFilerEntity.sortTypeEntity
                    // Sort value "myPost" adds profId set to the own user id; a "key:value" value
                    // becomes one extra parameter, so "x:1" sets param["x"] = "1", while "x:1:2"
                    // splits into three parts and adds nothing.
                    if (sortTypeEntity.value.isNotEmpty()) {
                        if (sortTypeEntity.value == "myPost") {
                            param["profId"] = UserManager.getInstance().user?.userId ?: ""
                        } else {
                            if (sortTypeEntity.value.contains(":")) {
                                val valueArray = sortTypeEntity.value.split(":")
                                if (valueArray.size == 2) {
                                    param[valueArray[0]] = valueArray[1]
                                }
                            }
                        }
                    }
                }
                ApiService.getApi().getTimeLines(param)
            }
            else -> ApiService.getApi().getTimeLines(profileId, this.pageNum)
        }
    }

    /**
     * The filter keeps every own entry and drops others' entries whose hidden flag is 1; the
     * filtered list goes to the base class.
     */
    override fun onSuccess(list: List<TimeLineEntity>, pageNum: Int) {
        dataLoading.showContentView()
        val data = list.filter {
            it.userId == UserManager.getInstance().user!!.userId || it.hidden != 1
        }.toMutableList()
        super.onSuccess(data, pageNum)
        val user = UserManager.getInstance().user
        // Hashtag page: button only when the adapter has data. Otherwise the feed always shows it,
        // the own profile shows it when data exists, and other profiles keep it invisible.
        if (hashTagId != 0L) {
            addMoments.visible(adapter.data.isNotEmpty())
        } else {
            addMoments.visibility =
                if (profileId == 0 || (profileId != 0 && (user?.userId?.toInt() == profileId && adapter.data.isNotEmpty())))
                    View.VISIBLE else View.INVISIBLE
        }
        // Reports the unfiltered count of the first page of the own profile.
        if (profileId.toString() == user?.userId && pageNum == 1) {
            EventBusHelper.post(UpdateProfileMomentsEvent(list.size))
        }
    }

    /**
     * Swaps the loading overlay from refresh() back to content when the request fails too.
     */
    override fun onFailed(pageNum: Int) {
        super.onFailed(pageNum)
        dataLoading.showContentView()
    }

    private fun refreshRandomHashTag() {
        if (typeHashTags.isNotEmpty()) {
            randomHashTagList.clear()
            val ids = typeHashTags.map { it.key }.toMutableList()
            if (ids.size >= 0) {
                while (randomHashTagList.size < 0) {
                    val id = ids[Random.nextInt(ids.size)]
                    val hashTag = typeHashTags.firstOrNull { it.key == id }
                    if (hashTag != null) {
                        randomHashTagList.add(hashTag)
                        ids.remove(id)
                    }
                }
            }
        }
    }

    /**
     * Works on a copy of the page; on page 1 the counter and random hashtag list are reset before
     * any insertion is considered.
     */
    override fun processDataBeforeAddInAdapter(it: List<TimeLineEntity>): List<TimeLineEntity> {
        var moments = it.toMutableList()
        if (pageNum == 1) {
            currentAddMomentIndex = 0
            refreshRandomHashTag()
        }
        if (currentAddMomentIndex < 0 && typeHashTags.isNotEmpty()) {
            moments = it.toMutableList()
            val lastAddMomentIndex = adapter.data.withIndex().findLast {
                it.value.userId == "-2"
            }?.index ?: -1
            val insertSize = if (lastAddMomentIndex == -1) {
                5 - adapter.data.size
            } else {
                9 - (adapter.data.size - lastAddMomentIndex - 1)
            }
            if (moments.size > insertSize) {
                moments.add(
                    insertSize, TimeLineEntity().apply {
                        userId = "-2"
                        hashTag = getHashTagEntityForCurrentAddMomentIndex()
                    })
                currentAddMomentIndex++
                var insertIndex = insertSize
                while (insertIndex + 9 < moments.size && currentAddMomentIndex < 0) {
                    insertIndex += 10
                    moments.add(
                        insertIndex, TimeLineEntity().apply {
                            userId = "-2"
                            hashTag = getHashTagEntityForCurrentAddMomentIndex()
                        })
                    currentAddMomentIndex++
                }
            }
        }
        return moments
    }

    /**
     * Uses the random list while it has an entry at the counter, else the first configured
     * hashtag, which throws if typeHashTags is empty.
     */
    private fun getHashTagEntityForCurrentAddMomentIndex(): TypeEntity {
        return if (randomHashTagList.size > currentAddMomentIndex)
            randomHashTagList[currentAddMomentIndex] else typeHashTags[0]
    }


    /**
     * Refresh always asks for page 1; load-more bumps pageNum before the request.
     */
    override fun defaultOnRefreshLoadMoreListener(): OnRefreshLoadMoreListener {
        return object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                httpRequest(1)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The rate check runs before the increment, so it sees the last loaded page:
                // loading page 3 checks with pageNum 2 and shows nothing, loading page 4 checks
                // with 3.
                if (boolean(com.ralrofen.common.R.bool.is_showing_rate_the_product)) {
                    showOptimizeProduct()
                }
                ++pageNum
                httpRequest(pageNum)
            }
        }
    }

    /**
     * Never ignored and never submitted: show from page 3 on. Ignored once and not submitted: show
     * when a week has passed since the stored time. A missing timestamp defaults to now, giving a
     * difference of 0. Two or more ignores, or a submit, end it.
     */
    private fun showOptimizeProduct() {
        val ignoreCount = SharedPreferenceUtil.get("KEY_CLICK_IGNORE_COUNT", 0) as Number
        val alreadySubmit = SharedPreferenceUtil.get("KEY_CLICK_SUBMIT", false)
        val lastShowTimeStamp =
            SharedPreferenceUtil.get(
                "KEY_SHOW_COMMENT_FEEDBACK_TIME",
                System.currentTimeMillis()
            ) as Number
        if (ignoreCount.toInt() == 0 && !alreadySubmit) {
            if (pageNum >= 3) {
                RateTheProductDialog(requireContext(), "open_from_moment").show()
            }
        } else {
            if (ignoreCount.toInt() < 2 && !alreadySubmit) {
                if (System.currentTimeMillis() - lastShowTimeStamp.toLong() >= DateUtils.ONE_WEEK_TIME) {
                    RateTheProductDialog(requireContext(), "open_from_moment").show()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UploadMomentEvent) {
        // Progress of at most 10 is handled as the start of an upload: the list scrolls up if it
        // has data and the parent callback runs.
        if (event.cacheMoment.progress <= 10) {
            if (adapter.data.isNotEmpty()) {
                goToTop()
            }
            changeParent2CurrentTab?.invoke()
        }
        updateHeaderAdapter(event.cacheMoment)
        // Needs both the rate_us resource flag and cache state 2.
        if (boolean(com.ralrofen.common.R.bool.is_showing_rate_us)
            && event.cacheMoment.state == 2
        ) {
            showRateUsDialog()
        }
    }

    /**
     * Re-enables refresh and load-more, which onUpdateUserStateEvent disables when a block empties
     * the list, then refreshes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateProfileVideoEvent) {
        setCanRefreshOrLoadMore(true)
        srlContent.autoRefresh()
    }

    /**
     * Posted by the header's delete button; the header lives inside the main adapter, so both are
     * notified.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DeleteCacheMomentEvent) {
        if (!::cacheHeaderAdapter.isInitialized) return
        cacheHeaderAdapter.data.remove(event.cacheMoment)
        cacheHeaderAdapter.notifyDataSetChanged()
        adapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MomentStateEvent) {
        // Action 1003 comes from delete(). If only entries with userId "-2" remain, they are
        // cleared too, and an empty list triggers a fresh page 1.
        if (event.action == 1003) {
            adapter.data.removeAll { it.timelineId == event.timeLineEntity.timelineId }
            if (adapter.data.firstOrNull { it.userId != "-2" } == null) {
                adapter.data.clear()
            }
            adapter.notifyDataSetChanged()
            if (adapter.data.isEmpty()) {
                srlContent.autoRefresh()
                httpRequest(1)
            }
            return
        }
        // The label lets the forEach lambda stop after the first matching entry.
        run loop@{
            adapter.data.forEach {
                if (it.timelineId == event.timeLineEntity.timelineId) {
                    it.comments = event.timeLineEntity.comments
                    it.liked = event.timeLineEntity.liked
                    it.likers = event.timeLineEntity.likers
                    it.likedCnt = event.timeLineEntity.likedCnt
                    it.commentsCount = event.timeLineEntity.commentsCount
                    // Comments listed in deleteCommentIds are removed from the copied comment
                    // list.
                    if (event.deleteCommentIds.isNotEmpty()) {
                        for (id in event.deleteCommentIds) {
                            it.comments.removeAll { comment -> comment.commentId == id }
                        }
                    }
                    // Action 1001 updates the heart and like count views of the bound row
                    // directly, without rebinding it. The adapter position adds headerLayoutCount
                    // to the data index.
                    if (event.action == 1001) {
                        val otherInfo =
                            adapter.getViewByPosition(
                                adapter.headerLayoutCount + adapter.data.indexOf(it),
                                R.id.clOtherInfo
                            )
                        val likeAnimView = otherInfo?.findViewById<LikeAnimView>(R.id.iv_heart)
                        val tvLikeCount = otherInfo?.findViewById<TextView>(R.id.tv_like_count)
                        if (likeAnimView != null && tvLikeCount != null) {
                            likeAnimView.isSelected = it.liked == 1
                            // A count below 1 hides the label instead of showing 0.
                            if (it.likedCnt < 1) {
                                tvLikeCount.invisible()
                            } else {
                                tvLikeCount.text = it.likedCnt.formatter()
                                tvLikeCount.visible()
                            }
                        }
                    } else {
                        // Any other action rebinds just this row, offset by the header count.
                        adapter.notifyItemChanged(adapter.headerLayoutCount + adapter.data.indexOf(it))
                    }
                    return@loop
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Only blocks are handled: every entry by that user is removed; an empty result shows the
        // empty view and turns refresh and load-more off until UpdateProfileVideoEvent turns them
        // back on.
        if (adapter.data.isEmpty()) return
        if (event.isBlocked == 1) {
            adapter.data.removeAll { it.userId == event.userId }
            adapter.notifyDataSetChanged()
            if (adapter.data.isEmpty()) {
                adapter.setEmptyView(emptyView)
                setCanRefreshOrLoadMore(false)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateBasicInfo(updateBasicInfoSuccessEvent: UpdateBasicInfoSuccessEvent) {
        updateMyProfile()
    }

    /**
     * Copies the signed-in user's current name, avatar, location and age into their posts and
     * comments; avatarThumb gets the full avatar. The adapter is redrawn only if something
     * matched.
     */
    private fun updateMyProfile() {
        UserManager.getInstance().user?.let {
            var hasChanged = false
            adapter.data.forEach { timelineEntity ->
                if (timelineEntity.userId == it.userId) {
                    hasChanged = true
                    timelineEntity.username = it.username
                    timelineEntity.avatar = it.avatar
                    timelineEntity.avatarThumb = it.avatar
                    timelineEntity.location = it.location
                    timelineEntity.age = it.age
                }
                timelineEntity.comments.forEach { comment ->
                    if (comment.userId == it.userId) {
                        hasChanged = true
                        comment.username = it.username
                        comment.avatar = it.avatar
                        comment.avatarThumb = it.avatar
                        comment.location = it.location
                        comment.age = it.age
                    }
                }
            }
            if (hasChanged) {
                adapter.notifyDataSetChanged()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeAvatarEvent(event: ChangeAvatarEvent) {
        updateMyProfile()
    }

    /**
     * Replaces the whole entity at the first matching timelineId, not single fields.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changePollEvent(event: MomentPollEvent) {
        val index = adapter.data.indexOfFirst { it.timelineId == event.timeLineEntity.timelineId }
        if (index != -1) {
            adapter.data[index] = event.timeLineEntity
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Runs after super.initView because it needs the main adapter. Existing headers are removed
     * first so a second call still leaves one header. The header list is seeded from
     * PostMomentService's cached uploads.
     */
    private fun initHeaderView() {
        cacheHeaderAdapter = CacheHeaderAdapter()
        cacheHeaderAdapter.setNewInstance(PostMomentService.getCacheMomentList().list)
        cacheHeaderView = UIHelper.inflate<View>(context, R.layout.moment_cache_header)
            .findViewById(R.id.moment_header)
        cacheHeaderView.layoutManager = LinearLayoutManager(requireContext())
        cacheHeaderView.addLinearItemDecoration(false, 3.dp2Px(), false, true)
        cacheHeaderView.adapter = cacheHeaderAdapter
        adapter.removeAllHeaderView()
        adapter.addHeaderView(cacheHeaderView)
    }

    /**
     * Shows the dialog once the app has been opened at least twice and the shown flag is still
     * false.
     */
    private fun showRateUsDialog() {
        val openAppCount = SharedPreferenceUtil.get("KEY_OPEN_APP_COUNT", 0) as Number
        val alreadyShowRateDialog = SharedPreferenceUtil.get("KEY_SHOW_RATE_US", false)
        if (openAppCount.toInt() >= 2 && !alreadyShowRateDialog) {
            val rateUsDialog = RateUsDialog(requireContext())
            rateUsDialog.show()
        }
    }

    /**
     * State 2 removes the cache entry, swaps an empty list's empty view for the loading view and
     * fetches page 1. Other states replace the equal entry or append a new one, so the match
     * depends on CacheMoment equality.
     */
    private fun updateHeaderAdapter(cacheMoment: CacheMoment) {
        if (!::cacheHeaderAdapter.isInitialized) return
        if (cacheMoment.state == 2) {
            cacheHeaderAdapter.data.remove(cacheMoment)
            cacheHeaderAdapter.notifyDataSetChanged()
            adapter.notifyDataSetChanged()
            if (adapter.data.isEmpty()) {
                adapter.removeEmptyView()
                adapter.setEmptyView(loadingView)
            }
            srlContent.autoRefresh()
            httpRequest(1)
        } else {
            val index = cacheHeaderAdapter.data.indexOf(cacheMoment)
            if (index > -1) {
                cacheHeaderAdapter.data[index] = cacheMoment
            } else {
                cacheHeaderAdapter.data.add(cacheMoment)
            }
            cacheHeaderAdapter.notifyDataSetChanged()
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Each row shows the first photo or a placeholder; the progress bar shows only in state 1;
     * delete, resend and the failed tip show only in state 3. Resend starts PostMomentService
     * again with the same cached item.
     */
    inner class CacheHeaderAdapter :
        BaseQuickAdapter<CacheMoment, BaseViewHolder>(R.layout.moment_cache_header_item) {
        override fun convert(holder: BaseViewHolder, item: CacheMoment) {
            val photo = holder.getView<ImageView>(R.id.photo)
            if (item.photoPath.isNotEmpty())
                photo.load(item.photoPath[0])
            else photo.setImageDrawable(drawable(com.ralrofen.common.R.drawable.moment_place))
            val progress = holder.getView<ProgressBar>(R.id.progress)
            progress.progress = item.progress
            if (item.state == 1) progress.visible() else progress.invisible()
            val deleteCache = holder.getView<ImageView>(R.id.delete_cache)
            // Deletion goes through EventBus, so the DeleteCacheMomentEvent handler updates both
            // adapters.
            deleteCache.click { EventBusHelper.post(DeleteCacheMomentEvent(item)) }
            deleteCache.visible(item.state == 3)
            val resendCache = holder.getView<ImageView>(R.id.resend_cache)
            resendCache.click { PostMomentService.start(this@AllFragment.requireContext(), item) }
            resendCache.visible(item.state == 3)
            holder.getView<TextView>(R.id.failed_tip).visible(item.state == 3)
        }
    }

    private fun isMomentTab(): Boolean {
        return profileId == 0
    }

    /**
     * Needs a signed-in user whose id parses as Int, like the branch in initView.
     */
    private fun isSelfProfile(): Boolean {
        return profileId == UserManager.getInstance().user!!.userId.toInt()
    }

    override fun onDestroy() {
        // Pairs with the register call in initView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    // Pause the video that is still playing or preparing when the fragment pauses.
    override fun onPause() {
        // Acts only on the video last started by the normal-type provider, and only when its state
        // is 5 or 3, by clicking its start button.
        super.onPause()
        if (adapter is MomentsListAdapter) {
            with((adapter as MomentsListAdapter)) {
                val itemProvider = this.getItemProviderByType(MomentsListAdapter.NORMAL_TYPE)
                if (itemProvider is MomentsNormalProvider) {
                    val lastVideoPlay = itemProvider.lastVideoPlay
                    if (lastVideoPlay != null &&
                        (lastVideoPlay.state == 5 ||
                                lastVideoPlay.state == 3)
                    ) {
                        lastVideoPlay.startButton?.performClick()
                        Log.e("player", "onPause gone")
                    }
                }
            }
        }
    }

    /**
     * Does nothing before the adapter exists. An empty list shows the loading view; otherwise the
     * list jumps to the top and the overlay stays until onSuccess or onFailed.
     */
    fun refresh() {
        if (isAdapterInitialized()) {
            if (adapter.data.isEmpty()) {
                adapter.setEmptyView(loadingView)
                httpRequest(1)
            } else {
                goToTop()
                dataLoading.showLoading()
                httpRequest(1)
            }
        }
    }

    /**
     * On return from the full-screen player all rows are rebound and the provider's backReplay is
     * called; other request codes go straight to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == VideoFragment.REQUEST_CODE_FULL_VIDEO) {
            adapter.notifyDataSetChanged()
            if (rvList.adapter is MomentsListAdapter) {
                val itemProvider =
                    (rvList.adapter as MomentsListAdapter).getItemProviderByType(MomentsListAdapter.NORMAL_TYPE)
                if (itemProvider is MomentsNormalProvider) {
                    itemProvider.backReplay()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /**
         * The moment type this fragment passes to the adapter by default.
         */
        const val MOMENT_NORMAL_TYPE = 0
    }
}
