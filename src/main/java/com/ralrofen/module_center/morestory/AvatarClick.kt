package com.ralrofen.module_center.morestory

import android.view.View
import android.widget.ImageView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.module_center.R

class AvatarClick(private val holder: BaseViewHolder) : (View) -> Unit {
    /**
     * Forwards the tap to the iv_avatar view's own click listener in this holder.
     */
    override fun invoke(it: View) {
        holder.getView<ImageView>(R.id.iv_avatar)
            .performClick()
    }
}
