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

/**
 * Renders a visible photo cell. Shown photos are always loaded in full and unblurred, and a tap
 * passes the item to jumpBrowser.
 */
class UserProfilePhotoPublicProvider(private val lifecycleOwner: LifecycleOwner, private val jumpBrowser: (PhotoEntity) -> Unit) :
    BaseItemProvider<PhotoEntity>() {

    /**
     * Progress updates are posted through this main-looper handler so the loading view is changed
     * on the UI thread, whatever thread reports progress.
     */
    val handler = LifecycleHandler(Looper.getMainLooper(), lifecycleOwner)

    /**
     * Must differ from every other provider's type registered on the same adapter.
     */
    override val itemViewType: Int
        get() = 1001

    override val layoutId: Int
        get() = R.layout.item_profile_photo_public

    override fun convert(helper: BaseViewHolder, item: PhotoEntity) {

        val photoView = helper.getView<ImageView>(R.id.iv_profile_photo)
        val topMask = helper.getView<View>(R.id.topMask)
        val loadingView = helper.getView<LottieAnimationView>(R.id.pb_loading)
        val photoPlaceHolder = com.ralrofen.common.R.drawable.default_avatar_place_holder

        // The mask covers photos only when the profile belongs to someone other than the signed-in
        // user.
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

    private val self: Boolean
        get() {
            // Throws ClassCastException if this provider is attached to any adapter other than
            // UserProfilePhotosAdapter.
            val adapter = getAdapter() as UserProfilePhotosAdapter
            // Two null ids compare equal, so with no signed-in user and no profile user this
            // counts as the user's own profile.
            return UserManager.getInstance().user?.userId == adapter.user?.userId
        }
}
