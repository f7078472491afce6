/*
 * Shows the confirmation for spending a special offer on a Likes Me row. The text depends on
 * whether the profile is hidden or blocking, and on how many coins the current offer holds.
 * Confirming runs SpecialOfferConfirm for the row.
 */
package com.ralrofen.contact.ui.like

import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.SpecialOfferEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.SpecialOfferManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.contact.R
import com.ralrofen.libs.extend.string

class SpecialOfferDialog(private val item: ListUserEntity, private val fragment: ContactLikeMeFragment, private val position : Int) : () -> Unit? {

    override fun invoke(): Unit? {
        val specialOfferEntity: SpecialOfferEntity? = SpecialOfferManager.instance.specialOffLiveData.value
        // With no offer value loaded, the count falls back to 0.
        val coins = specialOfferEntity?.coins ?: 0
        val content: String = when {
            item.isHideProfile || item.isBlockedMe -> {
                // Only counts above 1 use the plural text. 0 and 1 both get the one-time text (0
                // fills it with "0"), so both branches share that string.
                if (coins > 1) {
                    R.string.spent_special_offer_confirm_hidden_content.string(coins.toString())
                } else {
                    R.string.spent_special_offer_confirm_content_one_time.string(coins.toString())
                }
            }
            else -> {
                if (coins > 1) {
                    R.string.spent_special_offer_confirm_content.string(coins.toString())
                } else {
                    R.string.spent_special_offer_confirm_content_one_time.string(coins.toString())
                }
            }
        }
        // The content is built before this check, but the dialog is shown only when UserManager
        // returns a user; otherwise null is returned.
        return UserManager.instance.getUser()?.let {
            CustomAlertDialog(
                context = fragment.requireContext(),
                content = content,
                rightText = R.string.label_yes_sure.string(),
                leftText = com.ralrofen.libs.R.string.label_CANCEL.string(),
                leftBtnColor = com.ralrofen.common.R.color.color_999999,
                rightBtnColor = com.ralrofen.common.R.color.text_theme,
                canceledOutSide = false,
                rightAction = SpecialOfferConfirm(fragment, position)
            ).show()
        }
    }
}
