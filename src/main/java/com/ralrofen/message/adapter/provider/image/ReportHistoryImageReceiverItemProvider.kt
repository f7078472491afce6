/*
 * Binds a received image message in a report-history list. Each field comes from the entity
 * itself, or from its webSocketData when that is present. The image view is sized first, then the
 * image is loaded through Glide: crop, optional blur and rounded corners from getPhotoOption, with
 * the default upload drawable as placeholder and as a rounded thumbnail. Next, up to three
 * reaction icons are drawn when the need_msg_reaction flag is on. Last, item.hasSelected is copied
 * onto the checkbox and the row container.
 */
package com.ralrofen.message.adapter.provider.image

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.glideTransform.BlurTransformation
import com.ralrofen.libs.glideTransform.CustomRoundedCorners
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ReportHistoryImageReceiverItemProvider : MessageBaseItemProvider() {
    override val layoutId: Int = R.layout.item_report_history_image_receive
    /**
     * The view type is the sum of the IMAGE and receive values, so this provider binds received
     * image items only.
     */
    override val itemViewType: Int = MessageTypeIdEnum.IMAGE.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val gpWarning = helper.getView<View>(R.id.gpWarning)
        val messageRadiusDp = context.dimen(R.dimen.message_radius)
        // Declared without a value: each branch below assigns it exactly once, which Kotlin needs
        // before it is read by the reaction code further down.
        val reactionInfo: List<ReactionInfo>
        // A null webSocketData means the entity's own fields are used; otherwise url, size, status
        // and reactions are all read from webSocketData.
        if (item.webSocketData == null) {
            reactionInfo = item.reactionInfo
            // Flagged images are shown blurred at a fixed size
            val isTargetRestricted = item.detectedStatus == 1
            // Visibility is set on every bind, whether true or false, so a recycled holder never
            // keeps a previous row's warning.
            gpWarning.visible(isTargetRestricted)
            val imageConversation = helper.getView<ImageView>(R.id.image_conversation)
            val (width, height) = if (isTargetRestricted) {
                imageConversation.dimen(R.dimen.porn_photo_width) to imageConversation.dimen(
                    R.dimen.porn_photo_height
                )
            } else {
                // Unrestricted images take their size from pairWidthAndHeight, given the item's
                // own width and height.
                pairWidthAndHeight(item.width, item.height)
            }
            // The view's size is set on every bind, so a recycled holder does not keep an earlier
            // row's size; the same width and height go to override() so the decoded bitmap matches
            // the view.
            imageConversation.layoutParams =
                imageConversation.layoutParams.apply { this.width = width;this.height = height }
            // Shown until the main request completes: the default drawable with only the
            // rounded-corner transform, so its shape matches the final image.
            val thumbnail =
                Glide.with(imageConversation.context)
                    .load(imageConversation.drawable(com.ralrofen.common.R.drawable.image_upload_default))
                    .transform(CustomRoundedCorners(0, messageRadiusDp, messageRadiusDp, messageRadiusDp))
            // Same test as isTargetRestricted, so blur is applied exactly when the warning is
            // shown.
            val multi = getPhotoOption(item.detectedStatus == 1)
            Glide.with(imageConversation.context)
                .load(item.url)
                .transform(multi)
                .apply(
                    RequestOptions().override(width, height).placeholder(imageConversation.drawable(com.ralrofen.common.R.drawable.image_upload_default))
                )
                .thumbnail(thumbnail)
                .into(imageConversation)
        } else {
            // On this path the reactions also come from webSocketData, not from the entity.
            reactionInfo = item.webSocketData!!.reactionInfo
            val isTargetRestricted = item.webSocketData!!.detectedStatus == 1
            gpWarning.visible(isTargetRestricted)
            val imageConversation = helper.getView<ImageView>(R.id.image_conversation)
            val (width, height) = if (isTargetRestricted) {
                imageConversation.dimen(R.dimen.porn_photo_width) to imageConversation.dimen(
                    R.dimen.porn_photo_height
                )
            } else {
                pairWidthAndHeight(item.webSocketData!!.width, item.webSocketData!!.height)
            }
            imageConversation.layoutParams =
                imageConversation.layoutParams.apply { this.width = width;this.height = height }

            val imgView = helper.getView<ImageView>(R.id.image_conversation)
            val thumbnail =
                Glide.with(imgView.context)
                    .load(imgView.drawable(com.ralrofen.common.R.drawable.image_upload_default))
                    .transform(CustomRoundedCorners(0, messageRadiusDp, messageRadiusDp, messageRadiusDp))
            val multi = getPhotoOption(isTargetRestricted)
            Glide.with(imgView.context).load(item.webSocketData!!.url).transform(multi).apply(
                RequestOptions().override(width, height).placeholder(imgView.drawable(com.ralrofen.common.R.drawable.image_upload_default))
            ).thumbnail(thumbnail).into(imgView)
        }
        val reactionCl = helper.getView<ConstraintLayout>(R.id.reactionCl)
        // A boolean resource decides whether reactions are drawn at all; when it is false the
        // container is stripped of background and padding.
        if (boolean(com.ralrofen.common.R.bool.need_msg_reaction)) {
            val imgReactionFirst = helper.getView<ImageView>(R.id.img_reaction_first)
            val imgReactionTwo = helper.getView<ImageView>(R.id.img_reaction_two)
            val imgReactionThree = helper.getView<ImageView>(R.id.img_reaction_three)
            // An empty list leaves no background or padding, so the container takes no visible
            // space.
            if (reactionInfo.isEmpty()) {
                imgReactionFirst.visible(false)
                imgReactionTwo.visible(false)
                imgReactionThree.visible(false)
                reactionCl.background = null
                reactionCl.setPadding(0, 0, 0, 0)
            } else {
                // All three icons are hidden first so that a recycled holder does not keep extra
                // icons: if the last row had 3 reactions and this one has 1, icons two and three
                // stay hidden.
                imgReactionFirst.visible(false)
                imgReactionTwo.visible(false)
                imgReactionThree.visible(false)
                reactionCl.background = context.drawable(R.drawable.shape_text_left)
                // Padding is 8dp on left, right and bottom, and none on top.
                reactionCl.setPadding(8.dp2Px(), 0, 8.dp2Px(), 8.dp2Px())
                // A list longer than three shows the first three.
                when (reactionInfo.size) {
                    1 -> {
                        imgReactionFirst.visible(true)
                        imgReactionFirst.setImageDrawable(getReactionDrawable(reactionInfo[0].type))
                    }
                    2 -> {
                        imgReactionFirst.visible(true)
                        imgReactionFirst.setImageDrawable(getReactionDrawable(reactionInfo[0].type))
                        imgReactionTwo.visible(true)
                        imgReactionTwo.setImageDrawable(getReactionDrawable(reactionInfo[1].type))
                    }
                    else -> {
                        imgReactionFirst.visible(true)
                        imgReactionFirst.setImageDrawable(getReactionDrawable(reactionInfo[0].type))
                        imgReactionTwo.visible(true)
                        imgReactionTwo.setImageDrawable(getReactionDrawable(reactionInfo[1].type))
                        imgReactionThree.visible(true)
                        imgReactionThree.setImageDrawable(getReactionDrawable(reactionInfo[2].type))
                    }
                }
            }
        } else {
            reactionCl.background = null
            reactionCl.setPadding(0, 0, 0, 0)
        }

        // Both views take the same selected state, so the checkbox and the row highlight always
        // agree.
        helper.getView<ImageView>(R.id.cb_check).isSelected = item.hasSelected
        helper.getView<LinearLayout>(R.id.receive_image).isSelected = item.hasSelected
    }

    /**
     * The transformations run in list order: CenterCrop first, so the blur, when present, and the
     * rounded corners work on the cropped bitmap; the corners come last.
     */
    private fun getPhotoOption(needBlur: Boolean): MultiTransformation<Bitmap> {
        // This reads the same radius resource as convert, so the loaded image and its thumbnail
        // have matching corners.
        val messageRadiusDp = context.dimen(R.dimen.message_radius)
        val multi = mutableListOf<Transformation<Bitmap>>()
        multi.add(CenterCrop())
        if (needBlur) {
            multi.add(BlurTransformation(10))
        }
        multi.add(CustomRoundedCorners(0, messageRadiusDp, messageRadiusDp, messageRadiusDp))
        return MultiTransformation(multi)
    }
}
