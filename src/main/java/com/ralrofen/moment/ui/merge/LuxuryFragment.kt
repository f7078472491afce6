/*
 * Shows a paged list of luxury-type timeline moments, either as the general moment tab (profile id
 * 0) or for one user's profile, with an add button shown only in the viewer's own context. Pages
 * come from createRequest through the base list class into onSuccess, which filters hidden
 * entries, toggles the add button and posts the profile moment count. EventBus subscribers keep
 * the adapter's data in step with deletions, likes and comments, blocks, profile edits and new
 * uploads. Registration happens in initView and is undone in onDestroy.
 */
package com.ralrofen.moment.ui.merge

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.utils.widget.ImageFilterView

import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.RateTheProductDialog
import com.ralrofen.common.event.ChangeAvatarEvent
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.event.UpdateProfileMomentsEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.event.UploadLuxuryEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.moment.R
import com.ralrofen.moment.event.MomentStateEvent
import com.ralrofen.moment.ui.add.AddLuxuryActivity
import com.ralrofen.moment.ui.moments.MomentsListAdapter
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

import io.reactivex.Flowable

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LuxuryFragment : BaseListFragment<TimeLineEntity>() {
    companion object {
        /**
         * Passed to the adapter as its moment type through currentMomentType.
         */
        const val MOMENTS_LUXURY_TYPE = 2
    }

    /**
     * Non-zero marks a hashtag page: the add button stays hidden, and tapping the same tag again
     * does not open a new page.
     */
    private var hashTagId = 0L

    /**
     * Zero means the general moment tab; any other value is a profile owner's id, compared with
     * the current user's userId parsed as an Int.
     */
    private var profileId = 0

    private var currentMomentType: Int = MOMENTS_LUXURY_TYPE

    private val addMoments: ImageView by bind(R.id.imgAddMoment)

    override fun getLayoutResId() = R.layout.fragment_luxury

    override fun initView(root: View) {
        profileId = arguments?.getInt("key_profile_id", 0) ?: 0
        hashTagId =
            arguments?.getLong("moment/hashTagMoments/id", 0) ?: 0
        super.initView(root)
        // For example, profileId 0 or the viewer's own id (say 42) attaches the click handler,
        // while 57 hides the button.
        when (profileId) {
            0 -> initAddMoment()
            UserManager.getInstance().getUser()!!.userId.toInt() -> initAddMoment()
            else -> addMoments.gone()
        }
        if (hashTagId != 0L) {
            addMoments.gone()
        }

        // Paired with the unregister call in onDestroy.
        EventBusHelper.register(this)

        srlContent.setDisableContentWhenRefresh(true)
        srlContent.setDisableContentWhenLoading(true)
        srlContent.setOnRefreshLoadMoreListener(defaultOnRefreshLoadMoreListener())
    }

    private fun initAddMoment() {
        addMoments.click {
            startActivity(Intent(context, AddLuxuryActivity::class.java))
        }
    }

    override fun initListView() {

    }

    /**
     * The upload link only forwards a click to addMoments, so it opens AddLuxuryActivity only when
     * initAddMoment attached a handler.
     */
    override fun createEmptyView(): View {
        val view = UIHelper.inflate(context, R.layout.layout_video_fragment_empty)
        val uploadVideo = view.findViewById<TextView>(R.id.tvUploadVideo)
        uploadVideo.click {
            addMoments.performClick()
        }
        // Both the link and the tip text depend on whether profileId, as a string, equals the
        // current user's id.
        uploadVideo.visible(
            profileId.toString() == UserManager.getInstance().getUser()?.userId
        )
        val ivEmpty = view.findViewById<ImageFilterView>(R.id.ivEmpty)
        ivEmpty.setImageResource(com.ralrofen.common.R.drawable.icon_photos_empty)
        val tvVideoEmptyTip = view.findViewById<TextView>(R.id.tvVideoEmptyTip)
        tvVideoEmptyTip.text =
            if (profileId.toString() == UserManager.getInstance().getUser()?.userId) com.ralrofen.common.R.string.moments_empty_luxuries_content_shot.string() else com.ralrofen.common.R.string.moments_empty_luxuries_content_user.string()

        return view
    }

    /**
     * Wires row actions to report, delete, block and hashtag navigation; the two (_, _) callbacks
     * do nothing.
     */
    override fun createAdapter(): MomentsListAdapter = MomentsListAdapter(
        { _, _ -> },
        { report(it) },
        { deleteDialog(it) },
        { block(it) },
        { hashTag ->
            if (hashTagId == 0L || hashTagId != hashTag.key) {
                go(
                    "/moment/hashTagMoments",
                    context,
                    param = {
                        withLong("moment/hashTagMoments/id", hashTag.key)
                        withString("moment/hashTagMoments/title", hashTag.value)
                    }
                )
            }
        },
        { _, _ -> },
        currentMomentType
    ).apply {
        headerWithEmptyEnable = true
    }

    private fun report(timeLine: TimeLineEntity) {
        go("/setting/report_feedback", requireContext(), param = { withString("user_id", timeLine.userId) })
    }

    private fun deleteDialog(timeLine: TimeLineEntity) {
        CustomAlertDialog(
            context = requireContext(),
            content = if (timeLine.timelineType == 18.toString() || timeLine.timelineType == 30.toString()) getString(
                R.string.delete_moment_video_dialog_content
            ) else getString(
                R.string.delete_moment_dialog_content
            ),
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            rightAction = {
                if (isSelfProfile() || isMomentTab()) {
                    showLoading()
                }
                delete(timeLine)
            }).show()
    }

    /**
     * A successful block posts UpdateUserStateEvent with isBlocked 1, which onUpdateUserStateEvent
     * here also receives, so that user's moments leave this list too.
     */
    private fun block(timeLine: TimeLineEntity) =
        BlockUserDialog(requireContext(), onConfirm = {
            ApiService.api.blockUser(timeLine.userId, it)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    EventBusHelper.post(UpdateUserStateEvent(userId = timeLine.userId, isBlocked = 1))
                }, { }))
        }, onReportClick = { report(timeLine) }).show()

    /**
     * Success posts action 1003, which onEvent(MomentStateEvent) handles by removing the row; the
     * third callback runs afterwards to hide the spinner.
     */
    private fun delete(timeLine: TimeLineEntity) = ApiService.api.deleteTimeline(timeLine.timelineId)
        .compose(RxUtil.ioMain())
        .subscribe(HttpResultSubscriber(this, {
            EventBusHelper.post(MomentStateEvent(action = 1003, timeLineEntity = timeLine))
        }, { }, {
            if (isSelfProfile() || isMomentTab()) {
                dismissLoading()
            }
        }))

    /**
     * Only profileId and the page number go to the server; hashTagId is not part of the request.
     */
    override fun createRequest(): Flowable<HttpResult<List<TimeLineEntity>>> =
        ApiService.api.getTimeLinesOnlyLuxury(profileId, pageNum)

    override fun onSuccess(list: List<TimeLineEntity>, pageNum: Int) {
        // Hidden moments are only shown to their own author
        val randomList = list.filter {
            it.userId == UserManager.getInstance().getUser()!!.userId || it.hidden != 1
        }
        // The adapter gets the filtered list; the add-button check reads the adapter, but the posted
        // moment count below uses the unfiltered list.
        super.onSuccess(randomList, pageNum)
        val user = UserManager.getInstance().getUser()
        // On a hashtag page the button is always hidden; otherwise it shows only for a non-empty
        // list on the main tab or the viewer's own profile.
        if (hashTagId == 0L) {
            var showAddMoments = false
            if (adapter.data.isNotEmpty()) {
                // An empty list hides the add button, because the empty view carries its own
                // upload entry.
                if (profileId == 0 || user?.userId?.toInt() == profileId) showAddMoments = true
            }
            addMoments.visible(showAddMoments)
        } else {
            addMoments.gone()
        }
        // Only the first page's size is posted, so loading further pages never changes the
        // reported count.
        if (profileId.toString() == user?.userId) {
            if (pageNum == 1) {
                EventBusHelper.post(UpdateProfileMomentsEvent(list.size))
            }
        }
    }

    /**
     * Refresh always asks for page 1, while load-more increments pageNum first and then requests
     * it.
     */
    override fun defaultOnRefreshLoadMoreListener() = object : OnRefreshLoadMoreListener {
        override fun onRefresh(refreshLayout: RefreshLayout) {
            httpRequest(1)
        }

        override fun onLoadMore(refreshLayout: RefreshLayout) {
            // The rating check runs before the increment, so showOptimizeProduct sees the number
            // of the page already loaded.
            if (boolean(com.ralrofen.common.R.bool.is_showing_rate_the_product)) {
                showOptimizeProduct()
            }
            pageNum++
            httpRequest(pageNum)
        }
    }

    /**
     * With no ignores and no submit, the dialog opens once pageNum is 3 or more, i.e. when page 4
     * is about to load. After one ignore, it opens only if a week has passed since the stored
     * time. The stored time defaults to now, so a missing key gives a gap near zero and that
     * branch does not open it.
     */
    private fun showOptimizeProduct() {
        val count = SharedPreferenceUtil.get("KEY_CLICK_IGNORE_COUNT", 0)
        val clickSubmit = SharedPreferenceUtil.get("KEY_CLICK_SUBMIT", false)
        val showCommentFeedbackTime = SharedPreferenceUtil.get("KEY_SHOW_COMMENT_FEEDBACK_TIME", System.currentTimeMillis())
        if (count == 0 && !clickSubmit) {
            if (pageNum >= 3) {
                RateTheProductDialog(requireContext(), "open_from_moment").show()
            }
        } else if (count < 2 && !clickSubmit && System.currentTimeMillis() - showCommentFeedbackTime >= DateUtils.ONE_WEEK_TIME) {
            RateTheProductDialog(requireContext(), "open_from_moment").show()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MomentStateEvent) {
        // Action 1003 is a deletion. It removes every row with that id, and if the list ends up
        // empty it reloads from page 1.
        if (event.action == 1003) {
            adapter.data.removeAll { it.timelineId == event.timeLineEntity.timelineId }
            adapter.notifyDataSetChanged()

            if (adapter.data.isEmpty()) {
                srlContent.autoRefresh()
                httpRequest(1)
            }
            return

        }

        // Other actions copy comment and like fields onto the first row with a matching id, then
        // return, so later duplicates are not touched.
        adapter.data.forEach {
            if (it.timelineId == event.timeLineEntity.timelineId) {
                it.comments = event.timeLineEntity.comments
                it.liked = event.timeLineEntity.liked
                it.likers = event.timeLineEntity.likers
                it.likedCnt = event.timeLineEntity.likedCnt
                it.commentsCount = event.timeLineEntity.commentsCount

                // For action 1001 the heart and count views are updated in place instead of
                // rebinding the row. The adapter position is headerLayoutCount plus the data
                // index; if the row is not on screen, the return skips the view update.
                if (event.action == 1001) {
                    val view = adapter.getViewByPosition(
                        adapter.headerLayoutCount + adapter.data.indexOf(it),
                        R.id.clOtherInfo
                    ) ?: return
                    val ivHeart = view.findViewById<ImageView>(R.id.iv_heart) ?: return
                    val tvLikeCount = view.findViewById<TextView>(R.id.tv_like_count) ?: return
                    ivHeart.isSelected = it.liked == 1
                    // A zero count makes the label invisible rather than gone, so the row layout
                    // keeps its space.
                    if (it.likedCnt < 1) {
                        tvLikeCount.invisible()
                    } else {
                        tvLikeCount.text = it.likedCnt.formatter()
                        tvLikeCount.visible()
                    }
                } else {
                    adapter.notifyItemChanged(
                        adapter.headerLayoutCount + adapter.data.indexOf(it)
                    )
                }
                return
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Only isBlocked 1 is handled: the blocked user's rows are removed. If nothing remains,
        // the empty view is shown and refresh and load-more are turned off.
        if (adapter.data.isEmpty()) return
        when (event.isBlocked) {
            1 -> {
                adapter.data.removeAll { it.userId == event.userId }
                adapter.notifyDataSetChanged()
                if (adapter.data.isEmpty()) {
                    adapter.setEmptyView(emptyView)
                    setCanRefreshOrLoadMore(false)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateBasicInfo(event: UpdateBasicInfoSuccessEvent) {
        updateMyProfile()
    }

    /**
     * Copies the current user's name, avatar, location and age onto their own moments and onto
     * their comments inside every moment. avatarThumb receives the full avatar. The list is
     * redrawn once, and only if something changed.
     */
    private fun updateMyProfile() {
        val myProfile = UserManager.getInstance().getUser() ?: return
        var isRefresh = false
        adapter.data.forEach {
            if (it.userId == myProfile.userId) {
                it.username = myProfile.username
                it.avatar = myProfile.avatar
                it.avatarThumb = myProfile.avatar
                it.location = myProfile.location
                it.age = myProfile.age
                isRefresh = true
            }
            it.comments.forEach { comment ->
                if (comment.userId == myProfile.userId) {
                    comment.username = myProfile.username
                    comment.avatar = myProfile.avatar
                    comment.avatarThumb = myProfile.avatar
                    comment.location = myProfile.location
                    comment.age = myProfile.age
                    isRefresh = true
                }
            }
        }
        if (isRefresh) adapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeAvatarEvent(event: ChangeAvatarEvent) {
        updateMyProfile()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UploadLuxuryEvent) {
        // Re-enables refresh and load-more, which a block may have turned off, so the pull refresh
        // below can fetch the new upload at the top.
        setCanRefreshOrLoadMore(true)
        rvList.scrollToPosition(0)
        srlContent.autoRefresh()
    }

    /**
     * The main moment tab is the only case with profileId 0.
     */
    private fun isMomentTab(): Boolean = (profileId == 0)

    private fun isSelfProfile(): Boolean {
        return profileId == UserManager.getInstance()
            .getUser()!!.userId.toInt()
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Does nothing until the adapter exists. An empty list shows the loading view and requests
     * page 1; otherwise the list scrolls to the top and pulls to refresh.
     */
    fun refresh() {
        if (isAdapterInitialized()) {
            if (adapter.data.isEmpty()) {
                adapter.setEmptyView(loadingView)
                httpRequest(1)
            } else {
                rvList.scrollToPosition(0)
                srlContent.autoRefresh()
            }
        }
    }
}
