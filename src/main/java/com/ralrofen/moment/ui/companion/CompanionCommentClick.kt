/*
 * Click handler that routes to the companion comment list, with CompanionCommentParam attaching a
 * copy of this entity.
 */
package com.ralrofen.moment.ui.companion

import android.view.View
import com.ralrofen.common.data.entity.CompanionEntity
import com.ralrofen.common.router.go

internal class CompanionCommentClick(
    private val item: CompanionEntity
) : (View) -> Unit {
    override fun invoke(it: View) {
        go(
            "/moment/companionCommentList",
            param = CompanionCommentParam(item)
        )
    }
}
