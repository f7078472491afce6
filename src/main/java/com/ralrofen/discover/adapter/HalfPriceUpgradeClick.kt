/*
 * Stateless click handler that ignores the view and calls goUpgrade, like BigSaveUpgradeClick.
 */
package com.ralrofen.discover.adapter

import android.view.View
import com.ralrofen.common.router.goUpgrade

internal object HalfPriceUpgradeClick : (View) -> Unit {
    override fun invoke(it: View) {
        goUpgrade()
    }
}
