/*
 * Binds a received reply message into a recycled row: the message text, up to three reaction icons
 * and a preview of the message being replied to. convert reads every value from webSocketData when
 * it is present and from the entity's own fields otherwise, and passes reactions and reply info on
 * as a Pair. The preview is an unsent notice, a Glide-loaded image, a voice label or quoted text.
 * An image load's target is kept in the ImageView's tag so the next bind of the same view can
 * cancel it.
 */
package com.ralrofen.message.adapter.provider.text_reply

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.util.StringUtils.deleteSugar
import com.ralrofen.common.util.StringUtils.replaceSugarEmail
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.msgenum.ReplyInfoTypeEnum

class ConversationReceiveReplyTextItemProvider : MessageBaseItemProvider() {

    /**
     * Receive rows are told apart from send rows of the same reply type by adding the FOR_RECEIVE
     * value to the REPLY value.
     */
    override val itemViewType: Int =
        MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_conversation_reply_text_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // Runs of blank lines are collapsed into a single empty line
        val msgContent = if (item.webSocketData == null) {
            // With no webSocketData the text, reactions and reply info come from the entity's own
            // fields; otherwise all three come from webSocketData. For example "hi\n \n\nyo"
            // becomes "hi\r\n\nyo", while a single line break is left alone because the pattern
            // needs at least two.
            helper.setText(
                R.id.tv_conversation,
                deleteSugar(
                    replaceSugarEmail(item.message.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n"))
                )
            )
            // msgContent.first is the reaction list and msgContent.second the reply info, and both
            // branches must yield them in this order.
            item.reactionInfo to item.replyInfo
        } else {
            helper.setText(
                R.id.tv_conversation, deleteSugar(
                    replaceSugarEmail(
                        item.webSocketData!!.content.replace(
                            "(\\r?\\n(\\s*\\r?\\n)+)".toRegex(),
                            "\r\n\n"
                        )
                    )
                )
            )
            item.webSocketData!!.reactionInfo to item.webSocketData!!.replyInfo
        }
        val imgFirst = helper.getView<ImageView>(R.id.img_reaction_first)
        val imgTwo = helper.getView<ImageView>(R.id.img_reaction_two)
        val imgThree = helper.getView<ImageView>(R.id.img_reaction_three)
        val listData = msgContent.first
        if (listData.isEmpty()) {
            imgFirst.visible(false)
            imgTwo.visible(false)
            imgThree.visible(false)
        } else {
            // All three icons are hidden first because the holder is reused. A list longer than
            // three shows the first three.
            imgFirst.visible(false)
            imgTwo.visible(false)
            imgThree.visible(false)
            // Sizes 1 and 2 fill that many icons from the front; any larger size takes the else
            // branch and reads indices 0 to 2.
            when (listData.size) {
                1 -> {
                    imgFirst.visible(true)
                    imgFirst.setImageDrawable(getReactionDrawable(listData[0].type))
                }

                2 -> {
                    imgFirst.visible(true)
                    imgTwo.visible(true)
                    imgFirst.setImageDrawable(getReactionDrawable(listData[0].type))
                    imgTwo.setImageDrawable(getReactionDrawable(listData[1].type))
                }

                else -> {
                    imgFirst.visible(true)
                    imgTwo.visible(true)
                    imgThree.visible(true)
                    imgFirst.setImageDrawable(getReactionDrawable(listData[0].type))
                    imgTwo.setImageDrawable(getReactionDrawable(listData[1].type))
                    imgThree.setImageDrawable(getReactionDrawable(listData[2].type))
                }
            }
        }

        val tvReply: ExpandableTextView = helper.getView(R.id.tvReply)
        val ivReplyImage: ImageView = helper.getView(R.id.iv_reply_image)
        val replyImage: Group = helper.getView(R.id.reply_image)
        val replyText: Group = helper.getView(R.id.reply_text)
        val tvReplyUserName: TextView = helper.getView(R.id.tv_reply_user_name)
        // Reply type ids are compared as strings. A recalled original shows only the unsent
        // notice, and the return ends convert, so neither the tag clearing nor the type switch
        // below runs for it.
        val (replyTypeId, replyContent) =
            if (msgContent.second.replyTypeId == MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value.toString()) {
                replyImage.gone()
                replyText.visible()
                tvReply.setOriginalText(context.getString(R.string.reply_msg_unsent))
                return
            } else {
                // For stored messages the content taken here is the replyImage URL, while
                // webSocketData messages give the type as a number in replyType plus replyContent.
                // Only the IMAGE branch reads this local content; the voice and text branches read
                // replyInfo.replyContent directly.
                if (item.webSocketData == null) {
                    msgContent.second.replyTypeId to
                            msgContent.second.replyImage.replyImageUrl
                } else {
                    msgContent.second.replyType.toString() to
                            msgContent.second.replyContent
                }
            }
        (ivReplyImage.tag as? CustomTarget<*>)?.let { Glide.with(ivReplyImage).clear(it) }
        // Just before this switch, any Glide target an earlier bind left in the view's tag is
        // cleared, so a late bitmap meant for another row cannot land in this reused view.
        when (replyTypeId) {
            ReplyInfoTypeEnum.IMAGE.type.toString() -> {
                replyImage.visible()
                replyText.gone()
                // Image previews show the sender name in tvReplyUserName, whereas voice and text
                // previews put it inside tvReply's text.
                tvReplyUserName.text = "${msgContent.second.to_username} :"
                // The returned target is saved in the view's tag, which is what the clearing step
                // finds on the next bind.
                ivReplyImage.tag = Glide.with(ivReplyImage)
                    .asBitmap()
                    .load(replyContent)
                    .apply(RequestOptions().transform(RoundedCorners(6.dp.toInt())))
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            // The view is sized to 70% of what pairWidthAndHeight returns,
                            // truncated by toInt; a returned 200 by 100 gives 140 by 70.
                            val (width, height) = pairWidthAndHeight(resource.width, resource.height)
                            ivReplyImage.layoutParams = ivReplyImage.layoutParams.apply {
                                this.width = (width * 0.7).toInt()
                                this.height = (height * 0.7).toInt()
                            }
                            ivReplyImage.setImageBitmap(resource)
                        }

                        // Runs when the request is cleared, such as by the tag clearing on a later
                        // bind, so the old bitmap is swapped for the placeholder.
                        override fun onLoadCleared(placeholder: Drawable?) {
                            ivReplyImage.setImageDrawable(placeholder)
                        }
                    })
            }

            ReplyInfoTypeEnum.VOICE.type.toString() -> {
                replyImage.gone()
                replyText.visible()
                // If the voice record has no duration, the reply info's replyContent is shown in its place.
                val duration = if (msgContent.second.replyVoice.voiceDuration.isEmpty()) {
                    msgContent.second.replyContent
                } else {
                    msgContent.second.replyVoice.voiceDuration
                }
                // A duration of 12 gives the sender name, then : [audio] 12 and a closing
                // double-quote mark.
                tvReply.setOriginalText("${msgContent.second.to_username}: [audio] ${duration}\"")
            }

            else -> {
                // Every other type id, plain text included, shows the sender name and replyContent
                // with blank-line runs collapsed like the message body.
                replyImage.gone()
                replyText.visible()
                tvReply.setOriginalText(
                    "${msgContent.second.to_username}: ${
                        msgContent.second.replyContent.replace(
                            "(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n"
                        )
                    }"
                )
            }
        }
    }
}
