package com.ralrofen.module_center.joke

import android.view.View
import android.widget.TextView

import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.router.goProfile

class CommentNameClickListener(private val item: TimeLineCommentEntity, private val view: TextView) :
        Function1<View, Unit> {

    /**
     * Same profile jump as the avatar listener, so a tap on the name or the avatar behaves
     * identically.
     */
    override fun invoke(it: View) {
        goProfile(userId = item.userId, pageFrom = "", isHidden = item.needHidden(), context = view.context)
    }
}
