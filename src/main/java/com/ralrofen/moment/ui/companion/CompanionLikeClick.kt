/*
 * Toggles a companion like: flips the button, updates the entity's liked flag and count in place,
 * refreshes the label, then asks the adapter to send the request.
 */
package com.ralrofen.moment.ui.companion

import android.widget.TextView
import com.ralrofen.common.data.entity.CompanionEntity
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible

internal class CompanionLikeClick(
    private val likeBtn: LikeAnimView,
    private val item: CompanionEntity,
    private val likeNum: TextView,
    private val adapter: CompanionAdapter
) : () -> Unit {
    override fun invoke() {
        likeBtn.isSelected = !likeBtn.isSelected
        val type: Int
        // The state after the flip decides the direction: selected gives type 1 and +1, otherwise
        // type 0 and -1.
        if (likeBtn.isSelected) {
            type = 1
            item.liked = type
            item.likedCnt += 1
        } else {
            type = 0
            item.liked = type
            item.likedCnt -= 1
        }
        // A count of zero or less hides the label instead of showing zero.
        if (item.likedCnt > 0) {
            likeNum.text = item.likedCnt.toString()
            likeNum.visible()
        } else {
            likeNum.invisible()
        }
        adapter.likeAction(type, item)
    }
}
