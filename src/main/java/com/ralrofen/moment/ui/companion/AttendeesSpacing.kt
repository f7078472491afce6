package com.ralrofen.moment.ui.companion

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.CompanionAttendEntity
import com.ralrofen.libs.extend.dp2Px

/**
 * Lays the attendee covers of a fun event card over each other: every cover after the first one
 * of [attendees] slides 8dp under its left neighbour.
 */
internal class AttendeesSpacing(private val attendees: List<CompanionAttendEntity>) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.left = if (position in 1 until attendees.size) -(8.dp2Px()) else 0
    }
}
