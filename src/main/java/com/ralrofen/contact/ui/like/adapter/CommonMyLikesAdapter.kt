/*
 * Binds one row of the My Likes list by reusing ContactLikeMeAdapter's binding and layout. After
 * the parent's convert, it sets the gold label and wink button by the same rules as the matches
 * adapter. It always hides the new tip and shows the unMatchTv icon as a remove action that calls
 * unLikeDialog.
 */
package com.ralrofen.contact.ui.like.adapter

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.contact.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible

class CommonMyLikesAdapter(
    val winkUser: (ListUserEntity) -> Unit,
    val goChat: (ListUserEntity) -> Unit,
    val unLikeDialog: (ListUserEntity) -> Unit
) : ContactLikeMeAdapter(winkUser, goChat) {

    /**
     * Returns false to the parent's noGoldHideInfo hook.
     */
    override fun noGoldHideInfo(): Boolean {
        return false
    }


    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        super.convert(helper, item)
        val tvNewTip: TextView = helper.getView(R.id.tv_new_tip)
        val ibLike: ImageButton = helper.getView(R.id.ib_like)
        val tvGold: TextView = helper.getView(R.id.tvGold)

        val isHide = item.isHideProfile
        tvGold.visible(item.isGold && isHide.not())

        ibLike.setImageResource(com.ralrofen.common.R.drawable.icon_liked_wink)
        // Wink shows only when canWink == 1 and the user is neither blocking me nor hidden.
        if (item.canWink == 1) {
            if (item.isBlockedMe || item.isHideProfile) {
                ibLike.gone()
            } else {
                ibLike.visible()
            }
        } else {
            ibLike.gone()
        }
        // Hidden on every bind, whatever the parent set.
        tvNewTip.visible(false)


        // The unMatchTv view acts as the remove button here; it is made visible and rebound on
        // each bind so recycled rows act on their own item.
        val removeTv: View = helper.getView<ImageView>(R.id.unMatchTv)
        removeTv.visible()
        removeTv.click {
            unLikeDialog(item)
        }
    }

    override fun toString(): String {
        return "MyLikesAdapter(owner=${super.toString()})"
    }


}
