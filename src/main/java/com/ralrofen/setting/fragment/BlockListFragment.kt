/*
 * Pages the blocked members in through BaseListFragment and shows each one with avatar, name and
 * an action button. A tap sends the undo request for that member. On success the row is removed,
 * undone tells the rest of the app, and the empty view is set once no rows are left. Subclasses
 * can change the button text, the request and the follow-up through the three open members.
 */
package com.ralrofen.setting.fragment

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.setting.R
import io.reactivex.Flowable

/** The members I blocked (first tab of the block list); "Unblock" gives a member back. */
open class BlockListFragment : BaseListFragment<ListUserEntity>() {

    /**
     * A string resource id, set on each row's button with setText.
     */
    protected open val actionText: Int = R.string.label_unblock

    /**
     * Requests the page given by pageNum from BaseListFragment.
     */
    override fun createRequest(): Flowable<HttpResult<List<ListUserEntity>>> = ApiService.api.getBlockedUsers(pageNum)

    /** Undoes the block (or hide) of [user]. */
    protected open fun undo(user: ListUserEntity): Flowable<HttpResult<BooleanEntity>> = ApiService.api.unblockUser(user.userId)

    /**
     * Posts that this user is no longer blocked (isBlocked 0), so listeners of
     * UpdateUserStateEvent learn of the change.
     */
    protected open fun undone(user: ListUserEntity) {
        EventBusHelper.post(UpdateUserStateEvent(userId = user.userId, isBlocked = 0))
    }

    override fun initListView() {}

    override fun createAdapter(): BaseQuickAdapter<ListUserEntity, BaseViewHolder> =
        object : BaseQuickAdapter<ListUserEntity, BaseViewHolder>(R.layout.item_setting_block_user) {
            override fun convert(holder: BaseViewHolder, item: ListUserEntity) {
                holder.getView<ImageView>(R.id.iv_avatar).load(item.avatar, "option_circle")
                holder.setText(R.id.tv_name, item.username)
                holder.setText(R.id.btn_action, actionText)
                holder.getView<android.view.View>(R.id.btn_action).click {
                    // Each tap starts its own request and shows a loading indicator while it runs.
                    // On success the row is removed by item rather than by position. On failure
                    // the row stays and the server message is shown.
                    undo(item).compose(RxUtil.ioMain())
                        .compose(withLoading())
                        .subscribe(HttpResultSubscriber<BooleanEntity>(this@BlockListFragment, onSuccess = {
                            remove(item)
                            undone(item)
                            if (data.isEmpty()) setEmptyView(emptyView)
                        }, onFailed = { ToastUtils.textToast(it.message) }))
                }
            }
        }
}
