/*
 * Binds the photo-reminder item of view type 1005. It shows a button whose label and tap behaviour
 * depend on the profile user's hasRequestedPhoto value.
 */
package com.ralrofen.profile.adapter

import android.widget.TextView

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.profile.R

class UserProfilePhotoRemindProvider(private val photoReminder: () -> Unit) : BaseItemProvider<PhotoEntity>() {

    override val itemViewType: Int
        get() = 1005

    override val layoutId: Int
        get() = R.layout.item_profile_photo_remind

    override fun convert(helper: BaseViewHolder, item: PhotoEntity) {
        val adapter = getAdapter() as UserProfilePhotosAdapter
        val user = adapter.user

        val view = helper.itemView.findViewById<TextView>(R.id.photo_request)
        // The click lambda captures the user read at bind time. photoReminder fires only while
        // hasRequestedPhoto is 0. A null user fails that check, so the label shows label_requested
        // and taps do nothing.
        view.click {
            if (user?.hasRequestedPhoto == 0) {
                photoReminder.invoke()
            }
        }

        if (user?.hasRequestedPhoto == 0) {
            view.text = string(com.ralrofen.common.R.string.remind_photo)
        } else {
            view.text = string(com.ralrofen.common.R.string.label_requested)
        }
    }
}
