/*
 * Handles the success callback of the stop-sharing request, mirroring the share handler: a true
 * result posts an unshare event for the viewed user and shows a success toast, and a false result
 * does nothing.
 */
package com.ralrofen.profile.fragment

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.event.SharePrivatePhoto
import com.ralrofen.common.event.SharePrivatePhotoEvent
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.utils.EventBusHelper

/**
 * 停止分享私密相册成功回调
 */
class UnSharePrivateAlbumResultHandler(private val fragment: ProfileFragment) : (BooleanEntity) -> Unit {
    override fun invoke(it: BooleanEntity) {
        if (it.result) {
            // Listeners on the event bus receive the unshare action with the viewed user's id as a
            // string.
            EventBusHelper.post(
                SharePrivatePhotoEvent(
                    SharePrivatePhoto.UN_SHARE_ACTION,
                    fragment.userEntity?.userId.toString()
                )
            )
            ToastUtils.textToast(
                com.ralrofen.common.R.string.upcase_unshare_private_photos_success,
                level = ToastUtils.TOAST_LEVEL_SUCCESS
            )
        }
    }
}
