/*
 * Handles the success callback of the share request: only a true result broadcasts a share event
 * for the viewed user and shows a success toast, and a false result is dropped without feedback.
 */
package com.ralrofen.profile.fragment

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.event.SharePrivatePhoto
import com.ralrofen.common.event.SharePrivatePhotoEvent
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.utils.EventBusHelper

/**
 * actionPrivateAlbum action = share 请求成功回调
 */
class SharePrivateAlbumResultHandler(private val fragment:ProfileFragment): (BooleanEntity) -> Unit {
    override fun invoke(it: BooleanEntity) {
        if (it.result) {
            // Listeners on the event bus receive the share action together with the viewed user's
            // id as a string.
            EventBusHelper.post(SharePrivatePhotoEvent(
                SharePrivatePhoto.SHARE_ACTION,
                fragment.userEntity?.userId.toString()
            ))
            ToastUtils.textToast(
                com.ralrofen.common.R.string.upcase_shared_private_photos_success,
                level = ToastUtils.TOAST_LEVEL_SUCCESS
            )
        }
    }
}
