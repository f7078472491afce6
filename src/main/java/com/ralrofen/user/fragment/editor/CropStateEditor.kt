/*
 * Decides on each attach whether to show the crop guide. It does so only when the need_photo_crop
 * resource is true and the user has an avatar. It then asks the server for popup status 1. When
 * the reply's status is 1, it shows CropGuideDialog and calls setShowPopUpStatus(1, 0). Errors and
 * empty results are ignored.
 */
package com.ralrofen.user.fragment.editor

import androidx.fragment.app.Fragment
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.user.dialog.CropGuideDialog

class CropStateEditor(root: Fragment) : BaseEditor(root) {
    override fun attach() {
        if (boolean__4(com.ralrofen.common.R.bool.need_photo_crop) && userInfo.avatar.isNotEmpty()) {
            getCropStatus()
        }
    }

    private fun getCropStatus() {
        ApiService.api.getShowPopupStatus(1).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(requireOwner(), {
                if (it.status == 1) {
                    CropGuideDialog(requireContext()).show()
                    updateCropStatus()
                }
            }, { }, { }))
    }

    private fun updateCropStatus() {
        ApiService.api.setShowPopUpStatus(1, 0).compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    requireOwner(),
                    { },
                    { },
                    { }
                )
            )
    }

}
