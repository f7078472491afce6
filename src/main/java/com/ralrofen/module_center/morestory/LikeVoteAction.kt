/*
 * Toggles the like animation view, then updates the story's voted flag and count before any
 * response arrives, refreshes the count label, and asks the adapter to send the vote.
 */
package com.ralrofen.module_center.morestory

import android.widget.TextView

import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible

class LikeVoteAction(
    private val likeAnim: LikeAnimView,
    private val item: MoreInfoStoryEntity,
    private val tvLikeCnt: TextView,
    private val adapter: MoreInfoListAdapter
) : () -> Unit {
    override fun invoke() {

        likeAnim.isSelected = !likeAnim.isSelected

        // type matches the new state: 1 for a like, 0 for an unlike.
        val type: Int
        if (likeAnim.isSelected) {
            item.voted = 1
            item.voteCnt += 1
            type = 1
        } else {
            item.voted = 0
            item.voteCnt -= 1
            type = 0
        }
        // Unliking at a count of 1 gives 0, which hides the label instead of showing zero.
        if (item.voteCnt > 0) {
            tvLikeCnt.text = "${item.voteCnt}"
            tvLikeCnt.visible()
        } else {
            tvLikeCnt.invisible()
        }
        adapter.voteRequest(type, item)

    }
}
