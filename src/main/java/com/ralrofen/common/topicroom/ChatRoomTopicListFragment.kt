/*
 * Shows a paged list of topic chat rooms: either the general list or the user's own rooms, chosen
 * by a fragment argument read when the layout is picked. Each page flows from createRequest
 * through the base class into onSuccess, then processDataBeforeAddInAdapter, then
 * setDataToAdapter, which dedupes and sorts dataList before handing it to the adapter. EventBus
 * handlers for dismiss, create/edit, join and quit patch rows already loaded. The fragment
 * registers with EventBus in initListView and unregisters in onDestroy. Scroll listeners slide the
 * create button and toggle a jump-to-top button, and a badge observer drives the red dot on the
 * my-rooms entry.
 */
package com.ralrofen.common.topicroom

import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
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
import com.ralrofen.common.event.TopicRoomQuitEvent
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.clickable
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

class ChatRoomTopicListFragment : BaseListFragment<ChatRoomTopicListEntity>() {

    /**
     * Only getLayoutResId sets this, so the layout, adapter, request and empty text only see the
     * right mode after that call; before it, the flag reads false.
     */
    private var selfTopicRoom = false

    private val imgCreateTopic by bind<ImageView>(R.id.imgCreateTopic)

    private val searchRoom by bind<SearchTopicChatroomView>(R.id.searchRoom)
    private val ivJumpTop by bind<ImageButton>(R.id.iv_jump_top)
    /**
     * Added to every fetched page before sorting; later copies of the same roomId are dropped by
     * the dedupe in setDataToAdapter.
     */
    private val selfTopicList = mutableListOf<ChatRoomTopicListEntity>()

    /**
     * Nullable because it is looked up with findViewByIdMyBeNull, and a layout may lack the
     * topicArrow view; every use goes through ?.
     */
    private var csMyTopicRoom: ConstraintLayout? = null


    /**
     * Assigned in initListView; addNoMoreView reads it, so that method must not run before
     * initListView.
     */
    private lateinit var llNoMore: LinearLayout
    override fun getLayoutResId(): Int {
        // Missing arguments or a missing key both fall back to false, meaning the general list.
        selfTopicRoom = arguments?.getBoolean("ENTER_CHAT_SELF_TOPIC_ROOM") ?: false
        return if (selfTopicRoom) R.layout.fragment_self_chat_room_topics_list else R.layout.fragment_chat_room_topics_list
    }

    override fun initListView() {
        EventBusHelper.register(this)
        rvList.addLinearItemDecoration(false, 16.dp2Px(), false, true)
        csMyTopicRoom = findViewByIdMyBeNull<ConstraintLayout>(R.id.topicArrow)
        csMyTopicRoom?.click {
            go("/message/classificationActivity")
        }
        imgCreateTopic.click {
            AnalysisHelper.logEvent("TOPIC_ROOM_CREATE")
            val user = UserManager.getInstance().user
            // The == true comparison treats a null user the same as a non-gold user, so both see
            // the tip dialog instead of the create dialog.
            if (user?.isGold == true) {
                showChatRoomCreateDialog()
            } else {
                context?.let {
                    CreateChatRoomTipDialog(it).show()
                }
            }
        }
        ivJumpTop.click {
            rvList.scrollToPosition(0)
            ivJumpTop.visible(false)
        }
        // Both branches hide the search view; only the general list wires the search callbacks and
        // the welcome observer.
        if (selfTopicRoom) {
            searchRoom.visible(false)
        } else {
            searchRoom.visible(false)
            // While a search runs, the list container and the create button are hidden; the end
            // callback restores them and jumps to the top only when there is data to scroll.
            searchRoom.setOnSearchStart {
                srlContent.visible(false)
                imgCreateTopic.visible(false)
            }
            searchRoom.setOnSearchEnd {
                srlContent.visible(true)
                imgCreateTopic.visible(true)
                if (dataList.isNotEmpty()) {
                    rvList.scrollToPosition(0)
                }
            }

            // Fires on every resume; showWelcome's preference flag keeps the dialog to one showing
            // per user.
            lifecycle.addObserver(LifecycleEventObserver { source, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        showWelcome()
                    }
                    else -> {}
                }
            })
        }
        // Registered in both modes, so the search keyboard is dismissed whenever the fragment
        // pauses.
        lifecycle.addObserver(LifecycleEventObserver { source, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    searchRoom.hideKeyBoard()
                }
                else -> {}
            }
        })

        // These two flags make each slide start only once per state change rather than on every
        // onScrolled call. tag0 means the button has been moved down, tag1 means it has been moved
        // back, and each branch clears the other flag.
        var animRunningTag0 = false
        var animRunningTag1 = false
        // One ViewPropertyAnimator is reused for both directions, so a new translation replaces
        // the target of the running one.
        val propertyAnim: ViewPropertyAnimator = imgCreateTopic.animate()
        propertyAnim.duration = 100L

        rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            //开始拖动时隐藏键盘
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    searchRoom.hideKeyBoard()
                }
            }

            //RecyclerView被滚动监听
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // With no rows there is nothing to scroll, so the button position and the jump
                // button are left unchanged.
                if (dataList.isEmpty()) return
                // At the bottom, the create button is shifted 52dp down; any other position moves
                // it back to 0.
                if (isSlideToBottom(recyclerView)) {
                    if (!animRunningTag0) {
                        propertyAnim.translationY(52.dp)
                        animRunningTag0 = true
                        animRunningTag1 = false
                    }
                } else if (!animRunningTag1) {
                    propertyAnim.translationY(0f)
                    animRunningTag0 = false
                    animRunningTag1 = true
                }
                // An offset of 0 means the list is at its top, where the jump button would do
                // nothing.
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    ivJumpTop.visible(false)
                } else {
                    ivJumpTop.visible(true)
                }
            }
        })

        // Inflated once and kept as the footer that addNoMoreView attaches or re-shows.
        llNoMore = UIHelper.inflate(context, R.layout.layout_no_more_topic) as LinearLayout
        val taTvCreateTopic = llNoMore.findViewById<TextView>(R.id.tvCreateChatRoom)
        // A LinkMovementMethod is needed for the clickable span below to receive taps.
        taTvCreateTopic.movementMethod = LinkMovementMethod.getInstance()
        val spannable = SpannableStringBuilder()
        spannable.append(string(R.string.no_more_topic_room_tip0))
        spannable.append(" ")
        // The span repeats the create button's gold check but uses requireContext, which throws if
        // the fragment is detached when tapped.
        spannable.clickable(string(R.string.no_more_topic_room_tip_to_create)) {
            AnalysisHelper.logEvent("TOPIC_ROOM_CREATE")
            val user = UserManager.getInstance().user
            if (user?.isGold == true) {
                showChatRoomCreateDialog()
            } else {
                CreateChatRoomTipDialog(requireContext()).show()
            }
        }
        spannable.append(" ")
        spannable.append(string(R.string.no_more_topic_room_tip2))
        taTvCreateTopic.text = SpannedString(spannable)
        //处理消息红点
        initBadge()
    }

    /**
     * Skipped for the own-rooms list. Observing with the fragment as lifecycle owner stops updates
     * once it is destroyed. The dot shows when either new-count is non-zero.
     */
    private fun initBadge() {
        if (selfTopicRoom) return
        csMyTopicRoom?.apply {
            val tvMsgTip = findViewById<View>(R.id.msgTip)
            BadgeManager.getInstance().badgeLiveData.observe(this@ChatRoomTopicListFragment) {
                val hasNew = it.newInMyTopicGrp != 0 || it.newInJoinedTopicGrp != 0
                tvMsgTip?.visible(hasNew)
            }
        }
    }

    private fun showChatRoomCreateDialog() {
        // The result callback is empty; in the shown code a created room enters the list only
        // through onTopicRoomUpdateSuccessEvent with initCreate set.
        val dialog = ChatRoomCreateTopicDialog(requireContext()) { _ ->
        }
        dialog.show()
    }

    /**
     * 判断RecyclerView是否已滑到底部
     */
    private fun isSlideToBottom(rv: RecyclerView?): Boolean {
        if (rv == null) return false
        return if (rv.computeVerticalScrollExtent() + rv.computeVerticalScrollOffset() >= rv.computeVerticalScrollRange()) true
        else false
    }

    /**
     * 新建的聊天室默认已加入，并放在列表第一位
     */
    private fun createTopicRoomSuccessCallback(chatRoomTopicCreateEntity: ChatRoomTopicCreateEntity) {
        val chatRoomTopicListEntity = ChatRoomTopicListEntity()
        chatRoomTopicListEntity.title = chatRoomTopicCreateEntity.title
        chatRoomTopicListEntity.description = chatRoomTopicCreateEntity.description
        chatRoomTopicListEntity.roomId = chatRoomTopicCreateEntity.roomId
        chatRoomTopicListEntity.ownerId = chatRoomTopicCreateEntity.userId
        chatRoomTopicListEntity.coverId = chatRoomTopicCreateEntity.coverId
        chatRoomTopicListEntity.coverUrl = chatRoomTopicCreateEntity.coverUrl
        chatRoomTopicListEntity.joined = true
        if (dataList.isNotEmpty()) {
            chatRoomTopicListEntity.orderValue = dataList[0].orderValue + 1
            dataList.add(0, chatRoomTopicListEntity)
            rvList.scrollToPosition(0)
        } else {
            dataList.add(chatRoomTopicListEntity)
        }
        setDataToAdapter(dataList)
    }

    override fun onLoadNoMore() {
    }

    override fun createAdapter(): BaseQuickAdapter<ChatRoomTopicListEntity, BaseViewHolder> {
        return ItemTopicAdapter(selfTopicRoom) {
            // The click callback passes a position; positions at or past dataList.size are ignored
            // so the more-dialog never opens for a row that is gone.
            if (it >= dataList.size) return@ItemTopicAdapter
            showMoreDialog(it)
        }
    }

    override fun createRequest(): Flowable<HttpResult<List<ChatRoomTopicListEntity>>> {
        return if (selfTopicRoom) {
            // pageNum is kept by BaseListFragment; onSuccess rolls it back when a later page comes
            // back empty.
            ApiService.api.getSelfChatRoomTopicsList(pageNum)
        } else {
            ApiService.api.getChatRoomTopicsList(pageNum)
        }
    }

    override fun processDataBeforeAddInAdapter(
        it: List<ChatRoomTopicListEntity>
    ): List<ChatRoomTopicListEntity> {
        // Works on a copy, merges selfTopicList and sorts ascending by orderValue.
        // setDataToAdapter later re-sorts descending, which gives the final order.
        val itNewList = it.toMutableList().also {
            it.addAll(selfTopicList)
            if (it.size > 1) {
                it.sortWith(compareBy { entity -> entity.orderValue })
            }
        }
        itNewList.forEach {
            // Entities are changed in place: rows without a cover URL get a random local
            // background. random() throws NoSuchElementException if that background list is empty.
            if (it.coverUrl.isEmpty()) {
                it.coverResource = TopicRoomBackgroundManager
                    .instance.localTopicRoomBackground
                    .random().coverResource
            }
        }
        return super.processDataBeforeAddInAdapter(itNewList)
    }


    override fun onSuccess(list: List<ChatRoomTopicListEntity>, pageNum: Int) {
        // Page 1 replaces everything; later pages append.
        if (pageNum == 1) {
            srlContent.finishRefresh()
            dataList.clear()
            dataList.addAll(processDataBeforeAddInAdapter(list))
            setDataToAdapter(dataList)
            // Only a first page of at least 20 rows hides the footer. A shorter page, for example
            // 12 rows, sets the empty view and turns off refresh and load-more.
            if (dataList.isNotEmpty() && dataList.size >= 20) {
                if (adapter.hasFooterLayout()) {
                    adapter.footerLayout?.gone()
                }
            } else {
                adapter.setEmptyView(emptyView)
                setCanRefreshOrLoadMore(false)
            }
        } else {
            srlContent.finishLoadMore()
            if (list.isEmpty()) {
                // Stepping back keeps pageNum on the last page that had data, so the next
                // load-more asks for the same page again.
                this.pageNum = this.pageNum - 1
                onLoadNoMore()
            } else {
                val newList = processDataBeforeAddInAdapter(list)
                dataList.addAll(newList)
                setDataToAdapter(dataList)
                if (adapter.hasFooterLayout()) {
                    adapter.footerLayout?.gone()
                }
            }
        }
    }

    private fun addNoMoreView() {
        // The footer is reused when present, so llNoMore is added at most once through this
        // method.
        if (adapter.hasFooterLayout()) {
            adapter.footerLayout?.visible()
        } else {
            adapter.addFooterView(llNoMore)
        }
    }

    /**
     * Takes dataList itself as its argument in every shown call. showCreateTopic reads dataList
     * before the dedupe, so it sees the pre-dedupe size.
     */
    private fun setDataToAdapter(list: MutableList<ChatRoomTopicListEntity>) {
        showCreateTopic()
        // 按roomId去重后按排序值降序
        val uniqueRoom = list.distinctBy { it.roomId }
            .sortedByDescending { it.orderValue }
        // Clearing is safe even when list is dataList, because distinctBy and sortedByDescending
        // already produced a new list.
        dataList.clear()
        dataList.addAll(uniqueRoom)
        adapter.setList(dataList)
    }

    /**
     * Refresh is forced off after the base call whatever canDo is, so only load-more follows the
     * argument.
     */
    override fun setCanRefreshOrLoadMore(canDo: Boolean) {
        super.setCanRefreshOrLoadMore(canDo)
        srlContent.setEnableRefresh(false)
    }

    private fun showMoreDialog(position: Int) {
        // Both menu items use the same icon, and both close over the position given when the
        // dialog opened.
        val iDismiasChatRoom = MoreDialog.Item(
            R.drawable.ic_block,
            "DISMISS CHATROOM"
        )
        val iEdit = MoreDialog.Item(
            R.drawable.ic_block,
            "EDIT"
        )
        MoreDialog.Builder(requireContext())
            .addItem(iEdit to {
                // 编辑
                editTopic(position)
            }).addItem(iDismiasChatRoom to {
                // 解散
                showDismissTopicDialog(position)
            }).cancelButton().build().show()
    }

    private fun editTopic(position: Int) {
        // The entity is fetched when the dialog opens and changed in place on save;
        // notifyItemChanged redraws the row at that same position.
        val entity = adapter.getItem(position)
        val dialog = ChatRoomCreateTopicDialog(
            requireContext(),
            entity.title,
            entity.description,
            entity.coverId,
            entity.roomId,
            entity.ownerId
        ) {
            entity.title = it.title
            entity.description = it.description
            entity.coverId = it.coverId
            entity.coverUrl = it.coverUrl
            adapter.notifyItemChanged(position)
        }
        dialog.show()
    }

    private fun showDismissTopicDialog(position: Int) {
        // The room to dismiss is read from the adapter only when the user confirms, not when the
        // dialog is built.
        val dialog = CustomAlertDialog(
            context = requireContext(),
            title = string(R.string.sure_dismiss_this_topic_chatroom),
            content = string(R.string.content_dismiss_topic),
            leftText = "CANCEL",
            rightText = "DISMISS",
            canceledOutSide = true,
            leftBtnColor = R.color.color_666666,
            rightBtnColor = R.color.text_theme,
            rightAction = {
                ApiService.api.dismissTopicRoom((adapter.getItem(position)).roomId)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, {
                        // The entity is looked up by position before deleteItem runs, while that
                        // position still refers to it. The create button is re-evaluated
                        // afterwards because the list may now be empty. Failures do nothing.
                        dataList.remove(adapter.getItem(position))
                        deleteItem(position)
                        showCreateTopic()
                    }, {
                    }))
            }
        )
        dialog.show()
    }

    override fun createEmptyView(): View {
        val emptyView = UIHelper.inflate(
            context,
            R.layout.layout_empty_topic_room
        )
        emptyView.findViewById<View>(R.id.btCreateTopic).click {
            // Forwards to the create button so the gold check and analytics event run exactly as
            // they do for it.
            imgCreateTopic.performClick()
        }
        emptyView.findViewById<TextView>(R.id.tvEmptyContent).text = if (selfTopicRoom) {
            string(R.string.no_topic_rooms_create)
        } else {
            string(R.string.no_topic_rooms_found)
        }
        return emptyView
    }

    private fun showWelcome() {
        // Skips when no user is logged in or the fragment is detached, so the per-user preference
        // key is never built from a null id.
        if (UserManager.getInstance().user == null || !isAdded) {
            return
        }
        if (!SharedPreferenceUtil.get("showWelcomeTopic${UserManager.getInstance().user?.userId}", false)) {
            activity?.let {
                // The flag is written only after the dialog is shown, so with no activity the
                // welcome is retried on a later resume.
                TopicListWelcomeDialog(it).show()
                SharedPreferenceUtil.put("showWelcomeTopic${UserManager.getInstance().user?.userId}", true)
            }
        }
    }

    override fun onDestroy() {
        // Unregisters before super, pairing with the registration in initListView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * 解散
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomDismissEvent(event: TopicRoomDismissEvent) {
        // Stops at the first row with the dismissed roomId; the row is removed from the adapter
        // and then from dataList.
        for (entity in adapter.data) {
            if (entity.roomId == event.roomId) {
                if (adapter.data.contains(entity)) {
                    deleteItem(adapter.data.indexOf(entity))
                    dataList.remove(entity)
                }
                break
            }
        }
        showCreateTopic()
    }

    /**
     * 编辑
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomUpdateSuccessEvent(event: TopicRoomEditEvent) {
        // initCreate routes to the prepend path; otherwise every row with a matching roomId is
        // updated in place and marked joined.
        if (event.initCreate) {
            createTopicRoomSuccessCallback(event.topicCreateEntity)
        } else {
            for ((index, entity) in adapter.data.withIndex()) {
                if (entity.roomId == event.topicCreateEntity.roomId) {
                    adapter.getItem(index).let {
                        it.title = event.topicCreateEntity.title
                        it.description = event.topicCreateEntity.description
                        it.roomId = event.topicCreateEntity.roomId
                        it.ownerId = event.topicCreateEntity.userId
                        it.coverId = event.topicCreateEntity.coverId
                        it.coverUrl = event.topicCreateEntity.coverUrl
                        it.joined = true
                    }
                    adapter.notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * 加入聊天室时
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomJoinSuccessEvent(event: TopicRoomJoinEvent) {
        // Uses the last row with this roomId; -1 means the room is not loaded and nothing changes.
        val position = adapter.data.indexOfLast {
            it.roomId == event.roomId
        }
        if (position == -1) return

        if (!(adapter.data[position].joined)) {
            adapter.data[position].joined = true
            adapter.notifyItemChanged(position)
        }
        // Clearing hasNew may notify the same row a second time; both badge keys are reset only
        // when no row still has hasNew == 1.
        if ((adapter.data[position]).hasNew == 1) {
            adapter.data[position].hasNew = 0
            adapter.notifyItemChanged(position)
            // 没有未读的聊天室时清除红点
            if (adapter.data.count {
                    it.hasNew == 1
                } == 0) {
                BadgeManager.getInstance().changeValueBadges(0, "newJoinTopicRoom")
                BadgeManager.getInstance().changeValueBadges(0, "newMyTopicRoom")
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomQuitEvent(event: TopicRoomQuitEvent) {
        // Like the join handler, only the last matching row is set to not joined.
        val position = adapter.data.indexOfLast {
            it.roomId == event.roomId
        }
        if (position == -1) return
        adapter.data[position].joined = false
        adapter.notifyItemChanged(position)
    }

    private fun showCreateTopic() {
        // The create button is visible only while dataList has rows.
        imgCreateTopic.visible(dataList.isNotEmpty())
    }

}
