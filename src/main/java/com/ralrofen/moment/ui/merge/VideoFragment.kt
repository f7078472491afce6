/*
 * Shows a paged list of video timeline entries for the general moment tab, for one profile (from
 * the key_profile_id argument) or for one hashtag, and autoplays the video in the first visible
 * row. BaseListFragment drives loading: the refresh/load-more listener calls httpRequest,
 * createRequest builds the query for pageNum, and onSuccess filters hidden entries and sets the
 * add button's visibility. EventBus events, some posted by this fragment itself, patch
 * adapter.data in place and notify the adapter, so the register in initView is paired with the
 * unregister in onDestroy. The video item provider's lastVideoPlay is shared state that onPause,
 * onActivityResult and resetLastPlayView all act on.
 */
package com.ralrofen.moment.ui.merge

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.jzvd.JZUtils

import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.VideoFilterManager
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.RateTheProductDialog
import com.ralrofen.common.event.ChangeAvatarEvent
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.event.UpdateProfileMomentsEvent
import com.ralrofen.common.event.UpdateProfileVideoEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.jzvd.MsJzvdStd
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.moment.R
import com.ralrofen.moment.event.MomentStateEvent
import com.ralrofen.moment.new_moment.AddMomentActivity2
import com.ralrofen.moment.ui.detail.MomentVideoActivity
import com.ralrofen.moment.ui.moments.MomentsListAdapter
import com.ralrofen.moment.ui.moments.MomentsNormalProvider
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

import io.reactivex.Flowable

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VideoFragment : BaseListFragment<TimeLineEntity>() {

    companion object {
        /**
         * Serves as the adapter's item type and as the key for getItemProviderByType;
         * currentMomentType starts at this value, so the autoplay setup in initView runs.
         */
        const val MOMENT_VIDEO_TYPE = 1
        /**
         * Matched in onActivityResult so the list is rebound and replay resumes only after the
         * full-screen player started by goFullVideo returns.
         */
        const val REQUEST_CODE_FULL_VIDEO = 1022
    }

    /**
     * Gets a click listener only through initAddMoment, and createEmptyView's upload text forwards
     * its clicks here with performClick, so that text opens the composer only when a listener was
     * attached.
     */
    private val addMoments: ImageView by bind(R.id.imgAddMoment)
    /**
     * Set by the parent with appendParentPageChange and invoked after an upload event to switch to
     * this tab; while it is null the call does nothing.
     */
    private var changeParent2CurrentTab: (() -> Unit)? = null
    /**
     * Zero means the list is not for a hashtag; a nonzero id hides the add button and stops a tap
     * on that same hashtag from opening its own page again.
     */
    private var hashTagId: Long = 0
    /**
     * Zero means the general moment tab (see isMomentTab); any other value limits the request to
     * that profile through the profId parameter.
     */
    private var profileId: Int = 0

    private var currentMomentType: Int = MOMENT_VIDEO_TYPE

    override fun getLayoutResId(): Int {
        return R.layout.fragment_video
    }

    override fun initListView() {

    }

    fun appendParentPageChange(changeParent2CurrentTab: () -> Unit) {
        this.changeParent2CurrentTab = changeParent2CurrentTab
    }

    override fun initView(root: View) {
        // A missing argument bundle or key leaves both ids at 0.
        profileId = arguments?.getInt("key_profile_id", 0) ?: 0
        hashTagId = arguments?.getLong("moment/hashTagMoments/id", 0) ?: 0
        super.initView(root)
        if (profileId == 0) {
            initAddMoment()
        } else if (profileId == UserManager.getInstance().user!!.userId.toInt()) {
            initAddMoment()
        } else {
            addMoments.gone()
        }

        // Hashtag lists hide the button even when a listener was attached above.
        if (hashTagId != 0L) {
            addMoments.gone()
        }
        EventBusHelper.register(this)
        // Content is disabled during refresh and load-more so the rows cannot be used while the
        // list is being replaced.
        srlContent.setDisableContentWhenRefresh(true)
        srlContent.setDisableContentWhenLoading(true)
        srlContent.setOnRefreshLoadMoreListener(defaultOnRefreshLoadMoreListener())
        if (currentMomentType == MOMENT_VIDEO_TYPE) {
            // AutoPlayHelper reports the first visible adapter position; the row's MsJzvdStd is
            // looked up there, and a row that has no view holder yet yields null, so nothing
            // starts.
            AutoPlayHelper(rvList) { firstVisibleItem ->
                if (rvList.adapter is MomentsListAdapter) {
                    val adapter = rvList.adapter as MomentsListAdapter
                    val itemProvider = adapter.getItemProviderByType(MOMENT_VIDEO_TYPE)
                    if (itemProvider is MomentsNormalProvider) {
                        val videoView =
                            rvList.findViewHolderForAdapterPosition(firstVisibleItem)?.itemView?.findViewById<MsJzvdStd>(
                                R.id.videoView
                            )
                        if (null != videoView) {
                            // A player already in state 5 or 3 is not handed to startPlay again.
                            if (videoView.state != 5 && videoView.state != 3) {
                                itemProvider.startPlay(videoView)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun initAddMoment() {
        addMoments.click {
            startActivity(
                Intent(context, AddMomentActivity2::class.java)
            )
        }
    }

    override fun createEmptyView(): View {
        val view = UIHelper.inflate(context, R.layout.layout_video_fragment_empty)
        val tvUploadVideo = view.findViewById<TextView>(R.id.tvUploadVideo)
        tvUploadVideo.click {
            addMoments.performClick()
        }
        // Both checks compare string forms, so a null user means the upload text is hidden and the
        // text for other users is shown; on the moment tab profileId is 0 and only a user id of
        // "0" would match.
        val isProfile = profileId.toString() == UserManager.getInstance().user?.userId
        tvUploadVideo.visible(isProfile)
        val textView = view.findViewById<TextView>(R.id.tvVideoEmptyTip)
        textView.text =
            if (profileId.toString() == UserManager.getInstance().user?.userId) this.getString(com.ralrofen.common.R.string.video_empty_content) else this.getString(
                com.ralrofen.common.R.string.video_empty_content_other
            )

        return view
    }

    /**
     * Callbacks, in order: ignored, report, delete, block, hashtag tap, full-screen video; the
     * hashtag tap opens the hashtag page unless that hashtag is the one already shown.
     */
    override fun createAdapter(): MomentsListAdapter {
        return MomentsListAdapter({ _, _ -> },
            { timeLine ->
                report(timeLine)
            },
            { timeLine ->
                deleteDialog(timeLine)
            },
            { timeLine ->
                block(timeLine)
            },
            { type ->
                if (hashTagId == 0L || hashTagId != type.key)
                    "/moment/hashTagMoments".go(context, param = {
                        withLong("moment/hashTagMoments/id", type.key)
                        withString("moment/hashTagMoments/title", type.value)
                    })
            },
            { timeLine, index ->
                goFullVideo(timeLine, index)

            },
            MOMENT_VIDEO_TYPE
        ).apply { headerWithEmptyEnable = true }
    }

    private fun goFullVideo(timeLineEntity: TimeLineEntity, playProgress: Long) {
        // Requires an entry whose first attachment has a video; an empty attachment list or a null
        // video throws.
        val url = timeLineEntity.attachments.first().video!!
        // The progress is saved under the video url before launch, and the same value also travels
        // in the intent along with the entry as JSON.
        JZUtils.saveProgress(context, url.url, playProgress)
        startActivityForResult(
            Intent(context, MomentVideoActivity::class.java).putExtra(
                "key_moment_entity",
                JsonUtil.toJson(timeLineEntity)
            )
                .putExtra("key_video_progress", playProgress), REQUEST_CODE_FULL_VIDEO
        )
    }

    private fun report(item: TimeLineEntity) {
        "/setting/report_feedback".go(
            requireContext(),
            param = {
                withString("key_user_id", item.userId)
            }
        )
    }

    private fun deleteDialog(timeLine: TimeLineEntity) {
        // Timeline types "18" and "30" get the video-specific confirmation text; every other type
        // gets the generic text.
        val content =
            if (timeLine.timelineType == "18" || timeLine.timelineType == "30") getString(
                R.string.delete_moment_video_dialog_content
            ) else getString(
                R.string.delete_moment_dialog_content
            )
        CustomAlertDialog(requireContext(),
            content = content,
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            rightAction = {
                if (isSelfProfile() || isMomentTab()) {
                    showLoading()
                }
                delete(timeLine)
            }).show()
    }

    private fun block(item: TimeLineEntity) {
        // The dialog supplies the block reason; the request runs on io, is observed on main and is
        // wrapped by withLoading, and failures are ignored.
        BlockUserDialog(requireContext(), onConfirm = { reason ->
            ApiService.api.blockUser(
                item.userId,
                reason
            ).compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(
                    HttpResultSubscriber(
                        this,
                        {
                            // This fragment also receives the event, and onUpdateUserStateEvent
                            // removes every row by that user.
                            EventBusHelper.post(UpdateUserStateEvent(item.userId, 1))
                        },
                        { }
                    )
                )
        }, onReportClick = {
            report(item)
        }).show()
    }

    private fun delete(timeLine: TimeLineEntity) {
        // On success the 1003 event is posted; onEvent below receives it here too and removes the
        // row by timelineId.
        ApiService.api.deleteTimeline(timeLine.timelineId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    {
                        EventBusHelper.post(MomentStateEvent(1003, timeLine))
                    },
                    { }, {
                        // The third callback dismisses the loading shown by deleteDialog under the
                        // same condition.
                        if (isSelfProfile() || isMomentTab()) {
                            dismissLoading()
                        }
                    })
            )
    }

    override fun createRequest(): Flowable<HttpResult<List<TimeLineEntity>>> {
        val parameters = HashMap<String, String>()
        // The page comes from pageNum; the page size of 30 and the type list "18,33" are fixed.
        parameters["page"] = pageNum.toString()
        parameters["offset"] = "30"
        parameters["type"] = "18,33"

        // A profile list sends only profId and skips the sort filter entirely.
        if (profileId != 0) parameters["profId"] = profileId.toString()
        else if (boolean(com.ralrofen.common.R.bool.moment_blog_need_filter)) {
            val current =
                VideoFilterManager.getInstance().videoFilter.sortTypeEntity
            // A sort value of the form key:value adds one parameter, for example "order:hot" gives
            // parameters["order"] = "hot"; a value without a colon, or one that splits into three
            // or more parts, adds nothing.
            if (current.value.isNotEmpty() && current.value.contains(":")) {
                val temp = current.value.split(":")
                if (temp.size == 2) {
                    parameters[temp[0]] = temp[1]
                }
            }
        }
        return ApiService.api.getTimeLines(parameters)
    }

    override fun onSuccess(list: List<TimeLineEntity>, pageNum: Int) {
        val user = UserManager.getInstance().user
        // The user!! requires a signed-in user whenever a page arrives.
        super.onSuccess(list.filter { item ->
            // 显示隐藏的视频只为自己显示
            item.userId == user!!.userId || item.hidden != 1
        }.toList(), pageNum)
        if (hashTagId == 0L) {
            // noData is taken from the unfiltered list, so a first page whose entries were all
            // filtered out still counts as having data.
            val noData = pageNum == 1 && list.isEmpty()
            // 他人页面不显示上传按钮
            var showAdd = true
            if (profileId != 0) {
                showAdd = user?.userId?.toInt() == profileId
            }

            if (noData) {
                addMoments.gone()
            } else {
                // Outside hashtag lists this overrides the visibility set in initView each time a
                // page loads.
                addMoments.visible(showAdd)
            }
        } else {
            addMoments.gone()
        }

        // The count posted is the unfiltered size of page 1 and is sent only for the user's own
        // profile.
        if (profileId.toString() == user?.userId && pageNum == 1) {
            EventBusHelper.post(UpdateProfileMomentsEvent(list.size))
        }

    }

    override fun defaultOnRefreshLoadMoreListener(): OnRefreshLoadMoreListener =
        object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // A pull-to-refresh always requests page 1.
                httpRequest(1)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                if (boolean(com.ralrofen.common.R.bool.is_showing_rate_the_product)) {
                    // The rating check runs before the increment, so it sees the current page; for
                    // example, with pageNum at 3 the dialog is shown and then page 4 is requested.
                    showOptimizeProduct()
                }
                pageNum++
                httpRequest(pageNum)
            }
        }

    private fun showOptimizeProduct() {
        // This method only reads these preferences; it never writes them.
        val clickIgnoreCount: Int = SharedPreferenceUtil.get("KEY_CLICK_IGNORE_COUNT", 0)
        // With no stored time the default is the current time, so the elapsed time is about zero
        // and the weekly branch cannot show the dialog.
        val isClickSubmit: Boolean = SharedPreferenceUtil.get("KEY_CLICK_SUBMIT", false)
        // 上次显示评价弹窗的时间
        val showCommentFeedbackTime: Long =
            SharedPreferenceUtil.get(
                "KEY_SHOW_COMMENT_FEEDBACK_TIME",
                System.currentTimeMillis()
            )
        // With nothing ignored or submitted, the dialog shows on every load-more made while
        // pageNum is at least 3.
        if (clickIgnoreCount == 0 && !isClickSubmit) {
            // 初次显示
            if (pageNum >= 3) {
                RateTheProductDialog(requireContext(), "open_from_moment").show()
            }
        } else if (clickIgnoreCount < 2 && !isClickSubmit && System.currentTimeMillis() - showCommentFeedbackTime >= DateUtils.ONE_WEEK_TIME) {
            RateTheProductDialog(requireContext(), "open_from_moment").show()
        }
    }

    // 别的页面点赞、删除、评论之后，更新列表
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MomentStateEvent) {
        if (event.action == 1003) {
            // 删除
            adapter.data.removeAll { item -> item.timelineId == event.timeLineEntity.timelineId }
            adapter.notifyDataSetChanged()
            if (adapter.data.isEmpty()) {
                srlContent.autoRefresh()
                httpRequest(1)
            }
        } else {
            val entity =
                adapter.data.firstOrNull { item -> item.timelineId == event.timeLineEntity.timelineId }
                    ?: return
            entity.let { momentEntity ->
                momentEntity.comments = event.timeLineEntity.comments
                momentEntity.liked = event.timeLineEntity.liked
                momentEntity.likers = event.timeLineEntity.likers
                momentEntity.likedCnt = event.timeLineEntity.likedCnt
                momentEntity.commentsCount = event.timeLineEntity.commentsCount

                // 删除评论
                if (event.deleteCommentIds.isNotEmpty()) {
                    event.deleteCommentIds.forEach {
                        momentEntity.comments.removeAll { item -> item.commentId == it }
                    }
                }

                // Action 1001 updates only the heart and like count views in place, without
                // rebinding the row; the row position adds headerLayoutCount to the index in data,
                // and any missing view ends the handler.
                if (event.action == 1001) {
                    val otherInfoView =
                        adapter.getViewByPosition(
                            adapter.headerLayoutCount + adapter.data.indexOf(
                                momentEntity
                            ),
                            R.id.clOtherInfo
                        ) ?: return
                    val ivHeart = otherInfoView.findViewById<LikeAnimView>(R.id.iv_heart) ?: return
                    val likeCountTv = otherInfoView.findViewById<TextView>(R.id.tv_like_count) ?: return
                    ivHeart.isSelected = momentEntity.liked == 1
                    // A count below 1 is made invisible, which keeps its space in the layout.
                    if (momentEntity.likedCnt < 1) {
                        likeCountTv.invisible()
                    } else {
                        likeCountTv.text = momentEntity.likedCnt.formatter()
                        likeCountTv.visible()
                    }
                } else {
                    // Every other action rebinds the whole row.
                    adapter.notifyItemChanged(adapter.headerLayoutCount + adapter.data.indexOf(momentEntity))
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (adapter.data.isEmpty()) return
        // Only isBlocked == 1 removes rows; any other value leaves the list unchanged.
        if (event.isBlocked == 1) {
            adapter.data.removeAll { item -> item.userId == event.userId }
            adapter.notifyDataSetChanged()
            if (adapter.data.isEmpty()) {
                // An empty list after removal gets the empty view, and refresh and load-more are
                // disabled until the upload event turns them back on.
                adapter.setEmptyView(emptyView)
                setCanRefreshOrLoadMore(false)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateBasicInfo(event: UpdateBasicInfoSuccessEvent) {
        updateMyProfile()
    }

    private fun updateMyProfile() {
        // Copies name, avatar, location and age onto the signed-in user's own entries and
        // comments, with the avatar also written into avatarThumb; a null user changes nothing.
        var needUpdate = false
        val user = UserManager.getInstance().user
        user?.apply {
            adapter.data.forEach { timeLine ->
                if (timeLine.userId == user.userId) {
                    timeLine.username = user.username
                    timeLine.avatar = user.avatar
                    timeLine.avatarThumb = user.avatar
                    timeLine.location = user.location
                    timeLine.age = user.age
                    needUpdate = true
                }
                timeLine.comments.forEach { comment ->
                    if (comment.userId == user.userId) {
                        comment.username = user.username
                        comment.avatar = user.avatar
                        comment.avatarThumb = user.avatar
                        comment.location = user.location
                        comment.age = user.age
                        needUpdate = true
                    }
                }
            }
            // needUpdate is set by a matching timeline author or comment, so either triggers a
            // redraw.
            if (needUpdate) {
                adapter.notifyDataSetChanged()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeAvatarEvent(event: ChangeAvatarEvent) {
        updateMyProfile()
    }

    // 发视频成功之后，父page切换到当前，并且刷新视频列表
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateProfileVideoEvent) {
        // Refresh and load-more are turned back on, since block handling may have disabled them,
        // before the parent switches to this tab.
        setCanRefreshOrLoadMore(true)
        changeParent2CurrentTab?.invoke()
        rvList.scrollToPosition(0)
        // The last player is reset before the refresh so it does not keep its old progress once
        // the rows are rebound.
        resetLastPlayView()
        srlContent.autoRefresh()
    }

    private fun isMomentTab() = profileId == 0

    /**
     * Throws when no user is signed in or when the user id is not a number; deleteDialog calls it
     * before isMomentTab, so this holds on the moment tab too.
     */
    private fun isSelfProfile() = profileId == UserManager.getInstance().user!!.userId.toInt()

    override fun onDestroy() {
        // Events are received from initView until this point, including while the fragment is
        // paused.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        val momentAdapter = adapter
        if (momentAdapter is MomentsListAdapter) {
            val itemProvider = momentAdapter.getItemProviderByType(MOMENT_VIDEO_TYPE)
            if (itemProvider is MomentsNormalProvider) {
                val play = itemProvider.lastVideoPlay
                if (null != play) {
                    // Only a last player in state 5 or 3 gets a click on its start button.
                    if (play.state == 5 || play.state == 3) {
                        play.startButton?.performClick()
                        Log.e("player", "onPause gone")
                    }
                }
            }
        }
    }

    fun refresh() {
        // Calls made before the adapter exists are ignored.
        if (!isAdapterInitialized()) return
        if (adapter.data.isEmpty()) {
            // An empty list shows the loading view and requests page 1 directly; a non-empty list
            // is scrolled to the top, and autoRefresh makes the layout call onRefresh.
            adapter.setEmptyView(loadingView)
            httpRequest(1)
        } else {
            rvList.scrollToPosition(0)
            srlContent.autoRefresh()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_FULL_VIDEO) {
            // Every row is rebound and then the provider's backReplay runs; super is called for
            // all request codes.
            adapter.notifyDataSetChanged()
            if (rvList.adapter is MomentsListAdapter) {
                val itemProvider =
                    (rvList.adapter as MomentsListAdapter).getItemProviderByType(MOMENT_VIDEO_TYPE)
                if (itemProvider is MomentsNormalProvider) {
                    itemProvider.backReplay()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun resetLastPlayView() {
        if (adapter is MomentsListAdapter) {
            val itemProvider =
                (adapter as MomentsListAdapter).getItemProviderByType(MOMENT_VIDEO_TYPE)
            if (itemProvider is MomentsNormalProvider) {
                itemProvider.lastVideoPlay?.apply {
                    // Both the progress and time display and the player itself are reset, and only
                    // for the provider's last player.
                    resetProgressAndTime()
                    reset()
                }
            }
        }
    }
}
