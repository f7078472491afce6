package com.ralrofen.module_center.joke

import android.view.View
import android.widget.ImageView

import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.router.goProfile

class CommentAvatarClickListener(private val item: TimeLineCommentEntity, private val view: ImageView) :
        Function1<View, Unit> {

    /**
     * Opens the commenter's profile, passing needHidden() as isBlocked and always an empty source.
     */
    override fun invoke(it: View) {
        goProfile(userId = item.userId, pageFrom = "", isHidden = item.needHidden(), context = view.context)
    }
}
