package com.ralrofen.module_center.morestory

import android.view.View
import android.widget.ImageView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.module_center.R

class AvatarClickAlt(private val holder: BaseViewHolder) : (View) -> Unit {
    override fun invoke(it: View) {
        // Forwards the tap to the iv_avatar view's own click listener.
        holder.getView<ImageView>(R.id.iv_avatar)
            .performClick()
    }
}
