/*
 * Shows one user's chat history, page by page, so that messages can be picked for a report, and
 * returns the picked history ids. Each response page goes through bindTimeShowStatus, the base
 * class's onSuccess, initSelect and checkDoneBtn, in that order. The user and any ids picked
 * earlier come from the activity-scoped ReportHistoryListViewModel. Taps change itemSelectList,
 * which holds at most 20 ids, and DONE posts that list in a ReportHistorySelectEvent before
 * closing the activity. initListView must run before checkDoneBtn, because initToolBar creates
 * rightDoneBtn.
 */
package com.ralrofen.message.fragment

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ReportHistorySelectEvent
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R
import com.ralrofen.message.adapter.ReportHistoryProviderMultiAdapter
import com.ralrofen.message.adapter.diffUtil.DiffConversationCallback
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.ReportHistoryListViewModel
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import io.reactivex.Flowable
import kotlin.math.abs

class ReportHistoryMessageFragment : BaseListFragment<ChatMessageViewEntity>() {
    /**
     * Sent as the messageId request parameter, and no code here changes it from 0.
     */
    private var messageId = 0

    private val chatListItemViewModel: ReportHistoryListViewModel by activityViewModels()

    /**
     * Maps a list position to a selected flag, and onRefresh copies these flags onto the items at
     * the same positions.
     */
    private val itemSelectMap = mutableMapOf<Int, Boolean>()
    /**
     * History ids of the selected messages, in tap order; this is the list that DONE posts.
     */
    private var itemSelectList = mutableListOf<String>()

    private lateinit var linearLayoutManager: LinearLayoutManager

    //toolbar
    private var extraUserData: ChatUsersListEntity? = null
    private var center: LinearLayout? = null
    private lateinit var toolbarAvatar: ImageView
    private var conversationName: TextView? = null
    private lateinit var toolbarUserName: TextView
    private lateinit var rightDoneBtn: TextView
    private var userAvatar = ""

    /**
     * The `!!` throws if the view model holds no selection list yet. initToolBar has to come
     * before checkDoneBtn so that rightDoneBtn exists.
     */
    override fun initListView() {
        extraUserData = chatListItemViewModel.chatUsersListItem.value
        itemSelectList = chatListItemViewModel.selectItemHistoryList.value!!
        initToolBar()
        checkDoneBtn()
    }

    /**
     * Only sets flags to true and never clears them, so it marks every loaded item whose historyId
     * is already in itemSelectList.
     */
    private fun initSelect() {
        dataList.forEach {
            if (itemSelectList.contains(it.historyId)) {
                it.hasSelected = true
            }

        }

    }

    /**
     * Each pull-to-refresh advances pageNum and requests that page instead of reloading page 1.
     * The load-more callback is empty because load-more is turned off.
     */
    override fun defaultOnRefreshLoadMoreListener(): OnRefreshLoadMoreListener =
        object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                pageNum += 1
                httpRequest(pageNum)
                // Applies to dataList as it stands at this point, matching items by index and not
                // by id.
                if (itemSelectMap.isNotEmpty()) {
                    dataList.forEachIndexed { index, _ ->
                        if (itemSelectMap.containsKey(index)) {
                            dataList[index].hasSelected = itemSelectMap[index]!!
                        }
                    }
                }
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
            }
        }


    /**
     * Load-more stays off whatever canDo is; only refresh follows the base rule.
     */
    override fun setCanRefreshOrLoadMore(canDo: Boolean) {
        super.setCanRefreshOrLoadMore(canDo)
        srlContent.setEnableLoadMore(false)
    }

    /**
     * Timestamp flags are set on the raw page before the base class takes it, and selection flags
     * after it, so the new items get marked too.
     */
    override fun onSuccess(list: List<ChatMessageViewEntity>, pageNum: Int) {
        bindTimeShowStatus(list)
        srlContent.finishRefresh()
        super.onSuccess(list, pageNum)
        initSelect()
        checkDoneBtn()
    }

    /**
     * Each item is compared with the next one in the list. It shows its time if it is the only
     * item, if it is the last item, if the next item has time 0, or if the gap times 1000 exceeds
     * 180001. For example, times 1000 and 1181 give 181000, so the time shows; 1000 and 1180 give
     * 180000, so it is hidden.
     */
    private fun bindTimeShowStatus(list: List<ChatMessageViewEntity>) {

        list.forEachIndexed { index, entity ->
            when {
                list.size == 1 -> {
                    entity.showTime = 1
                }
                index == list.size - 1 -> {
                    val lastItem = ChatMessageViewEntity()
                    entity.showTime = 1

                }

                else -> {
                    val next: ChatMessageViewEntity = list.get(index + 1)
                    val itemTime = getItemTime(entity)
                    val nextItemTime = getItemTime(next)
                    when {
                        nextItemTime == 0L -> entity.showTime = 1
                        (abs((itemTime - nextItemTime)) * 1000) > 180000 + 1 -> entity.showTime =
                            1
                        else -> entity.showTime = 0
                    }

                }
            }

        }

    }

    /**
     * Uses the websocket time when it is present and falls back to the created time otherwise.
     */
    private fun getItemTime(itemData: ChatMessageViewEntity): Long {
        return itemData.webSocketData?.time ?: itemData.created
    }

    /**
     * Refresh is turned off only when the first page fails; a failure on a later page keeps it
     * available.
     */
    override fun onFailed(pageNum: Int) {
        super.onFailed(pageNum)
        srlContent.finishRefresh(true)
        if (pageNum == 1) {
            setCanRefreshOrLoadMore(false)
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_report_history_message
    }

    /**
     * A tap on an id that is already selected toggles its flag and removes the id once it is
     * unselected. With 20 ids selected, a tap on any other item only shows the limit dialog.
     * Otherwise the tap toggles the flag and adds the id. Nothing happens at all when blockedMe is
     * 1.
     */
    override fun createAdapter(): BaseQuickAdapter<ChatMessageViewEntity, BaseViewHolder> {

        return ReportHistoryProviderMultiAdapter(viewLifecycleOwner).apply {
            setDiffCallback(DiffConversationCallback())
            setOnItemClickListener { adapter, _, position ->
                val tag = extraUserData?.blockedMe == 1
                if (tag) return@setOnItemClickListener
                if (itemSelectList.contains(dataList[position].historyId)) {
                    dataList[position].hasSelected = !dataList[position].hasSelected
                    if (!dataList[position].hasSelected) {
                        itemSelectList.remove(dataList[position].historyId)
                    }
                } else if (itemSelectList.size >= 20) {
                    CustomAlertDialog(
                        requireContext(),
                        content = "Chat records can not be more than 20.",
                        rightText = "CONTINUE",
                        rightAction = { }
                    ).show()
                } else {
                    dataList[position].hasSelected = !dataList[position].hasSelected
                    if (dataList[position].hasSelected) {
                        itemSelectList.add(dataList[position].historyId)
                    }
                }
                // Redraws just the tapped row and then updates the DONE button for the new count.
                adapter.notifyItemChanged(position)
                checkDoneBtn()
            }
        }
    }


    /**
     * Ignores the caller's title, button texts, icon and animation path, and always shows the
     * no-messages text with the blank icon. Only block and button2Fun are passed through.
     */
    override fun customEmptyView(
        rootView: View,
        titleStr: String,
        block: () -> Unit,
        buttonStr: String,
        contentStr: String,
        iconDrawable: Drawable?,
        button2Str: String,
        button2Fun: (() -> Unit)?,
        animJsonPath: String?
    ) {
        super.customEmptyView(
            rootView,
            "",
            block,
            "",
            string(
                com.ralrofen.common.R.string.not_receive_any_message
            ),
            drawable(R.drawable.overall_ic_com_blank),
            "",
            button2Fun,
            ""
        )
    }


    /**
     * userId is sent as an Int only when it is non-null and digits-only; otherwise profId is 0.
     * offset 20 sets the page size, and report 1 marks this as a report request.
     */
    @Suppress("UNCHECKED_CAST")
    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
        val profId = extraUserData?.userId
        var extraUserID = 0
        if (profId != null && TextUtils.isDigitsOnly(profId)) {
            extraUserID = profId.toInt()
        }
        return ChatApiService.chat_api.historyMessages(
            mapOf(
                "profId" to extraUserID,
                "page" to pageNum,
                "offset" to 20,
                "report" to 1,
                "messageId" to messageId,
                "new" to 0
            )
        ) as Flowable<HttpResult<List<ChatMessageViewEntity>>>
    }

    /**
     * reverseLayout draws item 0 at the bottom, and stackFromEnd keeps a short list pinned to the
     * bottom edge.
     */
    override fun createLayoutManager(): RecyclerView.LayoutManager {
        linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, true)
        linearLayoutManager.stackFromEnd = true
        return linearLayoutManager
    }

    /**
     * Back closes the activity without posting any selection. The avatar is blanked when the
     * profile is hidden or the user blocked this account, unless it is a support or team channel.
     * Glide shows the hidden-profile icon as both placeholder and error image.
     */
    private fun initToolBar() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            requireActivity().finish()
        }
        center =
            toolbar.center(R.layout.conversation_title, true) as LinearLayout
        toolbarAvatar = toolbar.findViewById(R.id.img_conversation_avatar)
        conversationName = toolbar.findViewById(R.id.tv_conversation_user_name)
        conversationName?.apply {
            typeface =
                ResourcesCompat.getFont(context, com.ralrofen.libs.R.font.mm_hind_medium)
            textSize = 15F
        }
        val user = this.extraUserData
        val isHide = user?.isHideProfile ?: false || user?.isBlockedMe ?: false
        val isSupport = user?.isSupport ?: false || user?.isTeamChannel ?: false
        userAvatar = if (isHide && !isSupport) {
            ""
        } else {
            user?.avatar ?: ""
        }
        Glide.with(toolbarAvatar)
            .asBitmap()
            .placeholder(com.ralrofen.common.R.drawable.icon_hiden_userprofile)
            .error(com.ralrofen.common.R.drawable.icon_hiden_userprofile)
            .load(userAvatar)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .into(toolbarAvatar)
        // Looks up the same view id as conversationName, so the 16F size set here replaces the 15F
        // set above.
        toolbarUserName = toolbar.findViewById(R.id.tv_conversation_user_name)
        toolbarUserName.apply {
            text = StringUtils.deleteSugar(user?.username?.uppercase())
            textSize = 16F
            val isNo =
                user?.isSupport ?: false || user?.isTeamChannel ?: false
            if (user != null && !isNo) {
                // Support and team-channel users skip this branch, so their names keep the default
                // colour even when blocked, hidden or not at status 1.
                if (user.blockedMe == 1 || user.isHideProfile || user.status != 1) {
                    this.setTextColor(this.color(com.ralrofen.common.R.color.text_sub_theme))
                }
            }

        }
        rightDoneBtn = toolbar.right(
            "DONE"
        )
        // Posts the current itemSelectList and closes the activity, so the receiver gets every id
        // picked in this screen.
        rightDoneBtn.click {
            EventBusHelper.post(ReportHistorySelectEvent(itemSelectList))
            requireActivity().finish()
        }

    }

    /**
     * The button is enabled, in theme colour, only while at least one id is selected; with none
     * selected it is disabled and grey.
     */
    private fun checkDoneBtn() {
        rightDoneBtn.isEnabled = true
        rightDoneBtn.setTextColor(color(com.ralrofen.common.R.color.text_theme))
        if (itemSelectList.isEmpty()) {
            rightDoneBtn.isEnabled = false
            rightDoneBtn.setTextColor(color(com.ralrofen.common.R.color.color_888888))
        } else {
            rightDoneBtn.isEnabled = true
            rightDoneBtn.setTextColor(color(com.ralrofen.common.R.color.text_theme))
        }
    }

}
