/*
 * Runs after a comment deletion succeeds: it removes the row and updates the activity's comment
 * counter.
 */
package com.ralrofen.module_center.morestory

import com.ralrofen.common.data.entity.BooleanEntity

internal class DeleteCommentSuccess(
    private val activity: DetailMoreInfoActivity,
    private val position: Int
) : (BooleanEntity) -> Unit {

    override fun invoke(result: BooleanEntity) {
        // The BooleanEntity is never checked, so the row at the captured position goes even if
        // result is false.
        activity.adapter.removeAt(position)
        activity.updateCommentCounter(false)
    }
}
