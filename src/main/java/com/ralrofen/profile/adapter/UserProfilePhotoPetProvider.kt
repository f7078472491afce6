/*
 * Binds a profile photo item of view type 1007, drawn with the same layout as the public photo
 * provider. convert loads the full, unblurred image with high priority and lets Glide progress
 * callbacks drive the loading animation. It shows the top mask only when the profile being viewed
 * is not the signed-in user's own. Tapping the photo hands the item to jumpBrowser.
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
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.glideTransform.GlideProgressListener
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.profile.R

class UserProfilePhotoPetProvider(private val lifecycleOwner: LifecycleOwner, private val jumpBrowser: (PhotoEntity) -> Unit) :
    BaseItemProvider<PhotoEntity>() {

    /**
     * Progress callbacks are routed through this handler so the loading view is changed only on
     * the main looper's thread, whatever thread reports progress; it is tied to lifecycleOwner.
     */
    val handler = LifecycleHandler(Looper.getMainLooper(), lifecycleOwner)

    override val itemViewType: Int
        get() = 1007

    override val layoutId: Int
        get() = R.layout.item_profile_photo_public

    override fun convert(helper: BaseViewHolder, item: PhotoEntity) {

        val photoView = helper.getView<ImageView>(R.id.iv_profile_photo)
        val topMask = helper.getView<View>(R.id.topMask)
        val loadingView = helper.getView<LottieAnimationView>(R.id.pb_loading)
        val photoPlaceHolder = com.ralrofen.common.R.drawable.default_avatar_place_holder

        // self is read on every bind, so the mask follows the adapter's current profile user
        // rather than a cached value.
        topMask.visible(!self)
        photoView.load(item.image,
            previewOnly = false,
            errorId = photoPlaceHolder,
            placeholderId = photoPlaceHolder,
            radius = 0,
            circle = false,
            progressListener = object : GlideProgressListener {
                override fun onProgress(progress: Int) {
                    // Keep the loading animation on screen until the image is fully loaded
                    handler.post { loadingView.visible(progress < 100) }
                }
            },
            lifecycleOwner = lifecycleOwner,
            blur = false,
            cropInfo = item.cropInfo,
            priority = Priority.HIGH
        )

        photoView.click { jumpBrowser.invoke(item) }
    }

    /**
     * Compares the signed-in user's id with the profile user held by the adapter. If both sides
     * are null they compare equal, so the item counts as self and the mask stays hidden. The cast
     * throws ClassCastException if this provider is attached to any other adapter type.
     */
    private val self: Boolean
        get() {
            val adapter = getAdapter() as UserProfilePhotosAdapter
            return UserManager.getInstance().user?.userId == adapter.user?.userId
        }
}
