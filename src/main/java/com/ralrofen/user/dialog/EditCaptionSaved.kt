/*
 * Handles a successful caption update: it writes the new caption into the displayed photo, rebinds
 * that pager page, and then copies the caption into the cached user's album that matches the
 * dialog's album type. EditCaptionSubmit creates it as the success callback of the update request,
 * so it runs only after the server returns a result.
 */
package com.ralrofen.user.dialog

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.manager.UserManager

internal class EditCaptionSaved(
    private val dialog: GalleryPhotoDialog,
    private val photoEntity: PhotoEntity,
    private val content: String
) : (BooleanEntity) -> Unit {

    override fun invoke(it: BooleanEntity) {
        // The page index is read first so that only the page now on screen is rebound after the
        // caption changes.
        val currentItem = dialog.photoViewpager.currentItem
        // 修改缓存中的内容
        photoEntity.about = content
        dialog.mAdapter.notifyItemChanged(currentItem)
        // Album types 1, 2, 5 and 12 select the user's photos, privateAlbum, luxuryAlbum and
        // petAlbum. Any other type leaves the cached user unchanged. Every entry with the same
        // attachId gets the caption, and a null user or a null list skips the update without
        // error.
        when (dialog.photoAlbumType) {
            1 -> {
                val user = UserManager.getInstance().user
                user?.run {
                    photos?.run {
                        this.forEach {
                            if (it.attachId == photoEntity.attachId) {
                                it.about = photoEntity.about
                            }
                        }
                    }
                }
            }

            2 -> {
                val user = UserManager.getInstance().user
                user?.run {
                    privateAlbum?.run {
                        this.forEach {
                            if (it.attachId == photoEntity.attachId) {
                                it.about = photoEntity.about
                            }
                        }
                    }
                }
            }
            5 -> {
                val user = UserManager.getInstance().user
                user?.run {
                    luxuryAlbum?.run {
                        this.forEach {
                            if (it.attachId == photoEntity.attachId) {
                                it.about = photoEntity.about
                            }
                        }
                    }
                }
            }
            12 -> {
                val user = UserManager.getInstance().user
                user?.run {
                    petAlbum?.run {
                        this.forEach {
                            if (it.attachId == photoEntity.attachId) {
                                it.about = photoEntity.about
                            }
                        }
                    }
                }
            }

        }
    }
}
