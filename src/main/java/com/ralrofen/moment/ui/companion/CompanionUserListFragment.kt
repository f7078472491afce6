/*
 * Shows a paged list of people tied to one companion event, either those awaiting confirmation or
 * confirmed attendees, depending on the fragment arguments. initListView reads the event id, mode
 * and expiry flag that the adapter and the list request use, so those arguments must be set before
 * the list is built. Tapping the row's btnDecline button calls acceptRequest. On success it posts
 * an event that every registered instance receives: the attendee list appends the person and the
 * pending list removes them.
 */
package com.ralrofen.moment.ui.companion

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.CompanionAttendEntity
import com.ralrofen.common.event.CompanionAcceptRequestEvent
import com.ralrofen.common.event.CompanionStateChangeEvent
import com.ralrofen.common.event.PendingEmptyEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.moment.R
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CompanionUserListFragment : BaseListFragment<CompanionAttendEntity>() {

    companion object {
        const val USER_STATUS = "USER_STATUS"

        // 等待确认 0
        const val USER_STATUS_AWAITING_CONFIRMATION = 0

        // 参加者 1
        const val USER_STATUS_ATTENDEES = 1

        const val COMPANION_ID = "COMPANION_ID"

        const val IS_EXPIRED = "IS_EXPIRED"
    }

    /**
     * Defaults to the attendee mode and picks both the adapter's row layout mode and the status
     * sent with each page request.
     */
    private var status = USER_STATUS_ATTENDEES

    private var isExpired = false

    var companionId: String = ""

    override fun initListView() {
        EventBusHelper.register(this)
        // A missing id leaves an empty string, which is then sent in every API call from this
        // fragment.
        companionId = arguments?.getString(COMPANION_ID) ?: ""
        // The fallback covers only a missing bundle; if the bundle exists but lacks the key,
        // getInt returns 0, which is the awaiting-confirmation mode.
        status = arguments?.getInt(USER_STATUS) ?: USER_STATUS_ATTENDEES
        isExpired = arguments?.getBoolean(IS_EXPIRED) ?: false
        // Registration happens here, so the event handlers below only run after the list view has
        // been set up.
        rvList.addLinearItemDecoration(false, 24.dp2Px(), true, true)
    }

    override fun createAdapter(): BaseQuickAdapter<CompanionAttendEntity, BaseViewHolder> =
        CompanionUserAdapter(status, isExpired).apply {
            // Only taps on these two child ids reach the listener below.
            addChildClickViewIds(R.id.btnDecline, R.id.clRoot)
            setOnItemChildClickListener { _, view, position ->
                val item = getItem(position)
                when (view.id) {
                    // The btnDecline button sends the accept call, not a decline.
                    R.id.btnDecline -> acceptRequest(item)
                    R.id.clRoot -> {
                        goProfile(
                            userId = item.profile.userId,
                            pageFrom = "Moments",
                            isHidden = item.isHideProfile(),
                            context = requireActivity(),
                        )
                    }
                }
            }
        }

    override fun createRequest(): Flowable<HttpResult<List<CompanionAttendEntity>>> =
        ApiService.api.getCompanionAttendList(companionId, status, pageNum)

    /**
     * 接受请求
     */
    private fun acceptRequest(item: CompanionAttendEntity) {
        // On success it posts two events: one handled by onCompanionAcceptRequestEvent in each
        // registered list, and a state change carrying the same entity. On failure it shows the
        // error message as a toast.
        ApiService.api.acceptRequestCompanion(
            companionId, item.profile.userId
        ).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber<BooleanEntity>(success = {
                EventBusHelper.post(CompanionAcceptRequestEvent(item))
                EventBusHelper.post(
                    CompanionStateChangeEvent(
                        companionId, attendEntity = item
                    )
                )
            }, fail = {
                ToastUtils.textToast(it.message)
            }, complete = {}))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCompanionAcceptRequestEvent(event: CompanionAcceptRequestEvent) {
        // An empty list is left alone, so an attendee list with no loaded rows does not gain the
        // newly accepted person.
        if (adapter.data.isEmpty()) {
            return
        }
        if (status == USER_STATUS_ATTENDEES) {
            // The accepted entity goes to the end of the list, and the whole list is redrawn.
            adapter.data.add(event.companionAttendEntity)
            adapter.notifyDataSetChanged()
        } else {
            // Removal matches the posted entity, so the pending list drops the same row that was
            // accepted; emptying it posts PendingEmptyEvent.
            adapter.remove(event.companionAttendEntity)
            if (adapter.data.isEmpty()) {
                EventBusHelper.post(PendingEmptyEvent())
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        // Several rows can share a user id, so all matches are updated, not only the first.
        val list = adapter.data
            .filter { it.profile.userId == event.userId }
        if (list.isEmpty()) {
            return
        }
        list.forEach { entity ->
            val index = adapter.data.indexOf(entity)
            if (index > -1) {
                adapter.data[index].blocked = event.isBlocked
                // Adapter positions count header views, so with one header, data index 2 is
                // redrawn at position 3.
                adapter.notifyItemChanged(index + adapter.headerLayoutCount)
            }
        }
    }
}
