/*
 * Fills a navigation Postcard with the extras for a photo detail screen: the profile id, the
 * attachId of the photo on the current pager page, that photo as JSON, and the user as JSON.
 */
package com.ralrofen.user.dialog

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.libs.utils.json.JsonUtil

internal class GoPhotoDetail(
    private val user: UserEntity,
    private val dialog: GalleryPhotoDialog
) : (Postcard) -> Unit {
    override fun invoke(it: Postcard) {
        it.withInt(
            "key_profile_id",
            user.userId.toInt()
        ).withString(
            "key_attach_id",
            dialog.photoList[dialog.photoViewpager.currentItem].attachId
        ).withString(
            "key_photo",
            JsonUtil.toJson(dialog.photoList[dialog.photoViewpager.currentItem])
        ).withString(
            "user_entity",
            JsonUtil.toJson(user)
        )
    }
}
