/*
 * Shows the signed-in user's own topic chat rooms as a paged list, with a floating create button
 * and a per-item menu for editing or dismissing a room. Each page fetched by createRequest goes
 * through onSuccess, then processDataBeforeAddInAdapter, which merges, sorts and fills in missing
 * covers, then setDataToAdapter, which drops duplicate roomIds, sorts by descending orderValue and
 * replaces both dataList and the adapter's list. EventBus handlers keep the list in step with
 * joins, dismissals, edits and newly created rooms. initListView registers this fragment with
 * EventBus and onDestroy unregisters it.
 */
package com.ralrofen.message.fragment

import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ChatRoomTopicCreateEntity
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.TopicRoomDismissEvent
import com.ralrofen.common.event.TopicRoomEditEvent
import com.ralrofen.common.event.TopicRoomJoinEvent
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.topicroom.ChatRoomCreateTopicDialog
import com.ralrofen.common.topicroom.CreateChatRoomTipDialog
import com.ralrofen.common.topicroom.ItemTopicAdapter
import com.ralrofen.common.topicroom.TopicListWelcomeDialog
import com.ralrofen.common.topicroom.TopicRoomBackgroundManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyTopicChatroomFragment : BaseListFragment<ChatRoomTopicListEntity>() {
    private val selfTopicList: List<ChatRoomTopicListEntity> = ArrayList()

    /**
     * Inflated at the end of initListView and used by onLoadNoMore as the "no more" footer, so it
     * must not be read before initListView has run.
     */
    private lateinit var llNoMore: LinearLayout

    private val imgCreateTopic: ImageView by bind(R.id.imgCreateTopic)

    override fun getLayoutResId(): Int {
        return R.layout.fragment_chat_room_topics_list_classification_self
    }

    override fun createRequest(): Flowable<HttpResult<List<ChatRoomTopicListEntity>>> {
        return ApiService.getApi().getSelfChatRoomTopicsList(pageNum)
    }

    /**
     * The EventBus registration here is paired with the unregister in onDestroy.
     */
    public override fun initListView() {
        EventBusHelper.register(this)
        rvList.addLinearItemDecoration(false, 16.dp2Px(), false, true)

        imgCreateTopic.click {
            AnalysisHelper.logEvent("TOPIC_ROOM_CREATE")
            val userInfo = UserManager.getInstance().user
            // Only users whose isGold is true get the create dialog; everyone else gets the tip
            // dialog. The create dialog's callback discards its result, and created rooms are
            // added in onTopicRoomUpdateSuccessEvent when initCreate is set.
            if (userInfo != null && userInfo.isGold) {
                val dia = requireContext().let {
                    ChatRoomCreateTopicDialog(it) { _ -> }
                }

                dia.show()
            } else {
                context?.let { context -> CreateChatRoomTipDialog(context).show() }
            }
        }

        // The two flags make each direction change start the animation only once; both start
        // false, so the first scroll always animates.
        var animRunningTag0 = false
        var animRunningTag1 = false
        // One animator with a 100 ms duration is reused for every translation, so each new call
        // retargets the same animation.
        val propAnim: ViewPropertyAnimator = imgCreateTopic.animate().setDuration(100L)
        rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // With no rows the button is never moved, so it stays in place over the empty
                // state.
                if (dataList.isEmpty()) return
                if (isSlideToBottom(recyclerView)) {
                    if (animRunningTag0) return
                    // While the list is at its bottom the button slides 52 dp down, and it returns
                    // to 0 as soon as the list is scrolled up.
                    propAnim.translationY(52.dp)
                    animRunningTag0 = true
                    animRunningTag1 = false
                } else {
                    if (animRunningTag1) return
                    propAnim.translationY(0f)
                    animRunningTag0 = false
                    animRunningTag1 = true
                }
            }
        })

        // Runs on every resume, but showWelcome's per-user preference flag limits the dialog to
        // one showing per user.
        lifecycle.addObserver(LifecycleEventObserver { _, event: Lifecycle.Event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    showWelcome()
                }

                else -> {}
            }
        })

        llNoMore = UIHelper.inflate(context, R.layout.layout_no_more_topic) as LinearLayout
    }

    private fun isSlideToBottom(rv: RecyclerView?): Boolean {
        if (rv == null) {
            return false
        }
        // The bottom is reached when visible extent plus offset covers the whole range, e.g.
        // extent 1000 + offset 2000 >= range 3000 gives true.
        return if (rv.computeVerticalScrollExtent() + rv.computeVerticalScrollOffset() >= rv.computeVerticalScrollRange()) {
            true
        } else {
            false
        }
    }

    /**
     * Turns a creation result into a list row marked as joined; the !! throws if the event carries
     * a null entity.
     */
    private fun createTopicRoomSuccessCallback(chatRoomTopicCreateEntity: ChatRoomTopicCreateEntity?) {
        val entity = ChatRoomTopicListEntity().apply {
            title = chatRoomTopicCreateEntity!!.title
            description = chatRoomTopicCreateEntity.description
            roomId = chatRoomTopicCreateEntity.roomId
            ownerId = chatRoomTopicCreateEntity.userId
            coverId = chatRoomTopicCreateEntity.coverId
            coverUrl = chatRoomTopicCreateEntity.coverUrl
            joined = true
        }

        if (dataList.isEmpty()) {
            dataList.add(entity)
        } else {
            // The new row gets an orderValue one above the current first row (e.g. 7 becomes 8),
            // so the descending sort in setDataToAdapter keeps it on top. Into an empty list it
            // keeps its default orderValue.
            entity.orderValue = dataList[0].orderValue + 1
            dataList.add(0, entity)
            rvList.scrollToPosition(0)
        }

        setDataToAdapter(dataList)
    }

    override fun createAdapter(): BaseQuickAdapter<ChatRoomTopicListEntity, BaseViewHolder> {
        // The guard drops menu taps whose position is no longer inside dataList.
        return ItemTopicAdapter(true, true) { position: Int ->
            if (position < dataList.size) {
                showMoreDialog(position)
            }
        }
    }

    override fun processDataBeforeAddInAdapter(it: List<ChatRoomTopicListEntity>): List<ChatRoomTopicListEntity> {
        // Merges the page with selfTopicList and sorts ascending. setDataToAdapter later re-sorts
        // descending. Rows without a coverUrl get a random local background each time they pass
        // through here, so the shown background can change between loads.
        var finalList = it.toMutableList()
        finalList.addAll(selfTopicList)
        if (finalList.size > 1) {
            finalList.sortBy { item -> item.orderValue }
        }
        for (item in finalList) {
            if (item.coverUrl.isEmpty()) {
                val background =
                    TopicRoomBackgroundManager.instance.localTopicRoomBackground.random()
                item.coverResource = background.coverResource
            }
        }

        return super.processDataBeforeAddInAdapter(finalList)
    }

    override fun onSuccess(
        list: List<ChatRoomTopicListEntity>,
        pageNum: Int
    ) {
        // Page 1 replaces everything. A first page with fewer than 20 rows sets the empty view and
        // turns off further loading.
        if (1 == pageNum) {
            srlContent.finishRefresh()
            dataList.clear()
            dataList.addAll(processDataBeforeAddInAdapter(list))
            setDataToAdapter(dataList)
            if (dataList.isEmpty() || dataList.size < 20) {
                adapter.setEmptyView(emptyView)
                setCanRefreshOrLoadMore(false)
            }
            if (adapter.hasFooterLayout()) adapter.footerLayout?.gone()
        } else {
            srlContent.finishLoadMore()
            if (list.isEmpty()) {
                // An empty later page rolls pageNum back, so the next load-more asks for the same
                // page number again.
                this.pageNum--
                onLoadNoMore()
            } else {
                val itAdapter = processDataBeforeAddInAdapter(list)
                dataList.addAll(itAdapter)
                setDataToAdapter(dataList)
                if (adapter.hasFooterLayout()) adapter.footerLayout?.gone()
            }
        }
    }

    /**
     * The footer is added once and afterwards only shown again.
     */
    override fun onLoadNoMore() {
        val hasFooterLayout = adapter.hasFooterLayout()
        if (hasFooterLayout) {
            adapter.footerLayout?.visible()
        } else {
            adapter.addFooterView(llNoMore)
        }
    }

    private fun setDataToAdapter(list: List<ChatRoomTopicListEntity>) {
        // On page 1 the button tracks whether any rows exist; on later pages it is always shown.
        if (pageNum == 1) {
            imgCreateTopic.visible(dataList.isNotEmpty())
        } else {
            imgCreateTopic.visible()
        }

        // The first row for each roomId wins, e.g. [A(3), B(5), A(9)] becomes [A(3), B(5)] and
        // then, sorted, [B, A]. finalList is a separate list, so passing dataList itself in is
        // fine even though dataList is cleared below.
        val hashSet: HashSet<String> = hashSetOf()
        val finalList: MutableList<ChatRoomTopicListEntity> = mutableListOf()
        for (e in list) {
            if (hashSet.add(e.roomId)) {
                finalList.add(e)
            }
        }
        val addList = finalList.sortedByDescending { it.orderValue }
        dataList.clear()
        dataList.addAll(addList)
        adapter.setList(dataList)
    }

    override fun setCanRefreshOrLoadMore(canDo: Boolean) {
        super.setCanRefreshOrLoadMore(canDo)
        // Pull-to-refresh stays off whatever canDo is; only the base class's other handling
        // follows canDo.
        srlContent.setEnableRefresh(false)
    }

    private fun showMoreDialog(position: Int) {
        val dia = MoreDialog.Builder(requireContext())
            .addItem(MoreDialog.Item(R.drawable.ic_block, "EDIT") to {
                editTopic(position)
            })
            .addItem(MoreDialog.Item(R.drawable.ic_block, "DISMISS CHATROOM") to {
                showDismissTopicDialog(
                    position
                )
            }).cancelButton()
            .build()
        dia.show()
    }

    private fun editTopic(position: Int) {
        // Edits the adapter's row in place, roomId included, and redraws only that position.
        val model = adapter.getItem(position)
        val dia = ChatRoomCreateTopicDialog(
            requireContext(), model.title, model.description, model.coverId, model.roomId,
            model.ownerId
        ) { chatRoomTopicCreateEntity ->
            model.title = chatRoomTopicCreateEntity.title
            model.description = chatRoomTopicCreateEntity.description
            model.roomId = chatRoomTopicCreateEntity.roomId
            model.ownerId = chatRoomTopicCreateEntity.userId
            model.coverId = chatRoomTopicCreateEntity.coverId
            model.coverUrl = chatRoomTopicCreateEntity.coverUrl
            adapter.notifyItemChanged(position)
        }
        dia.show()
    }

    /**
     * position is captured when the dialog is built, and the row is looked up again by that
     * position when the request succeeds.
     */
    private fun showDismissTopicDialog(position: Int) {
        val dia = CustomAlertDialog(
            requireContext(),
            string(R.string.sure_dismiss_this_topic_chatroom),
            string(R.string.content_dismiss_topic),
            rightText = "DISMISS",
            leftText = "CANCEL",
            canceledOutSide = true,
            leftBtnColor = R.color.color_666666,
            rightBtnColor = R.color.text_theme,
            titleTextSize = 15,
            rightAction = {
                ApiService.getApi().dismissTopicRoom(adapter.getItem(position).roomId)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, {
                        // The row must be removed from dataList before deleteItem, because
                        // adapter.getItem(position) returns this row only while it is still in the
                        // adapter.
                        dataList.remove(adapter.getItem(position))
                        deleteItem(position)
                        showCreateTopic()
                    }, {
                        ToastUtils.textToast(it.message)
                    }))
            })
        dia.show()
    }

    override fun createEmptyView(): View {
        val emptyView = UIHelper.inflate<View>(context, R.layout.layout_empty_topic_room)
        val btCreate = emptyView.findViewById<View>(R.id.btCreateTopic)
        // Routing through the floating button's click applies the same gold check as the button
        // does.
        btCreate.click {
            imgCreateTopic.performClick()
        }

        emptyView.findViewById<TextView>(R.id.tvEmptyContent).text =
            string(R.string.no_topic_rooms_create)
        return emptyView
    }

    private fun showWelcome() {
        // The flag key joins "showWelcomeTopic" with the userId, so each user on the device is
        // tracked on their own. The flag is written only when an activity is available to show the
        // dialog.
        if (UserManager.getInstance()
                .user != null && isAdded() && !SharedPreferenceUtil.get(
                "showWelcomeTopic" + UserManager.getInstance().user?.userId,
                false
            )
        ) {
            activity?.let { activity ->
                TopicListWelcomeDialog(activity).show()
                SharedPreferenceUtil.put(
                    "showWelcomeTopic" + UserManager.getInstance().user?.userId,
                    true
                )
            }
        }
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomJoinSuccessEvent(event: TopicRoomJoinEvent) {
        // Clears the new marker on the last row for the joined room. The shared "newMyTopicRoom"
        // badge is reset only when no row still has hasNew == 1.
        val position = adapter.data.indexOfLast { it.roomId == event.roomId }
        if (position == -1) {
            return
        }
        if (adapter.data[position].hasNew == 1) {
            adapter.data[position].hasNew = 0
            adapter.notifyItemChanged(position)
            val data = adapter.data
            val newSum = data.count { it.hasNew == 1 }
            if (newSum == 0) {
                BadgeManager.getInstance().changeValueBadges(0, "newMyTopicRoom")
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomDismissEvent(event: TopicRoomDismissEvent) {
        // Only the first row with the matching roomId is removed; the loop stops right after it.
        for (it in adapter.data) {
            if (it.roomId == event.roomId) {
                if (adapter.data.contains(it)) {
                    deleteItem(adapter.data.indexOf(it))
                    dataList.remove(it)
                }
                break
            }
        }
        showCreateTopic()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomUpdateSuccessEvent(event: TopicRoomEditEvent) {
        // initCreate means a new room to insert at the top; otherwise the matching rows are
        // updated in place.
        if (event.initCreate) {
            createTopicRoomSuccessCallback(event.topicCreateEntity)
        } else {
            adapter.data.forEachIndexed { index: Int, it: ChatRoomTopicListEntity ->
                if (it.roomId == event.topicCreateEntity.roomId) {
                    val findE = adapter.getItem(index)
                    findE.apply {
                        this.title = event.topicCreateEntity.title
                        this.description = event.topicCreateEntity.description
                        this.roomId = event.topicCreateEntity.roomId
                        this.ownerId = event.topicCreateEntity.userId
                        this.coverId = event.topicCreateEntity.coverId
                        this.coverUrl = event.topicCreateEntity.coverUrl
                        this.joined = true
                    }

                    adapter.notifyItemChanged(index)
                    // This return ends only the current iteration, so any later rows with the same
                    // roomId are updated too.
                    return@forEachIndexed
                }
            }
        }
    }

    /**
     * Called after a dismissal so the button hides once the last row is gone.
     */
    internal fun showCreateTopic() {
        imgCreateTopic.visible(adapter.data.isNotEmpty())
    }

}
