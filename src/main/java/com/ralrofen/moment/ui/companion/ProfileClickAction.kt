/*
 * Opens the profile of a comment's author when the author's view is clicked.
 */
package com.ralrofen.moment.ui.companion

import android.view.View
import com.ralrofen.common.data.entity.CompanionCommentEntity
import com.ralrofen.common.router.goProfile
import com.ralrofen.moment.ui.companion.CompanionCommentActivity.CompanionCommentAdapter

internal class ProfileClickAction(
    private val item: CompanionCommentEntity,
    private val adapter: CompanionCommentAdapter,
) : (View) -> Unit {
    override fun invoke(v: View) {
        // needShowPrivate comes from item.needHidden(), and the from tag marks the companion
        // comment screen as the origin of the navigation.
        goProfile(
            uid = item.userId,
            needShowPrivate = item.needHidden(),
            from = "companion_comment",
            context = adapter.context,
        )
    }
}
