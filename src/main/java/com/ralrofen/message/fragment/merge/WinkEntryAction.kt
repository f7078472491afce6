/*
 * Starts a wink. Users with no photos get the upload-photo tip, and everyone else goes through the
 * helper's verification with the dialog opener.
 */
package com.ralrofen.message.fragment.merge

import com.ralrofen.common.manager.UserManager

class WinkEntryAction(private val helper: ConversationAdapterHelper) : () -> Unit {
    override fun invoke() {
        val photos = UserManager.getInstance().user?.photos
        // This branch is taken both for a null user or photo list and for an empty list.
        if (photos.isNullOrEmpty()) {
            helper.showUploadYourBestPhotoTip()
        } else {
            helper.winkNeedVerify(helper.context, true, OpenWinkDialogAction(helper))
        }
    }
}
