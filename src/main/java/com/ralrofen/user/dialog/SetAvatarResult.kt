/*
 * Applies the server's answer to a set-avatar request from the gallery dialog. It updates the
 * dialog's photo list and the cached user's albums, and points the user's avatar at the new photo.
 * It then posts ChangeAvatarEvent, refreshes the pager and closes the dialog.
 */
package com.ralrofen.user.dialog

import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.SetAvatarEntity
import com.ralrofen.common.event.ChangeAvatarEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.EventBusHelper

internal class SetAvatarResult(
    private val photoEntity: PhotoEntity,
    private val dialog: GalleryPhotoDialog,
    private val needRemove: Boolean
) : (SetAvatarEntity) -> Unit {
    override fun invoke(it: SetAvatarEntity) {
        // When the server reports the avatar as pending, the photo's status is set to 0 before any
        // list is updated.
        if (it.setPending) {
            photoEntity.status = 0
        }

        dialog.avatarChange(
            needRemove,
            photoEntity,
            dialog.photoList
        )

        when (dialog.photoAlbumType) {
            -1 -> {
                //if the viewpager position is greater than system public album,
                // means that the position of viewpager is on custom photo zone
                UserManager.getInstance().user?.let {
                    // A private photo is removed from privateAlbum at index currentItem minus
                    // publicPhotoSize. Every public photo loses its avatar flag, the new avatar is
                    // put first in photos, and the public count grows by one. For example,
                    // publicPhotoSize 3 and currentItem 5 remove privateAlbum[2] and leave
                    // publicPhotoSize at 4.
                    if (dialog.photoViewpager.currentItem > dialog.publicPhotoSize) {
                        //移除item
                        it.privateAlbum.removeAt(dialog.photoViewpager.currentItem - dialog.publicPhotoSize)
                        //置空所有图片的avatar标记
                        it.photos.forEach { item ->
                            item.avatar = false
                        }
                        //添加到系统相册
                        it.photos.add(0, photoEntity)
                        //记录公共相册数量
                        dialog.publicPhotoSize += 1
                    } else {
                        dialog.avatarChange(
                            needRemove,
                            photoEntity,
                            it.photos
                        )
                    }
                }

            }

            else -> {
                UserManager.getInstance().user?.let {
                    dialog.avatarChange(
                        needRemove,
                        photoEntity,
                        it.photos
                    )
                }
            }
        }

        // The cached avatar URL changes only when a user is present. The event and dialog refresh
        // below run either way.
        UserManager.getInstance().user?.let {
            it.avatar = photoEntity.url
        }

        EventBusHelper.post(ChangeAvatarEvent())
        dialog.mAdapter.notifyDataSetChanged()
        dialog.setIndicator()
        dialog.dismiss()
    }

}
