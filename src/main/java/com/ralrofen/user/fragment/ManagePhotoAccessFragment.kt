/*
 * Shows the paged requests to see my private album. The adapter's accept and decline callbacks
 * both go to answer with the row position. On success the row is removed from both dataList and
 * the adapter, and an accepted user is posted in AcceptPhotoAccessEvent.
 */
package com.ralrofen.user.fragment

import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ManagePhotoUserEntity
import com.ralrofen.common.event.AcceptPhotoAccessEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.ManagePhotoAccessAdapter

/** The users asking to see my private album: accept lets them in (and moves them to the shared page), decline turns them down. */
class ManagePhotoAccessFragment : BaseListFragment<ManagePhotoUserEntity>() {

    /**
     * The first two callbacks are accept and decline, and each receives the clicked row's
     * position.
     */
    override fun createAdapter() = ManagePhotoAccessAdapter(R.layout.item_manage_photo_access, true, false, true,
        { answer(it, true) }, { answer(it, false) }, null, null, null, null).apply {
        // Clicks on positions past the end of dataList are ignored.
        setOnItemClickListener { _, _, position ->
            if (position < dataList.size) goProfile(userId = dataList[position].userId, pageFrom = "Private_album_requests_list")
        }
    }

    override fun createRequest() = ApiService.getApi().getPrivatePhotoRequestList(pageNum)

    override fun initListView() {}

    private fun answer(position: Int, accept: Boolean) {
        // A stale position from a row already removed returns without a request.
        if (position !in dataList.indices) return
        // The item is kept rather than the position because rows can shift while the request runs.
        // If row 3 is answered and row 1 is removed meanwhile, indexOf finds the item at 2.
        val item = dataList[position]
        val api = ApiService.getApi()
        (if (accept) api.accessPrivateAlbum(item.userId) else api.rejectPrivateAlbum(item.userId))
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, onSuccess = { _: BooleanEntity ->
                val index = dataList.indexOf(item)
                if (index >= 0) {
                    dataList.removeAt(index)
                    // Both lists are cut at the same index so adapter rows stay aligned with
                    // dataList.
                    adapter.removeAt(index)
                    if (adapter.data.isEmpty()) adapter.setEmptyView(emptyView)
                }
                if (accept) EventBusHelper.post(AcceptPhotoAccessEvent(item))
            }, onFailed = { ToastUtils.textToast(it.message) }))
    }
}
