package com.ralrofen.module_center.help

import android.view.View
import android.widget.ImageView
import com.ralrofen.common.data.entity.HelpCenterCommentsEntity
import com.ralrofen.common.router.goProfile

/**
 * Opens the comment author's profile; the image view is used only to supply a Context.
 */
class CommentProfileClick(
    private val item: HelpCenterCommentsEntity,
    private val isHidden: Boolean,
    private val imageView: ImageView
) : (View) -> Unit {
    override fun invoke(view: View) {
        goProfile(
            userId = item.userId,
            pageFrom = "",
            isHidden = isHidden,
            context = imageView.context
        )
    }
}
