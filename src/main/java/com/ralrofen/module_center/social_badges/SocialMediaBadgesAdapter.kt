/*
 * Binds each social media badge row: the account type picks an icon and title, and the review
 * status decides which of the pending label, verified mark, warning icon, arrow and content text
 * are shown. A row tap hands the row's position, status, account URL and attachment list to the
 * listener registered through setOnItemClick, and taps do nothing until one is set.
 */
package com.ralrofen.module_center.social_badges

import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.SocialBadgesAttachmentEntity
import com.ralrofen.common.data.entity.SocialMediaBadgesEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R

class SocialMediaBadgesAdapter :
    BaseQuickAdapter<SocialMediaBadgesEntity, BaseViewHolder>(R.layout.item_social_media_badges) {

    /**
     * Holds a single listener, so a later setOnItemClick call replaces the earlier one.
     */
    private var onItemClick: ((position: Int, status: String, url: String, imageUrls: List<SocialBadgesAttachmentEntity>) -> Unit)? =
        null

    fun setOnItemClick(onItemClick: (position: Int, status: String, url: String, imageUrls: List<SocialBadgesAttachmentEntity>) -> Unit) {
        this.onItemClick = onItemClick
    }

    override fun convert(holder: BaseViewHolder, item: SocialMediaBadgesEntity) {
        val ivIcon: ImageView = holder.getView(R.id.iv_icon)
        val tvTitle: TextView = holder.getView(R.id.tv_title)
        val tvContent: TextView = holder.getView(R.id.tv_content)
        val ivWarn: ImageView = holder.getView(R.id.iv_badges_warn)
        val tvPending: TextView = holder.getView(R.id.tv_pending)
        val ivBgArrow: ImageView = holder.getView(R.id.iv_badges_arrow)
        val ivBgVerified: ImageView = holder.getView(R.id.iv_badges_verified)
        // Values are read when the tap happens, so the position is the holder's current binding
        // position rather than the one at bind time. A missing URL or attachment list reaches the
        // listener as an empty string or an empty list.
        holder.itemView.click {
            val url = if (item.account_url.isNullOrEmpty()) {
                ""
            } else {
                item.account_url
            }
            url?.let { accountUrl ->
                val list = if (item.attachments.isNullOrEmpty()) {
                    emptyList()
                } else {
                    item.attachments
                }
                list?.let { attachments ->
                    onItemClick?.invoke(holder.bindingAdapterPosition, item.status, accountUrl, attachments)
                }
            }
        }
        // Every branch sets the visibility of all five status views, because holders are recycled
        // and a view left untouched would keep the state of the row bound before it. For example,
        // status "2" shows the arrow, the warning icon and the rejection reason, while an unknown
        // status such as "3" shows the arrow alone.
        when (item.status) {
            "0" -> {
                tvPending.visible()
                ivBgArrow.gone()
                tvContent.gone()
                ivBgVerified.gone()
                ivWarn.gone()
            }

            "1" -> {
                tvPending.gone()
                ivBgArrow.gone()
                ivBgVerified.visible()
                tvContent.visible()
                tvContent.text = string(com.ralrofen.common.R.string.social_media_badges_followers, item.followersFormat)
                ivWarn.gone()
            }

            "2" -> {
                ivBgArrow.visible()
                tvPending.gone()
                tvContent.visible()
                tvContent.text = string(com.ralrofen.common.R.string.social_media_badges_rejected, item.reject_reason)
                ivBgVerified.gone()
                ivWarn.visible()
            }

            else -> {
                tvPending.gone()
                tvContent.gone()
                ivBgArrow.visible()
                ivBgVerified.gone()
                ivWarn.gone()
            }
        }
        // The raw "Tik Tok" value drives the icon lookup, while the shown title is rewritten to
        // "TikTok"; other descriptions appear unchanged.
        ivIcon.setImageResource(getIcon(item.typeDescr))
        tvTitle.text = if (item.typeDescr == "Tik Tok") {
            "TikTok"
        } else {
            item.typeDescr
        }
    }

    @DrawableRes
    private fun getIcon(typeDescr: String): Int {
        // Matching is exact and case-sensitive, so any description outside the five listed, such
        // as "tiktok", falls back to the generic icon.
        return when (typeDescr) {
            "Tik Tok" -> com.ralrofen.common.R.drawable.icon_tiktok
            "Facebook" -> com.ralrofen.common.R.drawable.icon_facebook
            "YouTube" -> com.ralrofen.common.R.drawable.icon_youtube
            "Twitter" -> com.ralrofen.common.R.drawable.icon_twitter
            "Instagram" -> com.ralrofen.common.R.drawable.icon_ins
            else -> com.ralrofen.common.R.drawable.icon_other
        }
    }
}
