/*
 * Binds an upgrade prompt card in a user's photo list. It reads the user from the owning
 * UserProfilePhotosAdapter, fills three uppercased texts and sends button taps to goUpgrade. It
 * also loads the user's avatar blurred behind the card, using the row's PhotoEntity only for its
 * crop info.
 */
package com.ralrofen.profile.adapter

import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.Priority
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.profile.R
import java.util.Locale

class UserProfilePhotoUpgradeProvider(
    private val lifecycleOwner: LifecycleOwner,
    private val goUpgrade: () -> Unit
) : BaseItemProvider<PhotoEntity>() {
    /**
     * Rows in the adapter data must carry view type 1004 to be drawn by this provider.
     */
    override val itemViewType: Int = 1004
    override val layoutId: Int = R.layout.item_profile_photo_upgrade
    override fun convert(helper: BaseViewHolder, item: PhotoEntity) {
        val photoAdapter = getAdapter() as UserProfilePhotosAdapter
        val user = photoAdapter.user
        val ivPhoto = helper.getView<ImageView>(R.id.iv_profile_photo)
        val tvTitle = helper.getView<TextView>(R.id.tv_upgrade_title)
        val tvTitle2 = helper.getView<TextView>(R.id.upgradeTitle2)
        val tvUpgrade = helper.getView<TextView>(R.id.tv_upgrade)

        // Locale.ROOT makes the uppercasing the same on every device locale. A null user leaves
        // the name blank in the title.
        tvTitle.text = string(com.ralrofen.common.R.string.want_to_meet_s, user?.username ?: "").uppercase(Locale.ROOT)
        tvTitle2.text = string(com.ralrofen.common.R.string.upgrade_to_send_messages).uppercase(Locale.ROOT)
        tvUpgrade.text = string(com.ralrofen.common.R.string.upgrade_to_send_message_tips).uppercase(Locale.ROOT)
        tvUpgrade.keepOriginTextSize(14f)
        tvUpgrade.click {
            goUpgrade.invoke()
        }
        // The image comes from the user's avatar, not from the item. The private-blur drawable
        // serves as both the placeholder and the error image.
        ivPhoto.load(
            user?.avatar,
            isBlur = true,
            placeHolder = com.ralrofen.common.R.drawable.default_private_blur,
            error = com.ralrofen.common.R.drawable.default_private_blur,
            radius = 0,
            isCircle = false,
            lifecycleOwner = lifecycleOwner,
            skipMemoryCache = false,
            loadCrop = item.cropInfo,
            priority = Priority.HIGH
        )
    }
}
