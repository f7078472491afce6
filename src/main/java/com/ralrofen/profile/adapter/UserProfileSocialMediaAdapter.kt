/*
 * Binds each social media badge in a horizontal list: a caption built from the entry's type code
 * and its formatted follower count, and an icon chosen from its type description. Every row tap
 * calls the same no-argument callback, so the listener cannot tell which badge was tapped. The
 * type code and the description are matched separately, so an entry's caption wording and its icon
 * come from different fields.
 */
package com.ralrofen.profile.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.SocialMediaBadgesUserEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.profile.R

class UserProfileSocialMediaAdapter: BaseQuickAdapter<SocialMediaBadgesUserEntity, BaseViewHolder>(R.layout.item_my_social_media_badges) {

    /**
     * Null until setOnItemClick is called; until then taps are ignored.
     */
    private var onItemClick: (() -> Unit)? = null

    fun setOnItemClick(onItemClick: (() -> Unit)) {
        this.onItemClick = onItemClick
    }

    override fun convert(holder: BaseViewHolder, item: SocialMediaBadgesUserEntity) {
        val icon = holder.getView<ImageView>(R.id.iv_icon)
        val name = holder.getView<TextView>(R.id.item_followers)
        holder.itemView.click {
            onItemClick?.invoke()
        }
        // Codes "1", "4" and "5" share the other-followers wording, "6" shows the count with no
        // template, and any other code sets no caption text.
        when (item.type) {
            "1" -> {
                name.text = string(com.ralrofen.common.R.string.social_media_badges_other_followers, item.followersFormat)
            }
            "2" -> {
                name.text = string(com.ralrofen.common.R.string.social_media_badges_facebook_friends, item.followersFormat)
            }
            "3" -> {
                name.text = string(com.ralrofen.common.R.string.social_media_badges_youtube_subscribers, item.followersFormat)
            }
            "4" -> {
                name.text = string(com.ralrofen.common.R.string.social_media_badges_other_followers, item.followersFormat)
            }
            "5" -> {
                name.text = string(com.ralrofen.common.R.string.social_media_badges_other_followers, item.followersFormat)
            }
            "6" -> {
                name.text = item.followersFormat
            }
            else -> {
            }
        }
        // The icon is set on every bind, whether or not the type code matched.
        icon.setImageResource(getIcon(item.typeDescr))
    }


    /**
     * Matching is exact and case-sensitive, so "TikTok" without the space or "youtube" in lower
     * case gets icon_other.
     */
    private fun getIcon(typeDescr: String): Int {
        return when(typeDescr){
            "Tik Tok" -> com.ralrofen.common.R.drawable.icon_tiktok
            "Facebook" -> com.ralrofen.common.R.drawable.icon_facebook
            "YouTube" -> com.ralrofen.common.R.drawable.icon_youtube
            "Twitter" -> com.ralrofen.common.R.drawable.icon_twitter
            "Instagram" -> com.ralrofen.common.R.drawable.icon_ins
            else -> com.ralrofen.common.R.drawable.icon_other
        }
    }
}
