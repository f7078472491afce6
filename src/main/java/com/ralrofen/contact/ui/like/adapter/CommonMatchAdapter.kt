/*
 * Binds one row of the matches list by reusing ContactLikeMeAdapter's row binding. It passes
 * winkUser and goChat to the parent and keeps unMatch for the unmatch icon. convert runs the
 * parent binding first and then overrides visibility for the gold label, wink button, match icon,
 * expiry text, message button and photo block. Any change to these views must come after the super
 * call to take effect.
 */
package com.ralrofen.contact.ui.like.adapter

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.util.DateUtils
import com.ralrofen.contact.common.MultiTemplateAdapter
import com.ralrofen.contact.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import java.util.Date

class CommonMatchAdapter(
    val winkUser: (ListUserEntity) -> Unit,
    val goChat: (ListUserEntity) -> Unit,
    val unMatch: (ListUserEntity) -> Unit
) : ContactLikeMeAdapter(winkUser, goChat) {

    override val layoutId: Int
        get() = R.layout.item_contacts_likes_me

    override val itemViewType: Int
        get() = MultiTemplateAdapter.TYPE_USER

    /**
     * Returns false to the parent's noGoldHideInfo hook.
     */
    override fun noGoldHideInfo(): Boolean {
        return false
    }

    private fun format(time: Long) = DateUtils.matchMessageTime(Date(time))

    /**
     * 6 × 30 × 24 × 60 × 60 × 1000 = 15,552,000,000 ms, counting a month as 30 days; the L suffix
     * makes the product a Long.
     */
    private val sixMonth: Long by lazy { 6 * 30 * 24 * 60 * 60 * 1000L }

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        super.convert(helper, item)
        //匹配扩展样式
        val ibLike: ImageButton = helper.getView(R.id.ib_like)
        val tvExpired: TextView = helper.getView(R.id.tv_expired_on_time)
        val ibMessage: ImageButton = helper.getView(R.id.ib_message)
        val topLayer: View = helper.getView(R.id.top_layer)
        val unMatchTv : ImageView = helper.getView(R.id.unMatchTv)
        val tvPhotoLyt: View = helper.getView(R.id.tv_photo_lyt)
        val tvGold: TextView = helper.getView(R.id.tvGold)

        val isHide = item.isHideProfile
        // The gold label shows only for a gold user whose profile is not hidden.
        tvGold.visible(item.isGold && isHide.not())

        // The listener is set again on each bind, so a recycled row passes its current item to
        // unMatch.
        unMatchTv.click { unMatch(item) }

        ibLike.setImageResource(com.ralrofen.common.R.drawable.icon_liked_wink)
        // Wink shows only if canWink == 1 and the user has neither blocked me nor hidden the
        // profile; for example, canWink 1 with isBlockedMe true hides it.
        if (item.canWink == 1) {
            if (item.isBlockedMe || item.isHideProfile) {
                ibLike.gone()
            } else {
                ibLike.visible()
            }
        } else {
            ibLike.gone()
        }

        helper.setGone(R.id.iv_match, true)
        tvExpired.gone()

        // The message button hides only when the match has expired and the user is blocked or
        // hidden; an expired match with a visible profile keeps it.
        if (item.matchedExpired() && (item.isBlockedMe || item.isHideProfile)) {
            ibMessage.gone()
        } else {
            ibMessage.visible()
        }
        // A GONE photo block becomes INVISIBLE, so it keeps its space in the row; a visible block
        // is left alone.
        if (tvPhotoLyt.visibility == View.GONE) {
            tvPhotoLyt.invisible()
        }
    }


}
