/*
 * Runs the topic chat room on top of the shared chat-room fragment by overriding its hooks. The
 * room id comes from the arguments that newInstance fills. That id drives the socket join and
 * leave messages, the paged history request and the navigation targets. getSelfTopicInfo loads the
 * room's topic details into the topic fields. showTopicRoomCreateSuccess shows a notice only when
 * the arguments carry the first-create flag.
 */
package com.ralrofen.message.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SnackbarUtils
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import io.reactivex.Flowable
import ok.WsManager

/**
 * 重口味
 */
class ChatRoomHeavyFragment : ChatRoomCommonFragment() {

    private var topicTitle: String = ""
    private var topicDescription: String = ""
    private var topiCoverId: String = ""
    private var topiOwnerId: String = ""
    /**
     * Built once when the fragment is constructed, from the user present at that moment; with no
     * user the template writes the text null into the key.
     */
    override var groupIdCacheKey =
        "${UserManager.instance.user?.userId}_chat_room_${MessageRoomType.TOPIC.value}"

    /**
     * Returns an empty string when the CHAT_ROOM_GROUP_ID argument is missing. Every call also
     * resets the room type to TOPIC, including the call made from showMoreDialog.
     */
    override fun getGroupId(): String {
        setGroupRoomType(MessageRoomType.TOPIC.value)
        val id = arguments?.getString("CHAT_ROOM_GROUP_ID") ?: ""
        LogUtils.eTag("WsManager:", "getGroupId():${this.roomGroupType}:${id}")
        return id
    }

    override fun initListView() {
        super.initListView()
        findViewById<View>(R.id.clInviteMembers).visible(false)
        val onlineMembers = findViewById<View>(R.id.clOnlineMembers)
        onlineMembers.visible()
        findViewById<TextView>(R.id.titleOnline).text = string(R.string.label_online_members)
        findViewById<View>(R.id.rightArrow).visible()
        findViewById<View>(R.id.icon).gone()
        // Opens the room options only while the socket reports connected; otherwise it only shows
        // a loading toast.
        onlineMembers.click {
            if (WsManager.getDefault()?.isWsConnected() == true) {
                go("/message/chat_room_option") {
                    withString("CHAT_ROOM_GROUP_ID", imGroupId)
                    withString("CHAT_ROOM_TYPE", MessageRoomType.TOPIC.value)
                }
            } else {
                ToastUtils.textToast("loading...")
            }
        }
    }

    override fun initInputHint() {
        etInput.hint = getInputHint("")
    }

    /**
     * The name is ignored, so every caller gets the same upper-cased topic hint.
     */
    override fun getInputHint(name: String?): String {
        return string(com.ralrofen.common.R.string.hint_chat_room_topic_message_send).uppercase()
    }

    override fun joinGroup() {
        // imGroupId is interpolated into the JSON as is; it must match the id sent by the
        // leave_group message in onDestroy.
        WsManager.getDefault()
            ?.sendMessage("{\"type\":\"join_group\",\"group_type\":\"topic\", \"group_id\":\"${imGroupId}\"}")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Sends the leave_group counterpart of joinGroup after super.onDestroy, still using
        // imGroupId.
        WsManager.getDefault()
            ?.sendMessage("{\"type\":\"leave_group\",\"group_type\":\"topic\", \"group_id\":\"${imGroupId}\"}")
    }

    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
        // Paging cursor: an empty list sends an empty latestMid, otherwise the historyId of the
        // last loaded item is sent. The cast requires every item in dataList to be a
        // ViewModelWithFlag, or it throws ClassCastException.
        val latestMid =
            if (dataList.isEmpty()) "" else (dataList.last() as ViewModelWithFlag).item.historyId
        return ChatApiService.chat_api.getTopicChatRoomHistoryMessages(imGroupId, latestMid = latestMid)
    }

    override fun showTopicRoomCreateSuccess() {
        val enterFirst =
            arguments?.getBoolean("ENTER_CHAT_SELF_TOPIC_ROOM_FIRST_CREATE", false) ?: false
        // newInstance never sets this flag, so the notice appears only for fragments given that
        // argument some other way; isAdded and activity?.let keep it off a detached fragment.
        if (enterFirst && isAdded) {
            activity?.let {
                CustomAlertDialog(
                    it,
                    content = "Your request to create a chatroom has been submitted. We'll review it within one business day.",
                    rightText = "OK",
                ).apply {
                    // Dismissing the alert also dismisses any snackbar shown through
                    // SnackbarUtils.
                    setOnDismissListener {
                        SnackbarUtils.dismiss()
                    }
                }.show()
            }
        }
    }

    fun showMoreDialog() {
        val chatRoomTitle = arguments?.getString("CHAT_ROOM_GROUP_TITLE") ?: ""
        MoreDialog.Builder(requireContext()).addItem(
            MoreDialog.Item(
                com.ralrofen.common.R.drawable.ic_report,
                "REPORT CHATROOM MESSAGES"
            ) to {
                // Runs when the report item is picked, passing the title argument, the room id and
                // currentShowPosition as they are at that moment.
                go("/message/chatRoomTopicReportHistory") {
                    withString("chatroom_title", chatRoomTitle)
                    withString("GROUP_ID", getGroupId())
                    withInt("CHATROOM_CURRENT_SHOW_POSITION", currentShowPosition)
                }
            }
        ).cancelButton().build().show()
    }


    override fun getSelfTopicInfo() {
        ApiService.api.getCurrentSelfChatRoomTopics(
            imGroupId
        )
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(this, success = {
                    if (it.isNotEmpty()) {
                        val item = it.first()
                        topicTitle = item.title
                        topicDescription = item.description
                        topiCoverId = item.coverId
                        topiOwnerId = item.ownerId
                    }
                }, failed = {
                    ToastUtils.textToast(it.message)
                })
            )
    }

    companion object {
        /**
         * Stores the entity's fields under the argument keys that getGroupId and showMoreDialog
         * read back.
         */
        fun newInstance(entity: ChatRoomTopicListEntity): ChatRoomHeavyFragment {
            val fragment = ChatRoomHeavyFragment()
            val bundle = Bundle()
            bundle.putString("CHAT_ROOM_GROUP_ID", entity.roomId)
            bundle.putString("CHAT_ROOM_GROUP_TITLE", entity.title)
            bundle.putString("CHAT_ROOM_TOPIC_COVER_ID", entity.coverId)
            bundle.putString("CHAT_ROOM_TOPIC_DESCRIPTION", entity.description)
            bundle.putString("CHAT_ROOM_TOPIC_OWNER_ID", entity.ownerId)
            fragment.arguments = bundle
            return fragment
        }
    }

}
