/*
 * Binds a received reply message in the report history list: the message body, a preview of the
 * message being replied to, and the selection state. Data comes from the entity's stored fields
 * or, when webSocketData is present, from that live payload. The chosen ReplyInfo then drives one
 * of four preview forms: recalled, image, voice or text. Image previews load through Glide into a
 * target bound to the ImageView, and that view is cleared at the start of each bind so a recycled
 * holder does not keep an earlier load. super.convert runs first, before this class sets its own
 * views.
 */
package com.ralrofen.message.adapter.provider.text_reply

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ReplyInfo
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.msgenum.ReplyInfoTypeEnum

class ReportHistoryReceiveReplyTextItemProvider : MessageBaseItemProvider() {
    /**
     * The receive view type is the reply value offset by the receive value, so it differs from the
     * send-side reply provider, which uses the reply value alone.
     */
    override val itemViewType: Int =
        MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_report_reply_text_receive

    /**
     * Runs on every bind, including reuse of a recycled holder, so each branch sets the group
     * visibility it needs instead of relying on earlier state.
     */
    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {

        super.convert(helper, item)
        // Assigned once in either branch below and used as the source for the whole preview
        // section.
        val replyInfo: ReplyInfo
        // Runs of blank lines are collapsed into a single empty line
        if (item.webSocketData == null) {
            // Stored text is blank-line collapsed first and then passed through the two
            // StringUtils calls; for example "a\n\n\nb" becomes "a\r\n\nb" before they run.
            helper.setText(
                R.id.tv_conversation,
                StringUtils.deleteSugar(
                    StringUtils.replaceSugarEmail(
                        item.message
                            .replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n")
                    )
                )
            )
            val reactionInfo = item.reactionInfo
            replyInfo = item.replyInfo
        } else {
            // The live payload's content gets the same cleaning, so both sources render alike.
            helper.setText(
                R.id.tv_conversation,
                StringUtils.deleteSugar(
                    StringUtils.replaceSugarEmail(
                        item.webSocketData!!.content
                            .replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n")
                    )
                )
            )
            val reactionInfo = item.webSocketData!!.reactionInfo
            replyInfo = item.webSocketData!!.replyInfo
        }
        val tvReply = helper.getView<ExpandableTextView>(R.id.tvReply)
        val imgReply = helper.getView<ImageView>(R.id.iv_reply_image)
        // Cancels any Glide request still attached to this recycled ImageView, so a late image
        // from a previous row cannot land here.
        Glide.with(imgReply).clear(imgReply)
        val imageGroup = helper.getView<Group>(R.id.reply_image)
        val textGroup = helper.getView<Group>(R.id.reply_text)
        val userName = helper.getView<TextView>(R.id.tv_reply_user_name)
        // A recalled original replaces any preview with the unsent label, whatever its recorded
        // type.
        if (replyInfo.replyTypeId == MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value.toString()) {
            imageGroup.gone()
            textGroup.visible()
            tvReply.originalText = context.getString(R.string.reply_msg_unsent)
        } else {
            // Stored data supplies replyTypeId and the image URL, while live data supplies the
            // numeric replyType as a string and replyContent. The recall check above reads
            // replyTypeId for both sources.
            val pair = when (item.webSocketData) {
                null -> replyInfo.replyTypeId to replyInfo.replyImage.replyImageUrl
                else -> replyInfo.replyType.toString() to replyInfo.replyContent
            }
            val replyTypeId = pair.first
            val replyContent = pair.second
            when (replyTypeId) {
                ReplyInfoTypeEnum.IMAGE.type.toString() -> {
                    imageGroup.visible()
                    textGroup.gone()
                    userName.text = "${replyInfo.to_username} :"
                    // Loads a Bitmap at original size with 6 dp rounded corners, so resource.width
                    // and height below are the image's own pixel dimensions.
                    Glide.with(imgReply)
                        .asBitmap()
                        .load(replyContent)
                        .apply(RequestOptions().transform(RoundedCorners(6.dp.toInt())))
                        .override(Target.SIZE_ORIGINAL)
                        .into(object : CustomViewTarget<ImageView, Bitmap>(imgReply) {
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                            ) {
                                // The pair from pairWidthAndHeight is scaled to 70% and truncated,
                                // so 201 by 101 becomes 140 by 70 pixels.
                                val (width, height) = pairWidthAndHeight(
                                    resource.width,
                                    resource.height
                                )
                                val layoutParams = imgReply.layoutParams
                                layoutParams.width = (width * 0.7).toInt()
                                layoutParams.height = (height * 0.7).toInt()
                                imgReply.layoutParams = layoutParams
                                imgReply.setImageBitmap(resource)
                            }

                            // Runs when Glide releases the bitmap, for example on the clear at the
                            // start of a later bind, so the view stops drawing it.
                            override fun onResourceCleared(placeholder: Drawable?) {
                                imgReply.setImageDrawable(placeholder)
                            }

                            override fun onLoadFailed(errorDrawable: Drawable?) {

                            }
                        })
                }
                ReplyInfoTypeEnum.VOICE.type.toString() -> {
                    imageGroup.gone()
                    textGroup.visible()
                    val voiceDuration = replyInfo.replyVoice.voiceDuration
                    // An empty duration falls back to the reply info's replyContent.
                    val voiceDurationStr = voiceDuration.ifEmpty { replyInfo.replyContent }

                    // A duration of "12" renders as the name, then [audio] 12, followed by a
                    // literal double-quote character.
                    tvReply.originalText =
                        "${replyInfo.to_username}: [audio] $voiceDurationStr\""

                }
                else -> {
                    // Any other type shows replyContent directly, not the pair value, with
                    // blank-line runs collapsed as in the body.
                    imageGroup.gone()
                    textGroup.visible()
                    tvReply.originalText =
                        "${replyInfo.to_username}: ${
                            replyInfo.replyContent.replace(
                                "(\\r?\\n(\\s*\\r?\\n)+)".toRegex(),
                                "\r\n\n"
                            )
                        }"
                }
            }
        }
        // Selection is mirrored onto the checkbox and the row container so their selected states
        // match item.hasSelected.
        helper.getView<ImageView>(R.id.cb_check).isSelected = item.hasSelected
        helper.getView<ConstraintLayout>(R.id.receive_message).isSelected = item.hasSelected
    }


}
