package com.ralrofen.module_center.showoff

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.ShowOffPicsEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.utils.EventBusHelper

/** The poster of [item] is blocked: every list hears it (this one refreshes). */
class BlockSuccessHandler(private val item: ShowOffPicsEntity) : (Any) -> Unit {
    override fun invoke(result: Any) {
        EventBusHelper.post(UpdateUserStateEvent(userId = item.userData.userId, isBlocked = 1))
    }
}

/** A failed block shows the server's message. */
object BlockErrorHandler : (ApiException) -> Unit {
    override fun invoke(e: ApiException) {
        ToastUtils.textToast(e.message)
    }
}

/** A failed down-vote shows the server's message; the counts were not changed. */
object DisLikeErrorHandler : (ApiException) -> Unit {
    override fun invoke(e: ApiException) {
        ToastUtils.textToast(e.message)
    }
}

/** The report screen's extras for the poster of [item] and the photo. */
class ReportFeedbackAction(private val item: ShowOffPicsEntity) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withString("user_id", item.userData.userId)
        postcard.withString("report_attach_id", item.attachId)
    }
}

/**
 * A page of posts arrived: a refresh replaces the rows, load-more appends them. [currentPage]
 * then names the next page to load; an empty list shows the empty state.
 */
class RequestSuccessHandler(
    private val isRefresh: Boolean,
    private val isChange: Boolean,
    private val activity: ShowOffYourPicsActivity,
) : (List<ShowOffPicsEntity>) -> Unit {
    override fun invoke(list: List<ShowOffPicsEntity>) {
        val adapter = activity.adapter
        if (isRefresh || isChange) {
            adapter.setList(list)
            activity.currentPage = 2
        } else {
            adapter.addData(list)
            if (list.isNotEmpty()) activity.currentPage++
        }
        if (adapter.data.isEmpty()) activity.dataLoading.showEmptyView() else activity.dataLoading.showContentView()
    }
}

/** Retrying after a failed first load asks for the first page again. */
class RequestRetryHandler(private val activity: ShowOffYourPicsActivity) : () -> Unit {
    override fun invoke() {
        activity.request(true)
    }
}
