/*
 * Handles the result of a private-photo share. On success it posts a SHARE_ACTION event with the
 * profile's user id and shows a success toast. A false result posts and shows nothing.
 */
package com.ralrofen.profile.fragment

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.event.SharePrivatePhoto
import com.ralrofen.common.event.SharePrivatePhotoEvent
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.Otherwise
import com.ralrofen.libs.extend.WithData
import com.ralrofen.libs.utils.EventBusHelper

internal class SharePrivatePhotoResult(private val fragment: ProfileFragment) : (BooleanEntity) -> Unit {
    override fun invoke(booleanEntity: BooleanEntity) {
        if (booleanEntity.result) {
            // With a null entity, toString() on the nullable id sends the text "null".
            EventBusHelper.post(SharePrivatePhotoEvent(SharePrivatePhoto.SHARE_ACTION, fragment.userEntity?.userId.toString()))
            ToastUtils.textToast(
                "You have shared the private album successfully.",
                level = ToastUtils.TOAST_LEVEL_SUCCESS
            )
            WithData(Unit)
        } else {
            Otherwise
        }
    }
}
