/*
 * Reconciles a page of fetched chat messages with the conversations already stored locally, before
 * they are shown. When a fetched entry matches a stored row by history id, it triggers database
 * updates for image review, failed upload and companion info, and is then dropped from the list.
 * Only the unmatched entries reach insertData, along with the same page number.
 */
package com.ralrofen.message.fragment

import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.db.Conversation
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ChatFragmentOnSuccessHandler(
    private val tempList: ArrayList<ChatMessageViewEntity>,
    private val fragment: ChatFragment,
    private val pageNum: Int
) : (List<Conversation>) -> Unit {
    override fun invoke(localDataBaseList: List<Conversation>) {
        // An explicit iterator is used so that matched entries can be removed while looping, which
        // means tempList itself is changed in place.
        val iterator = tempList.iterator()
        while (iterator.hasNext()) {
            val network = iterator.next()

            if (network.messageType == MessageTypeIdEnum.PRIVATE_ALBUM_REQUEST.value) {
                network.canAccessMyPrivate = fragment.userEntity.canAccessMyPrivate
            }

            for (it in localDataBaseList) {
                // A stored row matches when the fetched historyId equals either its messageId or
                // its historyId, and the break below means only the first matching row is handled.
                if (network.historyId == it.messageId || network.historyId == it.historyId) {
                    if (network.messageType == MessageTypeIdEnum.IMAGE.value || network.messageType == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value) {
                        // The stored row holds an image (a remote url or a local photo path) but
                        // the fetched url is empty, so the row is marked as reported by its
                        // messageId.
                        if ((!it.url.isNullOrEmpty() || !it.localPhotoPath.isNullOrEmpty()) && network.url.isEmpty()) {// 图片、本地表情审核结果更新为失败
                            fragment.messageConversationViewModel.updateReportedImage(it.messageId)
                        } else if (network.url.startsWith("http") && it.url?.startsWith("http") == false) {// 图片上传失败
                            fragment.messageConversationViewModel.updateFailedImageUrl(
                                network.historyId,
                                network.url
                            )
                        }
                    }
                    if (network.messageType == MessageTypeIdEnum.MESSAGE_TYPE_INVITE_COMPANION.value ||
                        network.messageType == MessageTypeIdEnum.MESSAGE_TYPE_ASK_JOIN_COMPANION.value
                    ) {
                        fragment.messageConversationViewModel.updateCompanyInfo(
                            it.messageId,
                            JsonUtil.toJson(network.companyInfo)
                        )
                    }
                    // Removing the match keeps it out of insertData; for example, three fetched
                    // messages with one match leave two to insert.
                    iterator.remove()
                    break
                }

            }
        }
        fragment.insertData(tempList, pageNum)
    }
}
