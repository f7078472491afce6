/*
 * Binds a private-album photo item of view type 1002. Three adapter-derived flags decide the
 * layout: granted, requested and other. If access is granted or the profile is the signed-in
 * user's own, the photo is shown normally and opens the browser on tap. Otherwise the
 * request-access group, the photo count and the request label are shown, the image loads as a
 * blurred preview, and tapping the label calls requestPrivate until a request is recorded. Every
 * flag re-reads adapter.user on each access.
 */
package com.ralrofen.profile.adapter

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.lifecycle.LifecycleOwner

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Priority
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.glideTransform.GlideProgressListener
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.profile.R

import java.util.Locale

class UserProfilePhotoPrivateProvider(private val lifecycleOwner: LifecycleOwner, private val requestPrivate: () -> Unit, private val jumpBrowser: (PhotoEntity) -> Unit) :
    BaseItemProvider<PhotoEntity>() {

    /**
     * The handler runs visibility changes from Glide progress callbacks on the main looper, bound
     * to lifecycleOwner.
     */
    val handler = LifecycleHandler(Looper.getMainLooper(), lifecycleOwner)

    override val itemViewType: Int
        get() = 1002

    override val layoutId: Int
        get() = R.layout.item_profile_photo_private

    override fun convert(helper: BaseViewHolder, item: PhotoEntity) {
        val adapter = getAdapter() as UserProfilePhotosAdapter
        val user = adapter.user

        val photoView = helper.getView<ImageView>(R.id.iv_profile_photo)
        val topMask = helper.getView<View>(R.id.topMask)
        val privateNum = helper.getView<TextView>(R.id.tv_private_num)
        val requestPrivateAlbumAccessButton = helper.getView<Group>(R.id.group_request_private_album_access)
        val requestPrivateAlbumAccess = helper.getView<TextView>(R.id.tv_request_private_access_words)
        val requestPrivateAlbumAccessText = helper.getView<TextView>(R.id.tv_request_private_access)
        val loadingView = helper.getView<LottieAnimationView>(R.id.pb_loading)

        // The mask appears only when someone else's album is unlocked. Your own album or a locked
        // one shows no mask, because the locked state is already covered by the request group and
        // the blur.
        topMask.visible(privateAlbumStatusGranted && other)
        // In this branch nothing is locked, so the request widgets are hidden and a tap opens the
        // browser.
        if (privateAlbumStatusGranted || !other) {
            requestPrivateAlbumAccessButton.gone()
            requestPrivateAlbumAccess.gone()
            photoView.click { jumpBrowser.invoke(item) }
        } else {
            requestPrivateAlbumAccessButton.visible()
            requestPrivateAlbumAccess.visible()
            if (user != null) {
                // The plural string is used only when privateAlbumCnt exceeds 1. A count of 1, or
                // 0, takes the singular resource. If user is null, privateNum keeps whatever text
                // it had before.
                privateNum.text = string(
                    if (user.privateAlbumCnt > 1) com.ralrofen.common.R.string.s_private_photos else com.ralrofen.common.R.string.s_private_photo,
                    user.privateAlbumCnt
                ).uppercase(Locale.ROOT)
            }
            if (privateAlbumStatusRequested) {
                requestPrivateAlbumAccess.visible()
                requestPrivateAlbumAccess.text = string(com.ralrofen.common.R.string.has_requested_private_album_access)
            } else {
                requestPrivateAlbumAccess.gone()
            }
            // With privateAlbumStatus 2 the label reads access_requested. Any other status shows
            // request_access in uppercase.
            requestPrivateAlbumAccessText.text =
                if (!privateAlbumStatusRequested) string(com.ralrofen.common.R.string.request_access).uppercase(Locale.ROOT) else string(com.ralrofen.common.R.string.access_requested)
            // The requested flag is evaluated when the label is tapped, not at bind time. A status
            // that changes to 2 after binding therefore stops further calls to requestPrivate.
            requestPrivateAlbumAccessText.click {
                if (!privateAlbumStatusRequested) {
                    requestPrivate.invoke()
                }
            }
        }

        val photoPlaceHolder = com.ralrofen.common.R.drawable.default_avatar_place_holder
        // previewOnly and blur share the locked condition. They are true only when the album
        // belongs to someone else and access is not granted.
        photoView.load(item.image,
            previewOnly = !privateAlbumStatusGranted && other,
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
            blur = !privateAlbumStatusGranted && other,
            cropInfo = item.cropInfo,
            priority = Priority.HIGH
        )
    }

    /**
     * Only status 1 counts as granted. A null user or any other value leaves the album locked.
     */
    private val privateAlbumStatusGranted: Boolean
        get() {
            val adapter = getAdapter() as UserProfilePhotosAdapter
            val user = adapter.user
            return user?.privateAlbumStatus == 1
        }

    /**
     * Only status 2 counts as requested. A null user or any other code reads as not yet requested.
     */
    private val privateAlbumStatusRequested: Boolean
        get() {
            val adapter = getAdapter() as UserProfilePhotosAdapter
            val user = adapter.user
            return user?.privateAlbumStatus == 2
        }

    /**
     * If both the signed-in user and the profile user are null, the ids compare equal, so other is
     * false and the album is treated as the user's own, unlocked.
     */
    private val other: Boolean
        get() {
            val adapter = getAdapter() as UserProfilePhotosAdapter
            return UserManager.getInstance().user?.userId != adapter.user?.userId
        }
}
