/*
 * Specializes the shared chat-room fragment for topic rooms. It reads the group id from the
 * fragment arguments, joins and leaves the topic group over the websocket, and loads history pages
 * using the last loaded item's history id as the cursor. The overflow menu depends on ownership:
 * owners get report, edit and dismiss, and everyone else gets report and quit. Topic title,
 * description, cover and owner id are cached in fields that getSelfTopicInfo fills and a
 * successful edit refreshes. Quit and dismiss call the API behind a loading wrapper, finish the
 * activity on success and show a toast on error.
 */
package com.ralrofen.message.fragment

import com.blankj.utilcode.util.LogUtils
import com.ralrofen.common.R
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.TopicRoomQuitEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.topicroom.ChatRoomCreateTopicDialog
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.activity.ChatRoomTopicDetailsActivity
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import io.reactivex.Flowable
import ok.WsManager

class ChatRoomTopicDetailsFragment : ChatRoomCommonFragment() {


    /**
     * The key joins the current user id with the topic room type value, so each user gets a
     * separate key per room type. With no logged-in user, the id part renders as "null".
     */
    override var groupIdCacheKey: String =
        "${UserManager.getInstance().user?.userId}_chat_room_${MessageRoomType.TOPIC.value}"

    /**
     * 获取chat_room分类型的group_id
     */
    override fun getGroupId(): String {
        // Reading the id also sets the room type each time, so callers such as the report menu
        // items set it again as well.
        setGroupRoomType(MessageRoomType.TOPIC.value)
        // Falls back to an empty string when there are no arguments or the key is missing.
        val groupId: String = arguments?.getString("CHAT_ROOM_GROUP_ID") ?: ""
        LogUtils.eTag("WsManager:", "getGroupId():$roomGroupType:$groupId")
        return groupId
    }


    /**
     * 初始化发送输入框的提示语
     */
    override fun initInputHint() {
        // getInputHint does not use the name, so an empty string is passed.
        etInput.hint = getInputHint("")
    }

    override fun getInputHint(name: String?): String {
        // Every call returns the same topic-room hint resource, upper-cased.
        return string(R.string.hint_chat_room_topic_message_send).uppercase()
    }

    /**
     * 加入群聊
     */
    override fun joinGroup() {
        // The frame names the topic group type and the current imGroupId. onDestroy sends the same
        // frame shape with leave_group. If WsManager has no default instance, nothing is sent.
        val joinParam =
            "{\"type\":\"join_group\",\"group_type\":\"topic\", \"group_id\":\"${imGroupId}\"}"
        WsManager.getDefault()?.sendMessage(joinParam)
    }

    /**
     * These fields stay empty until getSelfTopicInfo succeeds. editTopic checks the first two, and
     * the edit dialog's callback updates the first three.
     */
    private var topicTitle = ""
    private var topicDescription = ""
    private var topiCoverId = ""
    private var topiOwnerId = ""

    /**
     * 离开群聊
     */
    override fun onDestroy() {
        // The parent's teardown runs first, and then the leave frame is sent with the same
        // imGroupId that was used to join.
        super.onDestroy()
        val leaveParam =
            "{\"type\":\"leave_group\",\"group_type\":\"topic\", \"group_id\":\"${imGroupId}\"}"
        WsManager.getDefault()?.sendMessage(leaveParam)
    }

    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
        // This is the paging cursor. An empty list sends "", which requests the newest page.
        // Otherwise the last item's historyId is sent; for example, if the last loaded item has
        // historyId "h3", the request uses latestMid "h3". The cast requires the last item to be a
        // ViewModelWithFlag.
        val lastHistory = if (dataList.isEmpty()) "" else (dataList.last() as ViewModelWithFlag).item.historyId
        return ChatApiService.chat_api.getTopicChatRoomHistoryMessages(imGroupId, latestMid = lastHistory)
    }

    /**
     * 创建chatroom页，展示创建成功的提示框
     */
    override fun showTopicRoomCreateSuccess() {
        // The prompt appears only when the creation flag argument is true; a missing flag counts
        // as false.
        if (arguments?.getBoolean("ENTER_CHAT_SELF_TOPIC_ROOM_FIRST_CREATE", false) == true) {
            // The dialog is shown only while the fragment is attached and has an activity.
            if (isAdded) {
                activity?.let { activity ->
                    //弹出提醒弹窗
                    CustomAlertDialog(
                        context = activity,
                        content = "Your request to create a chatroom has been submitted. We'll review it within one business day.",
                        rightText = "OK",
                        rightAction = { }
                    ).show()
                }
            }
        }
    }


    fun editTopicRoom() {
        // The parent's ownership check chooses between the owner menu and the member menu.
        if (getIsTopicRoomOwner()) {
            showEditOrDismissDialog()
        } else {
            showQuitDialog()
        }

    }

    /**
     * 显示quit弹窗
     */
    private fun showQuitDialog() {
        // This title is forwarded to the report screen and is empty when the argument is absent.
        val chatRoomTitle = arguments?.getString("CHAT_ROOM_GROUP_TITLE") ?: ""
        //弹出退出弹窗
        MoreDialog.Builder(requireContext())
            .addItem(
                MoreDialog.Item(R.drawable.ic_report, "REPORT CHATROOM MESSAGES") to {
                    //需要是topic对应的房间号
                    go("/message/chatRoomTopicReportHistory") {
                        withString("chatroom_title", chatRoomTitle)
                        withString("GROUP_ID", getGroupId())
                        // The currently shown position is passed on, so the report screen receives
                        // the same position value.
                        withInt("CHATROOM_CURRENT_SHOW_POSITION", currentShowPosition)
                    }
                })
            .addItem(
                MoreDialog.Item(R.drawable.ic_block, "QUIT CHATROOM") to
                        {
                            // The quit request is created only when the user taps YES. On success,
                            // TopicRoomQuitEvent carrying the group id is posted before the
                            // activity finishes, so subscribers receive it while the id is still
                            // known.
                            val confirmAction = {
                                //退出房间
                                ApiService.api.quitTopicRoom(imGroupId)
                                    .compose(RxUtil.ioMain())
                                    .compose(withLoading())
                                    .subscribe(
                                        HttpResultSubscriber(
                                            this@ChatRoomTopicDetailsFragment,
                                            onSuccess = {
                                                EventBusHelper.post(TopicRoomQuitEvent(imGroupId))
                                                activity?.finish()
                                            },
                                            onError = {
                                                ToastUtils.textToast(it.message)
                                            }
                                        )
                                    )
                            }
                            // Because canceledOutSide is false, the user must choose cancel or yes
                            // instead of tapping outside the dialog.
                            CustomAlertDialog(
                                requireContext(),
                                content = string(com.ralrofen.message.R.string.quit_this_topic_chatroom),
                                leftText = string(R.string.label_cancel),
                                rightText = string(R.string.label_YES),
                                canceledOutSide = false,
                                leftAction = {/*to do nothing*/ },
                                rightAction = confirmAction
                            ).show()
                        }
            )
            .cancelButton()
            .build()
            .show()
    }

    /**
     * 显示 Edit & dismiss 弹窗
     */
    private fun showEditOrDismissDialog() {
        val chatRoomTitle = arguments?.getString("CHAT_ROOM_GROUP_TITLE") ?: ""
        //弹出dismiss topic room弹窗
        MoreDialog.Builder(requireContext())
            .addItem(
                MoreDialog.Item(R.drawable.ic_report, "REPORT CHATROOM MESSAGES") to {
                    go("/message/chatRoomTopicReportHistory") {
                        withString("chatroom_title", chatRoomTitle)
                        withString("GROUP_ID", getGroupId())
                        withInt("CHATROOM_CURRENT_SHOW_POSITION", currentShowPosition)
                    }
                })
            .addItem(
                MoreDialog.Item(R.drawable.ic_block, "EDIT") to
                        {
                            //编辑topic room
                            editTopic()
                        }
            )
            .addItem(
                MoreDialog.Item(R.drawable.ic_block, "DISMISS") to
                        {
                            //关闭topic room弹窗
                            showDismissTopicDialog()
                        }
            )
            .cancelButton()
            .build()
            .show()
    }

    /**
     * 编辑topic room
     */
    private fun editTopic() {
        // If the topic info has not loaded, or its title or description is empty, tapping EDIT
        // does nothing.
        if (topicTitle.isNotEmpty() && topicDescription.isNotEmpty()) {
            ChatRoomCreateTopicDialog(
                requireContext(),
                topicTitle,
                topicDescription,
                topiCoverId,
                imGroupId,
                topiOwnerId
            ) {
                //更新topic详情
                if (activity is ChatRoomTopicDetailsActivity) {
                    (activity as ChatRoomTopicDetailsActivity).setCenterTitle(it.title)
                }
                // The cached fields take the edited values, so a later edit opens prefilled with
                // them. The owner id is kept unchanged.
                topicTitle = it.title
                topicDescription = it.description
                topiCoverId = it.coverId
            }.show()
        }
    }

    /**
     * This is the owner's dismiss confirmation. On success it only finishes the activity; unlike
     * quit, it posts no event.
     */
    private fun showDismissTopicDialog() {
        //topic room确认弹窗
        CustomAlertDialog(
            context = requireContext(),
            title = string(R.string.sure_dismiss_this_topic_chatroom),
            content = string(R.string.content_dismiss_topic),
            leftBtnColor = R.color.color_666666,
            rightBtnColor = R.color.text_theme,
            leftText = "CANCEL",
            rightText = "DISMISS",
            titleTextSize = 15,
            rightAction = {
                //关闭房间
                ApiService.api.dismissTopicRoom(imGroupId)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(
                        HttpResultSubscriber(
                            this@ChatRoomTopicDetailsFragment,
                            onSuccess = {
                                activity?.finish()
                            },
                            onError = {
                                ToastUtils.textToast(it.message)
                            }
                        )
                    )
            }
        ).show()
    }

    override fun getSelfTopicInfo() {
        // This fetch runs without the loading wrapper and ignores errors. Only the first element
        // of the result fills the fields, and an empty list leaves them unchanged.
        ApiService.api.getCurrentSelfChatRoomTopics(imGroupId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this@ChatRoomTopicDetailsFragment,
                    onSuccess = {
                        if (it.isNotEmpty()) {
                            it.first().apply {
                                topicTitle = title
                                topicDescription = description
                                topiCoverId = coverId
                                topiOwnerId = ownerId
                            }
                        }
                    },
                    onError = { }
                )
            )
    }
}
