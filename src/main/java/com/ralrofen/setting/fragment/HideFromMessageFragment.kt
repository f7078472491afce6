/*
 * Shows a paged list of users whose messages are hidden, with an unhide action on each row.
 * initView wires the refresh layout and adapter, requests page 1 and attaches a websocket
 * listener. httpRequest hands each response to onSuccess or onFailed, which update the rows, swap
 * the loading, error or empty view, and adjust pageNum and paging. Rows also leave the list
 * through unhiding, a blocked-user event or an incoming SAY message. onPause posts
 * MessageUnHideEvent once any unhide has succeeded.
 */
package com.ralrofen.setting.fragment

import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.PageScrollTopInterface
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.event.MessageUnHideEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.setting.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import ok.WsManager
import ok.listener.WsStatusListener
import okhttp3.Response
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

class HideFromMessageFragment : BaseFragment(),PageScrollTopInterface {
    companion object {
        const val START_PAGE_NUM = 1
    }
    private lateinit var srlContent: SmartRefreshLayout
    private lateinit var rvList: RecyclerView
    private lateinit var adapter: HiddenMessageItemAdapter
    /**
     * Last page requested. Load-more raises it before asking, and a failed or empty later page
     * lowers it again, so the next load-more asks for the same page.
     */
    private var pageNum = START_PAGE_NUM   //初始化pageNum

    /**
     * These three views take turns in the adapter's empty slot: loading until the first response,
     * error after a first-page failure, and empty once no rows remain.
     */
    private lateinit var loadingView: View
    private lateinit var errorView: View
    private lateinit var emptyView: View
    /**
     * Set by every successful unhide and never cleared. onPause reads it.
     */
    private var hasUnHideAction = false

    override fun getLayoutResId(): Int = com.ralrofen.common.R.layout.fragment_base_list
    override fun initView(root: View) {
        // Registered here and unregistered in onDestroy, so user-state events reach this fragment
        // for its whole lifetime.
        EventBusHelper.register(this)
        srlContent = findViewById(com.ralrofen.common.R.id.srl_content)
        rvList = findViewById(com.ralrofen.common.R.id.rv_list)
        loadingView = createLoadingView()
        errorView = createErrorView()
        emptyView = createEmptyView()
        // Refresh and load-more stay off until the first request answers, so no second load can
        // start while page 1 is pending.
        setCanRefreshOrLoadMore(false)
        setRefreshHeaderAndFooter()
        srlContent.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                httpRequest(START_PAGE_NUM)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Example: pageNum 3 means load-more asks for page 4. If page 4 fails or comes
                // back empty, pageNum returns to 3.
                pageNum++
                httpRequest(pageNum)
            }

        })
        adapter = HiddenMessageItemAdapter()
        // The loading view fills the empty list until the first response replaces it with rows,
        // the empty view or the error view.
        adapter.setEmptyView(loadingView)
        rvList.layoutManager = LinearLayoutManager(requireContext())
        rvList.adapter = adapter
        httpRequest(START_PAGE_NUM)
        // This listener removes rows when SAY messages arrive. onDestroy detaches it.
        WsManager.getDefault()?.setWsStatusListener(wsSocketListener)
    }

    override fun onScrollTop() {
        rvList.scrollToPosition(0)
    }

    private fun setRefreshHeaderAndFooter() {
        // Ends any refresh still running before the header and footer are replaced.
        if (srlContent.isRefreshing){
            srlContent.finishRefresh()
        }
        srlContent.setRefreshHeader(BaseListRefreshHeader(requireContext()))
        srlContent.setRefreshFooter(BaseListRefreshFooter(requireContext()))
    }

    inner class HiddenMessageItemAdapter :
        BaseQuickAdapter<ListUserEntity, BaseViewHolder>(R.layout.item_setting_hide_from_message) {
        /**
         * Binds one row. Team-channel rows show the app's team channel name in upper case instead
         * of the username and are never drawn as hidden. Other rows with either hide flag show the
         * hidden-user caption instead of age and location.
         */
        override fun convert(holder: BaseViewHolder, item: ListUserEntity) {
            val iv = holder.getView<ImageView>(R.id.iv_avatar)
            val tvName = holder.getView<TextView>(R.id.tv_name)
            val btnUnhide = holder.getView<TextView>(R.id.btn_un_hide)
            val tvAgeAndLocation = holder.getView<TextView>(R.id.tv_age_and_region)

            // Example: isHideProfile false, isBlockedMe true and isTeamChannel false give
            // isHiddenMsg true.
            val isReceivedHidden = item.isHideProfile || item.isBlockedMe
            val isTeamTextEnable = item.isTeamChannel
            val isHiddenMsg = isReceivedHidden && !isTeamTextEnable
            val unHideText = string(com.ralrofen.common.R.string.unhide).lowercase(Locale.ROOT)
            btnUnhide.text = unHideText
            // Assigning the flags replaces every existing paint flag with underline alone.
            btnUnhide.paintFlags = Paint.UNDERLINE_TEXT_FLAG

            // A non-team row with a hidden profile shows the hidden_circle drawable instead of the
            // user's avatar.
            iv.load(
                if (item.isHideProfile && !isTeamTextEnable) com.ralrofen.common.R.drawable.hidden_circle else item.avatar,
                "option_circle",
                cropInfo = item.cropInfo
            )
            val nameText = if (isTeamTextEnable) {
                String.format(
                    string(com.ralrofen.common.R.string.team_channel_app_name),
                    string(com.ralrofen.common.R.string.app_full_name)
                ).uppercase()
            } else {
                item.username
            }
            tvName.text = nameText
            // Both branches of isHiddenMsg below set the name color again, so the value set here
            // is overwritten.
            if ((item.isHideProfile || item.matchedExpired()) && !isTeamTextEnable){
                tvName.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
            }else{
                tvName.setTextColor(color(com.ralrofen.common.R.color.text_theme))
            }
            if (isHiddenMsg) {
                tvName.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
                tvAgeAndLocation.text = string(com.ralrofen.common.R.string.hidden_user)
                tvAgeAndLocation.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
            } else {
                // A visible row is dimmed only when its match has expired and it is not a team
                // channel.
                tvName.setTextColor(
                    color(
                        if (item.matchedExpired() && !isTeamTextEnable) com.ralrofen.common.R.color.text_sub_theme
                        else com.ralrofen.common.R.color.text_theme
                    )
                )
                // Produces, for example, age, then the dot string, a space and the gender, then ",
                // " and the address. The gender and address parts are skipped when empty, so the
                // text may be the age alone.
                val ageAndLocationText = buildString {
                    //用户性别
                    val location = item.location
                    // The gender text comes from a TypeConfig key lookup. An empty result drops
                    // the dot separator.
                    val gender: String =
                        TypeConfig.instance.typeGender.getValueByKey(item.gender, true)

                    append(item.age)
                    if (gender.isNotEmpty()) {
                        append(string(com.ralrofen.common.R.string.dot))
                        append(" ")
                        append(gender)
                    }
                    if (location.toDotAddress().isNotEmpty()) {
                        append(", ")
                        append(location.toDotAddress())
                    }
                }
                tvAgeAndLocation.visible()
                tvAgeAndLocation.text = ageAndLocationText
            }

            // This runs after both branches, so support and team-channel rows hide the caption
            // line whatever text was set above.
            tvAgeAndLocation.visible(!item.isSupport && !item.isTeamChannel)

            // Each bind sets a new listener that captures this row's item.
            btnUnhide.click {
                unHideMessage(item)
            }
            // Consumes taps on the item without any action
            holder.itemView.click {

            }
        }

    }

    /**
     * Asks the server to remove the conversation with this user and shows loading meanwhile. On
     * success it sets the flag read in onPause and removes the row. If no row remains, it shows
     * the empty view and turns paging off. On failure it only shows a toast with the error
     * message.
     */
    fun unHideMessage(item: ListUserEntity) {
        ApiService.api.removeConversation(item.userId, 2)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this@HideFromMessageFragment, {
                hasUnHideAction = true
                adapter.remove(item)
                if (adapter.data.isEmpty()){
                    adapter.setEmptyView(emptyView)
                    setCanRefreshOrLoadMore(false)
                }
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * Stores pageNo as the current page before the call. Both outcomes turn paging back on first,
     * and onSuccess or onFailed may then turn it off again.
     */
    private fun httpRequest(pageNo: Int) {
        pageNum = pageNo
        ApiService.api.getMessageHiddenUsers(pageNo)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                setCanRefreshOrLoadMore(true)
                onSuccess(it.list,pageNo)
            }, {
                setCanRefreshOrLoadMore(true)
                onFailed(pageNo)
            }))
    }
    /**
     * A first-page failure clears the list and shows the tappable error view with paging off. A
     * later-page failure keeps the loaded rows and steps pageNum back by one.
     */
    private fun onFailed(pageNo: Int){
        if (pageNo == START_PAGE_NUM){
            srlContent.finishRefresh(false)
            adapter.setList(null)
            adapter.removeEmptyView()
            adapter.setEmptyView(errorView)
            setCanRefreshOrLoadMore(false)
        }else{
            srlContent.finishLoadMore(false)
            pageNum--
        }
    }
    /**
     * Page 1 replaces every row and shows the empty view when the list is empty. A later page
     * appends its rows, and when that page is empty pageNum steps back with load-more still on.
     */
    private fun onSuccess(list: List<ListUserEntity>, pageNo: Int){
        adapter.removeEmptyView()
        if (pageNo == START_PAGE_NUM) {
            srlContent.finishRefresh()
            adapter.setList(list)
            if (list.isEmpty()) {
                adapter.setEmptyView(emptyView)
                setCanRefreshOrLoadMore(false)
            }
        } else {
            srlContent.finishLoadMore()
            if (list.isEmpty()){
                pageNum--
            }
            adapter.addData(list)
        }
    }

    /**
     * Tapping the error view brings back the loading view, turns paging on and reloads page 1.
     */
    private fun createErrorView() : View{
        val errorView = UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_base_error_view)
        errorView.click {
            adapter.setEmptyView(loadingView)
            setCanRefreshOrLoadMore(true)
            httpRequest(START_PAGE_NUM)
        }
        return errorView
    }

    private fun createEmptyView() : View  = UIHelper.inflate(context,R.layout.layout_hide_from_message_empty)
    private fun createLoadingView() : View  = UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_base_loading_view)

    /**
     * Turns pull-to-refresh and load-more on or off together.
     */
    private fun setCanRefreshOrLoadMore(canDo: Boolean) {
        srlContent.setEnableRefresh(canDo)
        srlContent.setEnableLoadMore(canDo)
    }

    /**
     * Because the flag is never reset, the event is posted again on every pause after the first
     * successful unhide.
     */
    override fun onPause() {
        super.onPause()
        if (hasUnHideAction) {
            EventBusHelper.post(MessageUnHideEvent())
        }
    }
    /**
     * Unregisters from the event bus and detaches the websocket listener before the parent
     * teardown.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        WsManager.getDefault()?.removeListener(wsSocketListener)
        super.onDestroy()
    }
    /**
     * Runs on the main thread. Rows matching event.userId are dropped only when isBlocked is 1.
     * Any other value leaves the list unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (adapter.data.isEmpty()){
            return
        }
        // Matches are collected first. Each index is then looked up again, so earlier removals do
        // not shift later ones.
        val updateUser = adapter.data.filter { it.userId == event.userId }
        if (updateUser.isEmpty()){
            return
        }
        updateUser.forEach {
            val index = adapter.data.indexOf(it)
            if (index > -1 && event.isBlocked == 1){
                adapter.removeAt(index)
                if (adapter.data.isEmpty()){
                    adapter.setEmptyView(emptyView)
                    setCanRefreshOrLoadMore(false)
                }
            }
        }
    }

    private val wsSocketListener = object : WsStatusListener() {
        override fun onFailure(t: Throwable, response: Response?) {
            super.onFailure(t, response)

        }

        // For a SAY message, removes the first row whose userId equals data.toUid. If that empties
        // the list, it shows the empty view and turns paging off.
        override fun <T : Any> onMessage(message: String, data: T) {
            super.onMessage(message, data)
            if (data is CommonMessageResponseEntity && data.type == MessageTypeEnum.SAY.value) {
                adapter.data.firstOrNull { it.userId == data.toUid }?.apply {
                    adapter.remove(this)
                    if (adapter.data.isEmpty()) {
                        adapter.setEmptyView(emptyView)
                        setCanRefreshOrLoadMore(false)
                    }
                }
            }
        }
    }

}
