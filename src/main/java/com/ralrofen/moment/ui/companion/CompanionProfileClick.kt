/*
 * Click handler that opens the companion author's profile through goProfile. The context comes
 * from the adapter, not the clicked view, which is ignored.
 */
package com.ralrofen.moment.ui.companion

import android.view.View
import com.ralrofen.common.data.entity.CompanionEntity
import com.ralrofen.common.router.goProfile

internal class CompanionProfileClick(
    private val item: CompanionEntity,
    private val adapter: CompanionAdapter
) : (View) -> Unit {
    override fun invoke(it: View) {
        // Opens the item's user profile from "Moments", passing item.needHidden() as isHidden.
        goProfile(
            userId = item.userId,
            pageFrom = "Moments",
            isHidden = item.needHidden(),
            context = adapter.context
        )
    }
}
