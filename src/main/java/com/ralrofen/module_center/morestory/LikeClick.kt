/*
 * Click handler that sends the like toggle through the context's needVerify check, handing it a
 * LikeVoteAction built from the same views, story and adapter.
 */
package com.ralrofen.module_center.morestory

import android.view.View
import android.widget.TextView

import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.view.LikeAnimView

class LikeClick(
    private val likeAnim: LikeAnimView,
    private val item: MoreInfoStoryEntity,
    private val tvLikeCnt: TextView,
    private val adapter: MoreInfoListAdapter,
) : (View) -> Unit {

    override fun invoke(it: View) {
        likeAnim.context.needVerify(LikeVoteAction(likeAnim, item, tvLikeCnt, adapter))
    }
}
