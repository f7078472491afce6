/*
 * Receives a PhotoEntity list, dismisses the activity's loading state, then hands the list to
 * updatePhotoInfo.
 */
package com.ralrofen.user.activity

import com.ralrofen.common.data.entity.PhotoEntity


class EditMyFirstDateIdeaActivityUploadSuccess(
    private val activity: EditMyFirstDateIdeaActivity,
) : (List<PhotoEntity>) -> Unit {
    override fun invoke(list: List<PhotoEntity>) {
        activity.dismissLoading()
        activity.updatePhotoInfo(list)
    }
}
