/*
 * Runs when a gold user taps a Likes Me card. A visible profile counts a view, then either shows
 * the product rating prompt or opens the profile. A hidden or blocking profile shows a toast and
 * clears the new badge. The return value is Unit, WithData(Unit) or Otherwise, which tells the
 * caller which case ran.
 */
package com.ralrofen.contact.ui.like

import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.contact.common.MultiTemplateAdapter
import com.ralrofen.libs.extend.Otherwise
import com.ralrofen.libs.extend.WithData
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.string

class GoldAction(
    private val item: ListUserEntity,
    private val fragment: ContactLikeMeFragment,
    private val adapter: MultiTemplateAdapter,
    private val position: Int
) : () -> Any? {

    override fun invoke(): Any? {
        return if (!item.isHideProfile && !item.isBlockedMe) {
            // The counter goes up before the checks, so the first view is compared as 1.
            fragment.viewProfileCount++
            if (fragment.boolean(com.ralrofen.common.R.bool.is_showing_rate_the_product) && fragment.openFrom == "OPEN_FROM_CONTACT") {
                fragment.showOptimizeProduct(adapter.data[position] as ListUserEntity)
            } else {
                // showRateUs is true only on the view whose count equals rateCount; with the flag
                // off, the second view (count 2) asks for a rating.
                val rateCount =
                    if (fragment.boolean(com.ralrofen.common.R.bool.new_append_rate_rule)) 1 else 2
                goProfile(
                    adapter.data[position] as ListUserEntity,
                    pageFrom = "Likes_Me",
                    showRateUs = fragment.viewProfileCount == rateCount
                )
            }
            Unit
        } else {
            ToastUtils.textToast(com.ralrofen.common.R.string.this_user_is_hidden.string())
            if (item.isNew) {
                fragment.deleteNewBadges(item.userId)
                WithData(Unit)
            } else {
                Otherwise
            }
        }

    }
}
