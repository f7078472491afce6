/*
 * Shows a paged list of the topic chat rooms the user has joined, merging each page with
 * selfTopicList, dropping duplicate room ids and ordering rooms with new content first. A floating
 * create button slides away when the list is scrolled to the bottom. It opens a create dialog for
 * gold users and a tip dialog for everyone else. Each row's more menu offers edit or dismiss.
 * EventBus handlers registered in initListView and removed in onDestroy keep rows in step with
 * join, dismiss, quit and edit events posted elsewhere. A welcome dialog appears on resume once
 * per user id, tracked by a SharedPreferences flag.
 */
package com.ralrofen.message.fragment

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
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
import com.ralrofen.common.event.JoinedTopicChatroomEvent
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
import java.util.Locale

class MyJoinedTopicChatroomFragment : BaseListFragment<ChatRoomTopicListEntity>() {

    /**
     * Extra entries appended to every incoming page in processDataBeforeAddInAdapter, before the
     * sort and the later roomId deduplication.
     */
    private val selfTopicList = mutableListOf<ChatRoomTopicListEntity>()

    private val imgCreateTopic by bind<ImageView>(R.id.imgCreateTopic)

    override fun getLayoutResId() = R.layout.fragment_chat_room_topics_list_classification_joined

    /**
     * Asks for the page held in pageNum; onSuccess steps pageNum back when a later page comes back
     * empty, so the next load asks for the same page again.
     */
    override fun createRequest(): Flowable<HttpResult<List<ChatRoomTopicListEntity>>> {
        return ApiService.getApi().getJoinedChatRoomTopicsList(pageNum)
    }

    /**
     * Inflated once in initListView and attached as the footer the first time onLoadNoMore finds
     * none; lateinit throws if onLoadNoMore runs before initListView.
     */
    private lateinit var llNoMore: LinearLayout

    override fun initListView() {
        // Needed for the @Subscribe handlers below to receive events; paired with the unregister
        // call in onDestroy.
        EventBusHelper.register(this)

        rvList.addLinearItemDecoration(false, 16.dp2Px(), false, true)

        imgCreateTopic.click {

            AnalysisHelper.logEvent("TOPIC_ROOM_CREATE")

            val user = UserManager.getInstance().user
            // A null user or a user whose isGold is not true gets the tip dialog instead of the
            // create dialog.
            if (user?.isGold == true) {
                ChatRoomCreateTopicDialog(context = requireContext(), createTopicSuccess = { entity ->
                    createTopicSuccessCallback(entity)
                }).show()
            } else {
                // getContext() is null once the fragment is detached; in that case nothing is
                // shown.
                getContext()?.let {
                    CreateChatRoomTipDialog(it).show()
                }
            }
        }

        // Records which way the button last moved so repeated scroll callbacks in the same state
        // don't restart the same animation; both start false, so the first scroll always animates.
        var animRunningTag0 = false
        var animRunningTag1 = false

        // A single ViewPropertyAnimator with a 100 ms duration is reused; each translationY call
        // animates from wherever the button currently is.
        val propertyAnim = imgCreateTopic.animate()
        propertyAnim.duration = 100

        rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // With no rooms the button keeps whatever visibility setDataToAdapter gave it and
                // is not moved.
                if (dataList.isEmpty()) return

                // Example: reaching the bottom moves the button down 52 dp and sets tag0, so later
                // bottom callbacks return early; scrolling up once moves it back to 0 and sets
                // tag1.
                if (isSlideToBottom(recyclerView)) {
                    if (animRunningTag0) return
                    propertyAnim.translationY(52.dp)
                    animRunningTag0 = true
                    animRunningTag1 = false
                } else {
                    if (animRunningTag1) return
                    propertyAnim.translationY(0f)
                    animRunningTag0 = false
                    animRunningTag1 = true
                }
            }
        })

        //弹窗显示逻辑写在页面生命周期里
        lifecycle.addObserver(object : LifecycleEventObserver {
            // Runs on every ON_RESUME; showWelcome itself checks the stored flag, so the dialog
            // still appears only once per user.
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        showWelcome()
                    }
                    else -> {
                    }
                }
            }
        })

        llNoMore = UIHelper.inflate(context, R.layout.layout_no_more_topic) as LinearLayout
    }

    private fun isSlideToBottom(rv: RecyclerView?): Boolean {
        if (rv == null) return false
        // Example: extent 800 + offset 1200 >= range 2000 counts as the bottom. A null view counts
        // as not at the bottom.
        return rv.computeVerticalScrollExtent() + rv.computeVerticalScrollOffset() >= rv.computeVerticalScrollRange()
    }

    override fun createAdapter(): BaseQuickAdapter<ChatRoomTopicListEntity, BaseViewHolder> {
        return ItemTopicAdapter(
            selfTopicRoom = false,
            showRedBadge = true,
            onMoreClick = { index ->
                if (index < dataList.size) {
                    showMoreDialog(index)
                }
            }
        )
    }

    override fun processDataBeforeAddInAdapter(it: List<ChatRoomTopicListEntity>): List<ChatRoomTopicListEntity> {
        val processedList = it.toMutableList()
        processedList.addAll(selfTopicList)

        if (processedList.size > 1) {
            // compareBy is ascending, so here rooms with hasNew 0 come before those with 1;
            // setDataToAdapter later re-sorts by hasNew in descending order.
            processedList.sortWith(compareBy<ChatRoomTopicListEntity> { entity -> entity.hasNew })
        }

        // Rooms without a cover URL get a random local background each time a page is processed,
        // so a reload can change their cover; random() throws if the local background list is
        // empty.
        processedList.forEach { entity ->
            if (entity.coverUrl.isEmpty()) {
                entity.coverResource = TopicRoomBackgroundManager.instance.localTopicRoomBackground.random().coverResource
            }
        }

        return super.processDataBeforeAddInAdapter(processedList)
    }

    override fun onSuccess(it: List<ChatRoomTopicListEntity>, pageNum: Int) {
        // Page 1 replaces the whole list; any later page is appended to it.
        if (pageNum == 1) {
            srlContent.finishRefresh()
            dataList.clear()
            dataList.addAll(processDataBeforeAddInAdapter(it))
            setDataToAdapter(dataList)

            // A first page holding fewer than 20 rooms, including none, sets the empty view and
            // turns off load more, so no second page is requested; BaseQuickAdapter shows the
            // empty view only while it has no items.
            if (dataList.isEmpty() || dataList.size < 20) {
                adapter.setEmptyView(emptyView)
                setCanRefreshOrLoadMore(false)
            }
            // Fresh data hides the "no more" footer; onLoadNoMore shows it again.
            if (adapter.hasFooterLayout()) {
                adapter.footerLayout?.gone()
            }
        } else {
            srlContent.finishLoadMore()
            if (it.isEmpty()) {
                // The page number is rolled back so the empty page is not skipped on the next
                // load-more.
                this.pageNum--
                onLoadNoMore()
                return
            }

            // The new page is appended unfiltered; setDataToAdapter removes any rooms that repeat
            // across pages.
            val list = processDataBeforeAddInAdapter(it)
            dataList.addAll(list)
            setDataToAdapter(dataList)
            if (adapter.hasFooterLayout()) {
                adapter.footerLayout?.gone()
            }
        }
    }

    /**
     * The first call attaches llNoMore as the footer; later calls only make the existing footer
     * visible again.
     */
    override fun onLoadNoMore() {
        //没更多数据
        if (adapter.hasFooterLayout()) {
            adapter.footerLayout?.visible()
        } else {
            adapter.addFooterView(llNoMore)
        }
    }

    private fun setDataToAdapter(list: List<ChatRoomTopicListEntity>) {
        // On page 1 the button shows only when rooms exist, since the empty view carries its own
        // button; after a later page it is always shown.
        if (pageNum == 1) {
            imgCreateTopic.visible(dataList.isNotEmpty())
        } else {
            imgCreateTopic.visible()
        }

        //防止添加多个相同roomId的数据
        val realDataList = list.distinctBy { it.roomId }
            .sortedByDescending { it.hasNew }

        // onSuccess passes dataList itself as list; realDataList is a separate list, so clearing
        // dataList here does not lose the rows.
        dataList.clear()
        dataList.addAll(realDataList)

        adapter.setList(dataList)
    }

    override fun setCanRefreshOrLoadMore(enable: Boolean) {
        // Whatever enable is, pull-to-refresh is switched off after the base call, so enable only
        // affects load more.
        super.setCanRefreshOrLoadMore(enable)
        // 不支持下拉刷新，只能上拉加载
        srlContent.setEnableRefresh(false)
    }

    /**
     * The position is captured when the menu opens and reused by both actions, so it must still
     * point at the same row when an action runs.
     */
    private fun showMoreDialog(position: Int) {
        val dismissTopic = MoreDialog.Item(R.drawable.ic_block, "DISMISS CHATROOM")
        val editTopic = MoreDialog.Item(R.drawable.ic_block, "EDIT")
        MoreDialog.Builder(requireContext())
            .addItem(
                Pair(editTopic) {
                    editTopic(position)
                }
            )
            .addItem(
                Pair(dismissTopic) {
                    showDismissTopicDialog(position)
                }
            )
            .cancelButton()
            .build()
            .show()
    }

    private fun editTopic(position: Int) {
        // The row is edited in place, mapping the dialog's userId to ownerId, and only that
        // position is redrawn.
        val entity = adapter.getItem(position) as ChatRoomTopicListEntity

        ChatRoomCreateTopicDialog(
            context = requireContext(),
            oldTitle = entity.title,
            oldDescription = entity.description,
            oldCoverId = entity.coverId,
            oldRoomId = entity.roomId,
            oldOwnerId = entity.ownerId,
            createTopicSuccess = { topic ->
                entity.title = topic.title
                entity.description = topic.description
                entity.roomId = topic.roomId
                entity.ownerId = topic.userId
                entity.coverId = topic.coverId
                entity.coverUrl = topic.coverUrl
                adapter.notifyItemChanged(position)
            }).show()
    }

    /**
     * On confirm, the room at position is dismissed on the server behind a loading indicator. On
     * success the row is taken out of dataList, which reads adapter.getItem(position) before
     * deleteItem removes it, and showCreateTopic hides the button if the list is now empty.
     * Failures only show the error message.
     */
    private fun showDismissTopicDialog(position: Int) {
        CustomAlertDialog(
            context = requireContext(),
            title = string(R.string.sure_dismiss_this_topic_chatroom),
            content = string(R.string.content_dismiss_topic),
            leftText = "CANCEL",
            rightText = "DISMISS",
            leftBtnColor = R.color.color_666666,
            rightBtnColor = R.color.text_theme,
            titleTextSize = 15,
            rightAction = {
                ApiService.getApi().dismissTopicRoom(
                    roomId = (adapter.getItem(position) as ChatRoomTopicListEntity).roomId
                )
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(owner = this, success = {
                        dataList.remove(adapter.getItem(position))
                        deleteItem(position)
                        showCreateTopic()
                    }, error = { e ->
                        ToastUtils.textToast(e.message)
                    }))
            }).show()
    }

    override fun createEmptyView(): View {
        val emptyView = UIHelper.inflate(context, R.layout.layout_empty_topic_room)
        val btCreateTopic = emptyView.findViewById<Button>(R.id.btCreateTopic)
        // Locale.ROOT keeps the uppercase result independent of the device locale. The click posts
        // JoinedTopicChatroomEvent(0) for some other subscriber to handle.
        btCreateTopic.text = string(com.ralrofen.message.R.string.join_a_topic_room).uppercase(Locale.ROOT)
        btCreateTopic.click {
            EventBusHelper.post(JoinedTopicChatroomEvent(0))
        }

        val tvEmptyContent = emptyView.findViewById<TextView>(R.id.tvEmptyContent)
        // Overrides whatever letter spacing the shared empty layout sets.
        tvEmptyContent.letterSpacing = 0f
        tvEmptyContent.text = string(R.string.no_topic_rooms_join)
        return emptyView
    }

    private fun showWelcome() {
        // The flag key is "showWelcomeTopic" plus the user id. It is written only after the dialog
        // is shown, so a null activity leaves it unset and the dialog is tried again on the next
        // resume.
        if (UserManager.getInstance().user != null && isAdded) {
            val user = UserManager.getInstance().user
            if (SharedPreferenceUtil.get("showWelcomeTopic" + user?.userId, false) != true) {
                activity?.let { activity ->
                    TopicListWelcomeDialog(activity).show()

                    val updateUser = UserManager.getInstance().user
                    SharedPreferenceUtil.put("showWelcomeTopic" + updateUser?.userId, true)
                }
            }
        }
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so no event arrives after the fragment is gone.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomJoinSuccessEvent(event: TopicRoomJoinEvent) {
        // If roomIds repeat, the last match is used; -1 means the room is not in this list. Once
        // no row still has hasNew 1, the "newJoinTopicRoom" badge is set to 0.
        val findIndex = adapter.data.indexOfLast { it.roomId == event.roomId }
        if (findIndex == -1) return

        if (adapter.data[findIndex].hasNew == 1) {
            adapter.data[findIndex].hasNew = 0
            adapter.notifyItemChanged(findIndex)

            val num = adapter.data.count { it.hasNew == 1 }

            if (num == 0) {
                BadgeManager.getInstance().changeValueBadges(0, "newJoinTopicRoom")
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomDismissEvent(event: TopicRoomDismissEvent) {
        // The loop breaks right after the first matching row, so the list is not iterated again
        // after deleteItem changes it. The button visibility is refreshed even when no row
        // matched.
        for (entity in adapter.data) {
            if (entity.roomId == event.roomId) {
                if (adapter.data.contains(entity)) {
                    val index = adapter.data.indexOf(entity)
                    deleteItem(index)
                    dataList.remove(entity)
                }
                break
            }
        }
        showCreateTopic()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomQuitEvent(event: TopicRoomQuitEvent) {
        // Handled exactly like a dismiss event: the first row with the room id is removed from the
        // adapter and from dataList.
        for (entity in adapter.data) {
            if (entity.roomId == event.roomId) {
                if (adapter.data.contains(entity)) {
                    val index = adapter.data.indexOf(entity)
                    deleteItem(index)
                    dataList.remove(entity)
                }
                break
            }
        }

        showCreateTopic()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomUpdateSuccessEvent(event: TopicRoomEditEvent) {
        // Events with initCreate set are ignored. For any other event, every row with the room id
        // takes the new fields and is marked joined.
        if (event.initCreate) return

        adapter.data.forEachIndexed { index, entity ->
            if (entity.roomId == event.topicCreateEntity.roomId) {
                val findEntity = adapter.getItem(index) as ChatRoomTopicListEntity
                findEntity.title = event.topicCreateEntity.title
                findEntity.description = event.topicCreateEntity.description
                findEntity.roomId = event.topicCreateEntity.roomId
                findEntity.ownerId = event.topicCreateEntity.userId
                findEntity.coverId = event.topicCreateEntity.coverId
                findEntity.coverUrl = event.topicCreateEntity.coverUrl
                findEntity.joined = true
                adapter.notifyItemChanged(index)
            }
        }
    }

    private fun createTopicSuccessCallback(it: ChatRoomTopicCreateEntity) {
    }

    /**
     * Called after rows are removed so the button disappears when the adapter holds no rooms and
     * the empty view takes over.
     */
    private fun showCreateTopic() {
        imgCreateTopic.visible(adapter.data.isNotEmpty())
    }
}
