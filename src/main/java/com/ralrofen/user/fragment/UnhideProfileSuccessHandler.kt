/*
 * Success callback for unhiding the profile: it clears both hidden fields on the fragment's user
 * info, saves that object as the current user, hides the unhide layer and shows a success toast.
 */
package com.ralrofen.user.fragment

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.gone

internal class UnhideProfileSuccessHandler(private val fragment: TabMeFragment) :
    (BooleanEntity) -> Unit {
    override fun invoke(entity: BooleanEntity) {
        fragment.userInfo.hidden = 0
        fragment.userInfo.hiddenGender = 0
        UserManager.instance.user = fragment.userInfo
        fragment.unHideProfileLayer.gone()
        ToastUtils.textToast(
            "You unhide the profile successfully.",
            level = ToastUtils.TOAST_LEVEL_SUCCESS
        )
    }
}
