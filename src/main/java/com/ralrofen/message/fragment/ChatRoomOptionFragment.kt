/*
 * Shows a paged list of chat room members and lets the current user change their own presence
 * status in the room over the shared WebSocket connection. The room id and room type come from the
 * fragment arguments. The room type picks the toolbar title, the API request used to load pages,
 * whether the status selector is shown, and which row badges appear. Each loaded page is filtered
 * in processData, and on the first page a row for the current user is built from the cached user
 * and inserted. A listener registered on WsManager drives the connection banner and the user's own
 * status row, and it is removed in onDestroyView.
 */
package com.ralrofen.message.fragment

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.toFilterSortTypeEntityList
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.SendMessageEntity
import com.ralrofen.common.dialog.FilterPopupWindow
import com.ralrofen.common.manager.BlockedUserIdManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.router.provider.MessageProvider
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.util.userNeedShowVerifyIncomeIcon
import com.ralrofen.common.util.userNeedShowVerifyMIcon
import com.ralrofen.common.widget.bubbleview.Utils
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.toIntExt
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.toolbar.ToolbarView
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.message.R
import com.ralrofen.common.R as CommonR
import com.ralrofen.message.TopReminder
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.msgenum.MessageTypeEnum
import io.reactivex.Flowable
import java.util.UUID
import ok.WsManager
import ok.listener.WsStatusListener
import okhttp3.Response
import okio.ByteString

/**
 * @Description: 聊天室在线人员
 */
class ChatRoomOptionFragment : BaseListFragment<ListUserEntity>() {
    companion object {
        /**
         * Only used by the log call for group error messages.
         */
        private const val TAG = "ChatRoomFragment"
    }

    private val llOnlineContent by bind<LinearLayout>(R.id.llOnlineContent)
    private val tvOnlineStatus by bind<TextView>(R.id.tvOnlineStatus)
    private val arrowImage by bind<ThemeImageView>(R.id.arrow)
    private val mTopReminder by bind<TopReminder>(R.id.mChatRoomTopReminder)

    //聊天室id
    private var roomGroupId: String = ""

    //聊天室聊天类型
    private var roomGroupType: String = MessageRoomType.COMMON.value
    /**
     * The data of this config supplies the popup entries, and getValueByKey maps a status key to
     * the label shown in tvOnlineStatus.
     */
    private val typeList = TypeConfig.getInstance().typeChatRoomOnLineStatus
    /**
     * Stays null until initChatRoomOnlineStatus matches the socket's status or the popup is first
     * built, which then falls back to the first entry.
     */
    private var currentType: FilterSortTypeEntity? = null
    override fun getLayoutResId(): Int {
        return R.layout.fragment_chat_room_option
    }

    override fun initListView() {
        // When the arguments are missing, the id is left empty and the room type falls back to
        // common.
        roomGroupId = arguments?.getString("CHAT_ROOM_GROUP_ID") ?: ""
        roomGroupType = arguments?.getString("CHAT_ROOM_TYPE") ?: MessageRoomType.COMMON.value
        // initToolBar and initChatRoomOnlineStatus both branch on roomGroupType, so the arguments
        // must be read before either runs.
        initToolBar()
        initCheckWebSocketConnect()
        initChatRoomOnlineStatus()
    }

    private fun initToolBar() {
        val toolbarView: ToolbarView = getToolbar()
        if (roomGroupType == MessageRoomType.TOPIC.value) {
            // In both branches, tapping the title scrolls the member list back to the top; only
            // the title text differs between topic rooms and all other rooms.
            toolbarView.center(string(R.string.label_group_members_uppercase)).click {
                rvList.scrollToPosition(0)
            }
        } else {
            toolbarView.center(
                string(R.string.label_online_members_uppercase)
            ).click {
                rvList.scrollToPosition(0)
            }
        }
        toolbarView.left(CommonR.drawable.icon_back).click {
            // Hides the keyboard before finishing the host activity, so the back icon closes the
            // whole screen.
            this.hiddenInputMethod()
            requireActivity().finish()
        }
    }

    private fun initChatRoomOnlineStatus() {
        // If the socket or its status is null, the label becomes null and currentType stays unset.
        // Matching compares each entry's value string with the status as text, so status 1 matches
        // value "1".
        tvOnlineStatus.text = WsManager.getDefault()?.selfChatroomStatus?.let {
            currentType = typeList.data.toFilterSortTypeEntityList().firstOrNull { type ->
                type.value == it.toString()
            }
            typeList.getValueByKey(it)
        }
        // The status selector is shown only in common rooms, although the click handler below is
        // attached in every room type.
        llOnlineContent.visible(roomGroupType == MessageRoomType.COMMON.value)
        llOnlineContent.click {
            val location = IntArray(2)
            llOnlineContent.getLocationOnScreen(location)
            createSortPopupWindow().apply {
                // Gravity 0 with screen coordinates places the popup at the row's left edge, just
                // below its bottom edge and raised by 10 dp. For example, with the row top at
                // y=300, a height of 120 px and 10 dp equal to 30 px, the popup sits at y=390.
                showAtLocation(llOnlineContent, 0, location[0], location[1] + llOnlineContent.measuredHeight - Utils.dp2px(10))
                // Dims the activity window and flips the arrow while the popup is open; the
                // popup's dismiss listener restores both.
                updateWindowAlpha(0.9f)
                arrowImage.rotation = 180f
            }
        }
    }

    private fun createSortPopupWindow(): FilterPopupWindow {
        // This local list shadows the field and is rebuilt every time the popup opens.
        val typeList = typeList.data.toFilterSortTypeEntityList()
        if (currentType == null) {
            // first() throws NoSuchElementException when the configured list is empty.
            currentType = typeList.first()
        }
        return FilterPopupWindow(
            requireContext(),
            typeList,
            currentType!!,
            filterBlock = {
                if (it.needGold && UserManager.getInstance().user?.isGold == false) {
                    goUpgrade(openFrom = "CHAT_ROOM_Message_Send")
                } else {
                    // currentType is set before the connection check, so it becomes the selected
                    // entry the next time the popup is built, even if the message was not sent.
                    currentType = it
                    // The status label is not changed here; it changes only when the server's
                    // SET_GROUP_STATUS message for this user reaches wsSocketListener. Each
                    // request gets a fresh random msg_no, and the chosen value is parsed with
                    // toIntExt.
                    val entity = SendMessageEntity(
                        messageType = MessageTypeEnum.SET_GROUP_STATUS.value,
                        group_id = WsManager.getDefault()?.groupId ?: "",
                        user_id = UserManager.getInstance().user?.userId,
                        chatroom_status = currentType?.value.toIntExt(),
                        msg_no = UUID.randomUUID().toString()
                    )
                    if (WsManager.getDefault()?.isWsConnected() == true) {
                        WsManager.getDefault()?.sendMessage(JsonUtil.toJson(entity))
                    } else {
                        // When the socket is not connected, only a toast is shown and nothing is
                        // queued for later.
                        ToastUtils.textToast(string(R.string.tips_im_unreachable))
                    }
                }

            },
            showGoldTips = UserManager.getInstance().user?.isGold?.not() ?: false
        ).apply {
            // Fixes the popup width at 220 dp and shifts its pointer arrow by 170.
            popWidth = 220.dp.toInt()
            translationArrow(170)
            setOnDismissListener {
                arrowImage.rotation = 0f
                updateWindowAlpha(1f)
            }
        }
    }

    override fun createAdapter(): BaseQuickAdapter<ListUserEntity, BaseViewHolder> {
        return ChatroomOptionAdapter().apply {
            setOnItemClickListener { adapter, _, position ->
                if (!dataList[position].isHideProfile && dataList[position].status == 1 && !dataList[position].isSupport) {
                    goProfile(adapter.data[position] as ListUserEntity, pageFrom = "Message_Chat")
                }
            }
        }
    }

    override fun createRequest(): Flowable<HttpResult<List<ListUserEntity>>> {
        // This is called for every page with the current pageNum. Topic rooms use the topic member
        // endpoint, and every other room type uses the online-members endpoint.
        if (roomGroupType == MessageRoomType.TOPIC.value) {
            return ApiService.api.getTopicChatRoomOnlineMembers(
                pageNo = pageNum,
                groupId = roomGroupId
            )
        } else {
            return ApiService.api.getChatRoomOnlineMembersNoNeedProfileIds(
                pageNo = pageNum,
                GroupId = roomGroupId
            )
        }
    }

    /**
     * 处理接口返回数据
     * 处理屏蔽用户等
     */
    override fun processData(it: List<ListUserEntity>): List<ListUserEntity> {
        // Filters a copy, which keeps the raw response `it` unchanged for the owner lookup below.
        val newData = it.toMutableList()
        val iterator = newData.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            // Members with status 2, which the inline note below calls invisible, are dropped
            // unless they own the room.
            if (item.chatroomOnlineStatus == 2 && !item.isOwner) {
                iterator.remove()
                continue
            }
            // Users on the locally blocked list, users with hidden profiles and users who blocked
            // the viewer are removed as well.
            if (BlockedUserIdManager.getInstance().blockedUserList.contains(item.userId)){
                iterator.remove()
                continue
            }
            if (item.isHideProfile) {
                iterator.remove()
                continue
            }
            if (item.isBlockedMe){
                iterator.remove()
            }
        }
        // The current user's own row is added only on the first page.
        if (pageNum == 1) {
            // The owner is searched for in the unfiltered response, and is moved only if it also
            // survived the filters.
            val owner = it.firstOrNull { owner ->
                owner.isOwner
            }
            UserManager.getInstance().user?.apply {
                // The self row copies fields from the cached user. Its room status comes from the
                // socket and defaults to 0 when the socket or its status is null.
                val self = ListUserEntity(
                    blockedMe = blockedMe,
                    lastActiveTime = lastActiveTime,
                    age = age,
                    gender = gender,
                    hiddenGender = hiddenGender,
                    avatar = avatar,
                    chatroomOnlineStatus = WsManager.getDefault()?.selfChatroomStatus
                        ?: 0,//聊天室成员类型：0(默认)--已离开；1--在线；2--隐身
                    userId = userId,
                    member = member,
                    verified = verified,
                    verifiedIncome = verifiedIncome,
                    verifiedIncomeType = verifiedIncomeType,
                    location = location,
                    username = username,
                    roomId = roomId,
                )
                // With an owner kept, the order becomes owner at 0 and self at 1. With no owner
                // kept, self goes first.
                if (owner != null && newData.contains(owner)) {
                    // Removing the owner first stops it from appearing twice once it is re-added
                    // at index 0.
                    newData.remove(owner)
                    newData.add(0, owner)
                    newData.add(1, self)
                } else {
                    newData.add(0, self)
                }
            }
        } else {
            // Later pages pass their filtered list through the base processData, while the first
            // page returns its own list without that call.
            return super.processData(newData.toList())
        }
        return newData.toList()
    }

    /**
     * The banner colour follows a fixed pattern: theme 2 with the unreachable text for failure and
     * disconnect, and theme 3 with the connecting text for connecting and reconnect. Every retry
     * callback calls onReconnect on the shared socket.
     */
    private val wsSocketListener = object : WsStatusListener() {
        override fun onOpen(response: Response) {
            super.onOpen(response)
            // The banner is hidden as soon as the socket opens.
            mTopReminder.dismiss()
        }

        override fun <T : Any?> onMessage(text: String, data: T?) {
            super.onMessage(text, data)
            // Group errors are logged and then shown as a toast with the server's message text.
            if (data is CommonMessageResponseEntity && data.type == MessageTypeEnum.GROUP_ERROR.value) {
                Flog.d(TAG, "MessageTypeEnum.ERROR.value:${text}")
                ToastUtils.textToast(data.message)
            } else if (data is CommonMessageResponseEntity && data.type == MessageTypeEnum.SET_GROUP_STATUS.value) {
                // Status changes for other users are ignored; only the current user's change
                // updates the label and their row.
                if (UserManager.getInstance().user?.userId == data.imChatRoomUserId) {
                    tvOnlineStatus.text = typeList.getValueByKey(data.chatroomStatus)
                    // Skips the update when the user's own row is not in the list.
                    val selfIndex = adapter.data.indexOfFirst { item -> item.userId == UserManager.getInstance().user?.userId }
                    if (selfIndex < 0) return
                    // Changes the row in place and redraws only that row, so the hidden-status
                    // icon in convert picks up the new state.
                    adapter.data[selfIndex].chatroomOnlineStatus = data.chatroomStatus
                    adapter.notifyItemChanged(selfIndex)
                }
            }
        }

        override fun onMessage(bytes: ByteString) {
            super.onMessage(bytes)

        }

        override fun onClosing(code: Int, reason: String) {
            super.onClosing(code, reason)
        }

        override fun onClosed(code: Int, reason: String) {
            super.onClosed(code, reason)
        }

        override fun onFailure(t: Throwable, response: Response?) {
            super.onFailure(t, response)
            mTopReminder.theme = 2
            // Failure is the only case that passes reconnect = false; the other banners pass true.
            mTopReminder.show(
                string(R.string.tips_im_unreachable),
                dismiss = false,
                reconnect = false
            ) {
                //重试连接
                WsManager.getDefault()?.onReconnect()
            }
        }

        override fun onConnecting() {
            super.onConnecting()
            mTopReminder.theme = 3
            mTopReminder.show(
                string(R.string.tips_connecting),
                dismiss = false,
                reconnect = true
            ) {
                //重试连接
                WsManager.getDefault()?.onReconnect()
            }
        }

        override fun onReconnect() {
            super.onReconnect()
            mTopReminder.theme = 3
            mTopReminder.show(
                string(R.string.tips_connecting),
                dismiss = false,
                reconnect = true
            ) {
                //重试连接
                WsManager.getDefault()?.onReconnect()
            }
        }

        override fun onDisconnect() {
            super.onDisconnect()
            mTopReminder.theme = 2
            mTopReminder.show(
                string(R.string.tips_im_unreachable),
                dismiss = false,
                reconnect = true
            ) {
                //重试连接
                WsManager.getDefault()?.onReconnect()
            }
        }
    }

    private fun initCheckWebSocketConnect() {
        // Does nothing when there is no default WsManager. The listener is registered first so
        // that later state changes reach the banner.
        WsManager.getDefault()?.apply {
            setWsStatusListener(wsSocketListener)
            // The first matching flag wins, so a connected socket never shows a banner even if
            // another flag is also set.
            when {
                isWsConnected -> mTopReminder.dismiss()
                isWsReconnect -> {
                    mTopReminder.theme = 3
                    mTopReminder.show(
                        string(R.string.tips_connecting),
                        dismiss = false,
                        reconnect = true
                    )
                }
                isWsConnecting -> {
                    mTopReminder.theme = 3
                    mTopReminder.show(
                        string(R.string.tips_connecting),
                        dismiss = false,
                        reconnect = true
                    )
                }
                isWsDisconnected -> {
                    mTopReminder.theme = 2
                    mTopReminder.show(
                        string(R.string.tips_im_unreachable),
                        dismiss = false,
                        reconnect = true
                    )
                }
            }
            // Any state other than connected asks the message service to open or reconnect the
            // socket with the current access token.
            if (isWsConnected.not()) {
                MessageProvider.getInstance().service?.initSocketOrReconnect(UserManager.getInstance().getAccessToken()?.accessToken)
            }
        }
    }

    /**
     * Declared as an inner class so that convert can read roomGroupType.
     */
    inner class ChatroomOptionAdapter :
        BaseQuickAdapter<ListUserEntity, BaseViewHolder>(R.layout.item_chat_room_online_users) {
        override fun convert(holder: BaseViewHolder, item: ListUserEntity) {
            // A hidden profile greys out the name and info text, hides the badges and blanks the
            // avatar.
            val isHiddenProfile = item.isHideProfile
            //username
            holder.getView<TextView>(R.id.tvUsername).apply {
                setTextColor(
                    color(
                        if (isHiddenProfile) CommonR.color.color_888888 else CommonR.color.text_theme
                    )
                )
                // A boolean resource decides whether the username is shown in upper case.
                text = if (boolean(CommonR.bool.username_need_cap)) {
                    item.username.uppercase()
                } else {
                    item.username
                }
            }
            //photo auth
            holder.getView<ImageView>(R.id.ivVerifyPhoto).visible(
                item.isVerified && !isHiddenProfile && !item.isBlockedMe
            )

            //pending or hidden profile
            holder.getView<TextView>(R.id.tvChatRoomInfo).apply {
                // The order matters: a hidden profile wins over status 0, which shows the pending
                // label.
                when {
                    isHiddenProfile -> {
                        this.text = string(CommonR.string.hidden_profile)
                        setTextColor(color(CommonR.color.color_888888))
                    }
                    item.status == 0 -> {
                        this.text = string(R.string.pending_profile)
                        setTextColor(color(CommonR.color.text_theme))
                    }
                    else -> {
                        this.text = UserHelper.getAddress2Age2Gender(
                            item.location.toDotAddress(),
                            item.age,
                            item.gender
                        )
                        setTextColor(color(CommonR.color.text_theme))
                    }
                }
            }

            //gold
            holder.getView<View>(R.id.ivGold).visible(
                item.isGold && !isHiddenProfile && !item.isBlockedMe
            )

            //time
            holder.getView<View>(R.id.tvTime).visible(false)

            //owner
            holder.getView<View>(R.id.tvOwner).visible(
                item.isOwner && roomGroupType == MessageRoomType.TOPIC.value
            )

            //self hidden online
            holder.getView<View>(R.id.ivSelfOnlineStatus).visible(
                roomGroupType == MessageRoomType.COMMON.value &&
                        (WsManager.getDefault()?.selfChatroomStatus == 2) &&
                        item.userId == (UserManager.getInstance().user?.userId)
            )
            //avatar
            holder.getView<ImageView>(R.id.sdvAvatar).apply {
                val url =
                    if (!isHiddenProfile && item.blockedMe != 1) item.avatar else null
                Glide.with(this).asBitmap().placeholder(
                    CommonR.drawable.icon_hiden_userprofile
                )
                    .error(CommonR.drawable.icon_hiden_userprofile)
                    .load(
                        url
                    ).apply(
                        RequestOptions.bitmapTransform(
                            CircleCrop()
                        )
                    ).into(this)
            }
            //income verify
            holder.getView<ImageView>(R.id.ivVerifyIncome).apply {
                // The badge shows if either the income rule or the millionaire rule passes for the
                // given gender. It still needs status 1 and a visible, unblocked profile.
                val isShowIncomeVerifyIcon = userNeedShowVerifyIncomeIcon(
                    item.incomeVerified(),
                    item.gender
                ) || userNeedShowVerifyMIcon(
                    item.multiMillionaireVerified(),
                    item.gender
                )
                visible(
                    !item.isBlockedMe && !isHiddenProfile && item.status == 1 && isShowIncomeVerifyIcon
                )
            }
        }

    }

    private fun updateWindowAlpha(alpha: Float) {
        // Gets the window attributes, changes the alpha and assigns the same object back, which
        // applies the change. Nothing happens when the fragment has no activity.
        val lp = activity?.window?.attributes
        lp?.alpha = alpha
        activity?.window?.attributes = lp
    }

    override fun onDestroyView() {
        // The listener is removed before the view is destroyed, so socket callbacks stop touching
        // the banner and the list views afterwards.
        WsManager.getDefault()?.removeListener(wsSocketListener)
        super.onDestroyView()
    }

}
