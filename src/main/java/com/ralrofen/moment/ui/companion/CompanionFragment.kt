/*
 * Shows a paged list of companion entries in one of three feed modes and keeps the visible rows in
 * step with app-wide EventBus events. initView reads the profile id and event-status arguments,
 * derives the feed mode and invite type, wires the add and back-to-top buttons, and only then runs
 * the base setup. createRequest uses those same values to pick the API call for each page. Row
 * actions from the adapter open dialogs, navigate or call the API, and some of them post events.
 * The @Subscribe handlers then patch the matching rows in place or reload page 1; registration
 * happens in initView and ends in onDestroy.
 */
package com.ralrofen.moment.ui.companion

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.CompanionAttendEntity
import com.ralrofen.common.data.entity.CompanionEntity
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.VerifyForEventDialog
import com.ralrofen.common.event.CompanionCommentEvent
import com.ralrofen.common.event.CompanionJoinEvent
import com.ralrofen.common.event.CompanionPostEvent
import com.ralrofen.common.event.CompanionStateChangeEvent
import com.ralrofen.common.event.LikeTimeLineBlogEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.moment.R

import io.reactivex.Flowable

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * adapter, dataList, srlContent, pageNum, rvList, loadingView and httpRequest are not declared
 * here and are used as inherited members.
 */
class CompanionFragment : BaseListFragment<CompanionEntity>() {
    private val addCompanion: ImageView by bind(R.id.imgAddCompanion)
    private val backToTopBtn: ImageView by bind(R.id.backToTop)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private lateinit var rvLists: RecyclerView
    private lateinit var noMoreTextView: View
    /**
     * 0 means the general feed. Any other value is a profile whose own companions are listed, and
     * it is compared with the signed-in user's id to tell self from other.
     */
    private var profileId: Int = 0
    /**
     * Holds one of the companion-object constants. It starts as the common feed until initView
     * decides.
     */
    private var feedType = isCommonFeed
    /**
     * 0 means no invite filter; 3, 4 or 5 come from the status label in initView. The value is
     * sent as a string in createRequest, and 5 also makes the last getCompanionList argument 1.
     */
    private var mineInviteType = 0
    /**
     * Compared against localized label strings, so it must carry exactly the displayed label text
     * to match any branch.
     */
    private var funEventStatus = ""
    /**
     * Read lazily from a boolean resource. It switches both the status-to-invite-type mapping and
     * which endpoint createRequest calls for invite lists.
     */
    private val isNewFunEvent: Boolean by lazy { boolean(com.ralrofen.common.R.bool.fun_event_logic_optimization) }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_companion
    }

    override fun initView(root: View) {
        // Registered first so no event is missed; onDestroy is the matching unregister.
        EventBusHelper.register(this)
        // arg
        profileId = arguments?.getInt("key_profile_id", 0) ?: 0
        funEventStatus = arguments?.getString("key_event_status") ?: ""

        feedType = when {
            profileId == 0 -> {
                isCommonFeed
            }
            // The ids are compared as strings. The `!!` throws if no user is signed in while a
            // nonzero profile id is given.
            profileId.toString() == UserManager.instance.user!!.userId -> {
                isSelfFeed
            }
            else -> {
                isOtherFeed
            }
        }

        if (isNewFunEvent) {
            // Example: a status equal to the hosting label text gives 3. With the flag off, or an
            // unmatched label, the value stays 0.
            mineInviteType = when (funEventStatus) {
                string(com.ralrofen.common.R.string.label_attending) -> 4
                string(com.ralrofen.common.R.string.label_hosting) -> 3
                string(com.ralrofen.common.R.string.label_past) -> 5
                else -> 0
            }
        }

        // Hidden until onSuccess knows whether the list has content.
        addCompanion.invisible()
        addCompanion.click { createCompanion() }
        backToTopBtn.gone()

        rvLists = findViewById(com.ralrofen.common.R.id.rv_list)

        rvLists.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The button shows whenever a scroll state change finds the list scrolled past the
                // top, and hides at offset 0.
                if (rvList.computeVerticalScrollOffset() <= 0)
                    backToTopBtn.visible(false)
                else
                    backToTopBtn.visible(true)
            }
        })
        // Hides itself at once rather than waiting for the next scroll state change.
        backToTopBtn.click {
            rvList.scrollToPosition(0)
            backToTopBtn.gone()
        }

        // Other users' feeds get an empty View as their footer, so the end-of-list marker shows
        // nothing there. The other two modes inflate the no-more footer layout.
        noMoreTextView = if (isOtherFeed == feedType) {
            View(activity)
        } else {
            UIHelper.inflate(context, R.layout.companion_no_more_footer)
        }

        // Called after feedType, mineInviteType and noMoreTextView are set, because createAdapter,
        // createRequest and the footer handling read them.
        super.initView(root)
    }

    override fun createAdapter(): BaseQuickAdapter<CompanionEntity, BaseViewHolder> {
        // The lambdas are positional, in the constructor's order: delete, join, block, report,
        // invite, accept, then feedType, a flag and the user-dialog action.
        return CompanionAdapter(
            { deleteAction(it) },
            {
                // verified 1 goes to the join screen and 2 shows the pending dialog. Any other
                // value, including a null user, shows the verification prompt.
                when (UserManager.instance.user?.verified) {
                    1 -> {
                        joinAction(it)
                    }
                    2 -> {
                        CustomAlertDialog.getPendingStateDialog(requireContext(), this).show()
                    }
                    else -> {
                        VerifyForEventDialog(
                            requireContext(),
                            "",
                            string(
                                com.ralrofen.common.R.string.content_verify_for_request_event,
                                string(com.ralrofen.common.R.string.app_name),
                                string(com.ralrofen.common.R.string.app_full_name)
                            )
                        ).show()
                    }
                }

            },
            {
                blockAction(it)
            },
            {
                reportAction(it)
            },
            {
                inviteAction(it)
            },
            {
                acceptInvite(it)
            },
            feedType,
            true,
            {
                // Opens the user dialog built from the lambda argument's companion id, self and
                // expired flags, and user id.
                CompanionUserDialog(
                    requireActivity(),
                    childFragmentManager,
                    it.companionId,
                    lifecycle,
                    it.isSelf,
                    it.isExpired,
                    it.userId
                ).show()
            }
        )
    }

    override fun onLoadNoMore() {
        srlContent.setEnableLoadMore(false)
        // Removing before adding keeps the footer from being attached twice when the end is
        // reached again.
        adapter.removeFooterView(noMoreTextView)
        adapter.addFooterView(noMoreTextView)
    }

    override fun createRequest(): Flowable<HttpResult<List<CompanionEntity>>> {
        // The footer is dropped at the start of every load so a fresh page-1 load does not show a
        // stale end marker. onSuccess and onLoadNoMore add it back.
        adapter.removeFooterView(noMoreTextView)
        return when {
            profileId == 0 -> {
                // In the general feed, search type "3" or a nonzero invite type selects the invite
                // endpoints. Example with the flag on and mineInviteType 5:
                // getCompanionList(pageNum, 0, 0, "5", 1). Otherwise the saved search type is sent
                // as-is. A profile feed always uses setCompanionDetail with that profile id.
                if (CompanionTypeManager.instance.companionSearchType.value == "3" || mineInviteType != 0) {
                    if (isNewFunEvent) {
                        ApiService.api.getCompanionList(
                            pageNum,
                            0,
                            0,
                            mineInviteType.toString(),
                            if (mineInviteType == 5) 1 else 0
                        )
                    } else {
                        ApiService.api.setCompanionDetail(
                            UserManager.instance.user?.userId.toString(),
                            pageNum,
                            0,
                            null,
                            0,
                            mineInviteType.toString()
                        )
                    }
                } else {
                    ApiService.api.getCompanionList(
                        pageNum, 0, 0,
                        CompanionTypeManager.instance.companionSearchType.value, 0
                    )
                }
            }
            else -> {
                ApiService.api.setCompanionDetail(
                    profileId.toString(),
                    pageNum,
                    0,
                    null,
                    0,
                    mineInviteType.toString()
                )
            }
        }
    }

    /**
     * Does nothing before the adapter exists. An empty list shows loadingView as its empty view; a
     * filled one scrolls to the top and overlays dataLoading. Both reload page 1, and onSuccess or
     * onFailed clear the overlay.
     */
    fun refresh() {
        if (isAdapterInitialized()) {
            if (adapter.data.isEmpty()) {
                adapter.setEmptyView(loadingView)
                httpRequest(1)
            } else {
                rvList.scrollToPosition(0)
                dataLoading.showLoading()
                httpRequest(1)
            }
        }
    }

    private fun blockAction(item: CompanionEntity) {
        // The dialog hands its chosen value to blockUser. On success it posts an
        // UpdateUserStateEvent with isBlocked 1, which this fragment also receives in
        // onUpdateUserStateEvent to drop that user's rows.
        BlockUserDialog(requireContext(), {
            ApiService.api.blockUser(item.userId, it)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(
                    HttpResultSubscriber(
                        this,
                        {
                            EventBusHelper.post(UpdateUserStateEvent(userId = item.userId, isBlocked = 1))
                        },
                        {
                            ToastUtils.textToast(it.message)
                        }
                    )
                )
        }, onReportClick = {
            reportAction(item)
        }).show()
    }

    private fun inviteAction(item: CompanionEntity) {
        // Opens the invite screen in companion mode, keyed by this companion's id.
        go(
            "/message/topicInviteActivity",
            param = {
                withBoolean("COMPANION_IS_INVITE_TYPE", true)
                withString("COMPANION_ID_INVITE", item.companionId)
            }
        )
    }

    private fun reportAction(item: CompanionEntity) {
        go("/setting/report_feedback", requireContext(), param = {
            withString("key_user_id", item.userId)
        })
    }

    private fun deleteAction(item: CompanionEntity) {
        // Only the right-hand confirm button leads to the actual delete call.
        CustomAlertDialog(
            requireContext(),
            content = string(com.ralrofen.common.R.string.companion_delete_content),
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            rightAction = {
                delete(item)
            }).show()
    }

    private fun delete(item: CompanionEntity) {
        // On success, every row with the same companionId leaves the list. If nothing is left, the
        // pull-to-refresh animation starts and page 1 reloads so the empty state is rebuilt.
        ApiService.api.deleteCompanion(item.companionId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(successCallback = {
                adapter.data.removeAll { it.companionId == item.companionId }
                adapter.remove(item)
                adapter.notifyDataSetChanged()
                if (adapter.data.isEmpty()) {
                    srlContent.autoRefresh()
                    httpRequest(1)
                }
            }, failureCallback = {
                ToastUtils.textToast(it.message)
            }, doneCallback = {}))
    }

    private fun joinAction(item: CompanionEntity) {
        go("/moment/requestCompanion", requireContext(), param = {
            withString("key_companion_id", item.companionId)
            withSerializable("KEY_COMPANION", item)
        })
    }

    private fun acceptInvite(item: CompanionEntity) {
        // Success does not touch the row directly. It posts a state change with button state 2 and
        // an attendee carrying only the current avatar; the CompanionStateChangeEvent handler then
        // updates buttonStatus and the attendee list.
        ApiService.api.acceptRequestCompanion(item.companionId, UserManager.instance.user?.userId.toString())
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    successCallback = {
                        val attendEntity = CompanionAttendEntity(
                            profile = ListUserEntity(avatar = UserManager.instance.user?.avatar ?: "")
                        )
                        EventBusHelper.post(
                            CompanionStateChangeEvent(
                                item.companionId,
                                2,
                                attendEntity
                            )
                        )
                    },
                    failureCallback = {
                        ToastUtils.textToast(it.message)
                    },
                    doneCallback = {}
                )
            )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // An unblock (isBlocked 0) reloads page 1 and still falls through. The row removal below
        // only runs for isBlocked 1.
        if (event.isBlocked == 0) {
            httpRequest(1)
        }

        if (adapter.data.isEmpty()) {
            return
        }

        val filter = adapter.data.filter { it.userId == event.userId }
        if (filter.isEmpty()) {
            return
        }
        var isDeleted = false
        // Each row by that user is removed from both the adapter and dataList, and only when
        // canBlockDelete() returns true. If that empties the list, page 1 reloads.
        filter.forEach {
            val index = adapter.data.indexOf(it)
            if (index > -1 && event.isBlocked == 1 && canBlockDelete()) {
                deleteItem(index)
                dataList.removeAt(index)
                isDeleted = true
            }
        }
        if (isDeleted && dataList.isEmpty()) {
            httpRequest(1)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCompanionLikeEvent(event: LikeTimeLineBlogEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        val items = adapter.data.firstOrNull {
            it.companionId == event.timeLineBlogId
        } ?: return
        // Returns when the row's liked state already matches the event, so a repeated event does
        // not count twice. Example: liked 0 and likedCnt 4 with event.liked true gives liked 1 and
        // likedCnt 5.
        if (((items.liked == 1) == event.liked)) {
            return
        }
        if (items.companionId == event.timeLineBlogId) {
            if (event.liked) {
                items.liked = 1
                items.likedCnt += 1
            } else {
                items.liked = 0
                items.likedCnt -= 1
            }
            adapter.notifyItemChanged(adapter.data.indexOf(items))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCompanionCommentEvent(event: CompanionCommentEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        val items = adapter.data.firstOrNull {
            it.companionId == event.companionId
        } ?: return
        if (items.companionId == event.companionId) {
            if (event.isAdd) {
                // event.count is added or subtracted as given, with no lower bound on commentsCnt.
                items.commentsCnt += event.count
            } else {
                items.commentsCnt -= event.count
            }
            adapter.notifyItemChanged(adapter.data.indexOf(items))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCompanionJoinEvent(event: CompanionJoinEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        val items = adapter.data.firstOrNull {
            it.companionId == event.companionId
        } ?: return

        // An expired row is marked re-hosted, and any other row is marked as asked. The success
        // toast shows whenever a matching row exists.
        if (items.isExpired) {
            items.reHost = 1
            adapter.notifyItemChanged(adapter.data.indexOf(items))
        } else {
            items.asked = 1
            adapter.notifyItemChanged(adapter.data.indexOf(items))
        }
        ToastUtils.textToast(
            string(com.ralrofen.common.R.string.message_sent_upper),
            ToastUtils.TOAST_LEVEL_SUCCESS
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCompanionPostEvent(event: CompanionPostEvent) {
        // Feeds of other users ignore new posts. An empty list also gets the pull-to-refresh
        // animation before page 1 reloads.
        if (feedType != isOtherFeed) {
            if (dataList.isEmpty()) {
                srlContent.autoRefresh()
            }
            httpRequest(1)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCompanionJoinEvent(event: CompanionStateChangeEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        val items = adapter.data.firstOrNull {
            it.companionId == event.companionId
        } ?: return
        // A negative buttonState leaves the button unchanged, so one event type can carry just an
        // attendee.
        if (event.buttonState >= 0) {
            items.buttonStatus = event.buttonState
        }

        if (event.attendEntity != null) {
            // The count rises even when attendees is null and nothing is appended.
            items.attendeesNum += 1
            items.attendees?.add(event.attendEntity!!)
        }
        adapter.notifyItemChanged(adapter.data.indexOf(items))
    }

    override fun onSuccess(list: List<CompanionEntity>, pageNum: Int) {
        // The overlay is cleared before the base class handles the page.
        dataLoading.showContentView()
        super.onSuccess(list, pageNum)
        if (feedType == isOtherFeed) {
            addCompanion.invisible()
        } else {
            // The add button appears only outside other users' feeds and only once there is at
            // least one row.
            addCompanion.visible(dataList.isNotEmpty())
        }
        // A page shorter than 30 ends paging. Example: 12 items disables load-more and shows the
        // no-more footer.
        if (list.size < 30) {
            srlContent.setEnableLoadMore(false)
            adapter.removeFooterView(noMoreTextView)
            adapter.addFooterView(noMoreTextView)
        }
    }

    override fun onFailed(pageNum: Int) {
        // Clears the loading overlay that refresh may have shown before the base failure handling
        // runs.
        dataLoading.showContentView()
        super.onFailed(pageNum)
    }

    private fun createCompanion() {
        // Same verification branching as the join action, but a verified user goes to the create
        // screen and the prompt uses the create-event texts.
        when (UserManager.instance.user?.verified) {
            1 -> {
                go("/moment/addCompanion", requireContext())
            }
            2 -> {
                CustomAlertDialog.getPendingStateDialog(requireContext(), this).show()
            }
            else -> {
                VerifyForEventDialog(
                    requireContext(),
                    string(com.ralrofen.common.R.string.title_verify_for_event),
                    string(com.ralrofen.common.R.string.content_verify_for_event)
                ).show()
            }
        }
    }

    override fun createEmptyView(): View {
        val inflate = UIHelper.inflate(context, R.layout.layout_companion_empty)

        val tvBlack = inflate.findViewById<CustomUnderlineTextView>(R.id.tv_black)

        // Other feeds show only a message. The common feed varies by funEventStatus label. A
        // profile's own feed shows an add-events button that opens creation.
        when (feedType) {
            isOtherFeed -> {
                inflate.findViewById<TextView>(R.id.tv_empty_view_message)
                    .setText(string(com.ralrofen.common.R.string.companion_empty_content_other))
                tvBlack.gone()
                inflate.findViewById<View>(R.id.tv_empty_view_title).gone()
            }
            isCommonFeed -> {
                tvBlack.visible()
                inflate.findViewById<View>(R.id.tv_empty_view_title).gone()
                when (funEventStatus) {
                    // For attending or past, the button resets the saved search type to ("All",
                    // "0") and switches the sub page to the events path instead of creating.
                    string(com.ralrofen.common.R.string.label_attending), string(com.ralrofen.common.R.string.label_past) -> {
                        inflate.findViewById<TextView>(R.id.tv_empty_view_message).setText(string(com.ralrofen.common.R.string.companion_empty_self_attending))
                        tvBlack.setText(string(com.ralrofen.common.R.string.label_discover_new_events))
                        tvBlack.click {
                            CompanionTypeManager.instance.saveCompanionSearchType(FilterSortTypeEntity("All", "0"))
                            PageManger.instance.subPage.value = "/tabAppCenter/subEventPath"
                        }
                    }
                    string(com.ralrofen.common.R.string.label_hosting) -> {
                        inflate.findViewById<TextView>(R.id.tv_empty_view_message).setText(string(com.ralrofen.common.R.string.companion_empty_self_hosting))
                        tvBlack.click { createCompanion() }
                    }
                    else -> {
                        inflate.findViewById<TextView>(R.id.tv_empty_view_message).setText(string(com.ralrofen.common.R.string.companion_empty_content))
                        tvBlack.click { createCompanion() }
                    }
                }
            }
            else -> {
                tvBlack.visible()
                inflate.findViewById<TextView>(R.id.tv_empty_view_message)
                    .setText(string(com.ralrofen.common.R.string.companion_empty_self))
                tvBlack.click { createCompanion() }
                tvBlack.setText(string(com.ralrofen.common.R.string.add_events))
            }
        }
        return inflate
    }

    companion object {
        /**
         * Distinct values, compared only for equality with feedType.
         */
        const val isOtherFeed = 10001
        const val isCommonFeed = 10002
        const val isSelfFeed = 10003
    }

    override fun initListView() {
        // Intentionally empty: skips the base list setup.
    }

    override fun onDestroy() {
        // Unregisters before the base teardown, mirroring the register call in initView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
