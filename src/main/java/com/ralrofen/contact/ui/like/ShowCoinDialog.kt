/*
 * Builds and shows the confirmation for spending coins on a Likes Me row. It picks the
 * hidden-profile text when the user is hidden or has blocked the viewer. Confirming runs
 * ShowCoinConfirm for the same row.
 */
package com.ralrofen.contact.ui.like

import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.contact.R
import com.ralrofen.libs.extend.string

class ShowCoinDialog(
    private val item: ListUserEntity,
    private val fragment: ContactLikeMeFragment,
    private val position: Int
) : () -> Unit? {

    override fun invoke(): Unit? {
        // When UserManager has no current user, nothing is shown and null is returned. The user
        // returned here is the one ShowCoinConfirm later checks for coins.
        return UserManager.instance.getUser()?.let {
            CustomAlertDialog(
                context = fragment.requireContext(),
                content = if (item.isHideProfile || item.isBlockedMe) {
                    R.string.spent_coins_confirm_hidden_content.string()
                } else {
                    R.string.spent_coins_confirm_content.string()
                },
                rightText = R.string.label_sure.string(),
                leftText = com.ralrofen.libs.R.string.label_CANCEL.string(),
                leftBtnColor = com.ralrofen.common.R.color.color_999999,
                rightBtnColor = com.ralrofen.common.R.color.text_theme,
                rightAction = ShowCoinConfirm(it, fragment, position)
            ).show()
        }
    }
}
