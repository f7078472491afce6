/*
 * Binds each attachment of a moment's picture pager to an image view, choosing layout and loader
 * from the timeline type string. Type "30" shows the hashtag background only for attachments that
 * have hashtags, and every other type hides it. Types "41" and "27" get wrap-content height with
 * side margins and a plain Glide load, while every other type gets a square image loaded through
 * the shared load extension with crop info.
 */
package com.ralrofen.moment.ui.moments

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R

class MomentItemPicturePagerAdapter constructor(
    private val totalCount: Int,
    private val timelineType: String
) : BaseQuickAdapter<AttachmentEntity, BaseViewHolder>(
    R.layout.item_moment_picture, null
) {

    override fun convert(holder: BaseViewHolder, item: AttachmentEntity) {
        val imageView: ImageView = holder.getView(R.id.iv)
        val llBg: LinearLayout = holder.getView(R.id.llBg)
        // Rows are recycled, so every branch sets the background's visibility explicitly rather
        // than leaving the state from a previous item.
        if (timelineType == "30") {
            when {
                !item.hashtags.isNullOrEmpty() -> {
                    llBg.visible()
                }
                else -> {
                    llBg.gone()
                }
            }
        } else {
            llBg.gone()
        }
        val layoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
        when (timelineType) {
            "41",
            "27" -> {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                layoutParams.dimensionRatio = null
                layoutParams.setMargins(16.dp2Px(), 0, 16.dp2Px(), 0)
            }
            else -> {
                // Zero height plus "h,1:1" lets ConstraintLayout derive the height from the width,
                // giving a square; the margins are reset because a recycled view may still carry
                // the 16dp ones.
                layoutParams.height = 0
                layoutParams.dimensionRatio = "h,1:1"
                layoutParams.setMargins(0, 0, 0, 0)
            }
        }
        imageView.layoutParams = layoutParams
        when (timelineType) {
            "41",
            "27" -> {
                Glide.with(imageView)
                    .load(item.url)
                    .into(imageView)
            }
            else -> {
                imageView.load(
                    item.url,
                    option = "option_normal",
                    radius = 0,
                    cropInfo = item.cropInfo
                )
            }
        }
    }
}
