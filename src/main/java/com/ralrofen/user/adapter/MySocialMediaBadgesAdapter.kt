/*
 * Lists the user's social media badges and fills in a follower-count caption and a platform icon
 * for each entry. The caption wording comes from the numeric type code, while the icon comes from
 * the typeDescr text, so the two are chosen independently. Taps on any row call one shared
 * callback.
 */
package com.ralrofen.user.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.SocialMediaBadgesUserEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R

class MySocialMediaBadgesAdapter : BaseQuickAdapter<SocialMediaBadgesUserEntity, BaseViewHolder>(R.layout.item_my_social_media_badges) {

    /**
     * The callback takes no arguments, so a listener cannot tell which badge was tapped.
     */
    private var onItemClick :( ()->Unit)?=null
    fun setOnItemClick(onItemClick: () -> Unit){
        this.onItemClick = onItemClick
    }

    override fun convert(holder: BaseViewHolder, item: SocialMediaBadgesUserEntity) {
        val ivIcon = holder.getView<ImageView>(R.id.iv_icon)
        val itemFollowers = holder.getView<TextView>(R.id.item_followers)
        holder.itemView.click {
            onItemClick?.invoke()
        }
        // Types 1, 4 and 5 all use the generic followers string, types 2 and 3 use
        // platform-specific wording, and type 6 shows followersFormat without any template.
        when(item.type){
            "1" ->{
                itemFollowers.text = string(com.ralrofen.common.R.string.social_media_badges_other_followers,item.followersFormat)
            }
            "2" ->{
                //facebook
                itemFollowers.text = string(com.ralrofen.common.R.string.social_media_badges_facebook_friends,item.followersFormat)
            }
            "3" ->{
                //youtube
                itemFollowers.text = string(com.ralrofen.common.R.string.social_media_badges_youtube_subscribers,item.followersFormat)
            }
            "4" ->{
                itemFollowers.text = string(com.ralrofen.common.R.string.social_media_badges_other_followers,item.followersFormat)
            }
            "5" ->{
                itemFollowers.text = string(com.ralrofen.common.R.string.social_media_badges_other_followers,item.followersFormat)
            }
            "6" ->{
                itemFollowers.text = item.followersFormat
            }
        }
        ivIcon.setImageResource(getIcon(item.typeDescr))
    }
    /**
     * Matching is exact and case-sensitive, so any other value, such as "TikTok" without the
     * space, falls back to icon_other.
     */
    private fun getIcon(typeDescr:String):Int{
        var icon = com.ralrofen.common.R.drawable.icon_other
        when(typeDescr){
           "Tik Tok"-> icon = com.ralrofen.common.R.drawable.icon_tiktok
           "Facebook"-> icon = com.ralrofen.common.R.drawable.icon_facebook
           "YouTube"-> icon = com.ralrofen.common.R.drawable.icon_youtube
           "Twitter"-> icon = com.ralrofen.common.R.drawable.icon_twitter
           "Instagram"-> icon = com.ralrofen.common.R.drawable.icon_ins
        }
        return icon
    }
}
