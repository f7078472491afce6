/*
 * Click handler that opens the upgrade page with the admirers banner, with Likes Me card as the
 * source.
 */
package com.ralrofen.contact.ui.like

import android.view.View
import com.ralrofen.common.router.goUpgrade

object EmptyViewUpgradeClick : Function1<View,Unit> {

    override fun invoke(it: View) {
        goUpgrade(bannerType = "PAYMENT_BANNER_INDEX_ADMIRERS", openFrom = "Likes_Me_Card")
    }
}
