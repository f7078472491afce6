/*
 * Binds one luxury-album photo cell in the profile photo grid. The mask appears only on another
 * user's profile. The image loads at high priority into the photo's crop size, with the avatar
 * placeholder for loading and errors, and the Lottie view and this provider go to
 * UserProfileLuxuryConvertListener. A tap sends the photo to jumpBrowser. isSelf matches the
 * owning UserProfilePhotosAdapter's user id against UserManager's logged-in user. It reuses the
 * public photo layout and differs from the custom provider only in view type 1003 and its listener
 * class.
 */
package com.ralrofen.profile.adapter

import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Priority
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.profile.R

class UserProfilePhotoLuxuryProvider(
    private val lifecycleOwner: LifecycleOwner,
    private val jumpBrowser: (PhotoEntity) -> Unit
) :
    BaseItemProvider<PhotoEntity>() {
    val handler = LifecycleHandler(Looper.getMainLooper(), lifecycleOwner)
    override val itemViewType: Int = 1003
    override val layoutId: Int = R.layout.item_profile_photo_public

    override fun convert(helper: BaseViewHolder, item: PhotoEntity) {
        val iv = helper.getView<ImageView>(R.id.iv_profile_photo)
        val mask = helper.getView<View>(R.id.topMask)
        val pbLoading = helper.getView<LottieAnimationView>(R.id.pb_loading)
        val placeholder = com.ralrofen.common.R.drawable.default_avatar_place_holder
        // The check runs on every bind, so the mask follows the adapter's current user.
        mask.visible(!isSelf())
        iv.load(
            item.image,
            biggest = 0,
            placeholder = placeholder,
            error = placeholder,
            listener = UserProfileLuxuryConvertListener(pbLoading, this@UserProfilePhotoLuxuryProvider),
            lifecycleOwner = lifecycleOwner,
            targetWh = item.cropInfo,
            priority = Priority.HIGH
        )
        // The whole PhotoEntity is passed, not a position.
        iv.click { jumpBrowser.invoke(item) }
    }

    private fun isSelf(): Boolean {
        val selfId = (getAdapter() as UserProfilePhotosAdapter).user?.userId
        return UserManager.getInstance().user?.userId == selfId
    }
}
