package com.ralrofen.sign.adapter

import android.content.Context

/** The sign-up photo grid of RegisterFiveNewFragment (6 slots). */
class RegisterPhotoMMAdapter(
    context: Context,
    photos: List<String>,
    onItemClickListener: (Int) -> Unit,
    onDeleteClickListener: (Int) -> Unit,
    onUpdateClickListener: (Int) -> Unit
) : RegisterPhotoSlotAdapter(context, photos, onItemClickListener, onDeleteClickListener, onUpdateClickListener, 6) {

    interface OnActionListener {
        fun onItemMoved(fromPosition: Int, toPosition: Int)
    }

    fun setOnActionListener(listener: OnActionListener) {
        onMoved = listener::onItemMoved
    }
}
