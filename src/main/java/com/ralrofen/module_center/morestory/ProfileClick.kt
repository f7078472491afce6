/*
 * Click handler that opens the poster's profile by user id, with an empty pageFrom, the story's
 * needHidden result as the hidden flag, and the image view's context.
 */
package com.ralrofen.module_center.morestory

import android.view.View
import android.widget.ImageView

import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.router.goProfile

class ProfileClick(
    private val item: MoreInfoStoryEntity,
    private val imageView: ImageView,
) : (View) -> Unit {
    override fun invoke(it: View) {
        goProfile(
            userId = item.userId,
            pageFrom = "",
            isHidden = item.needHidden(),
            context = imageView.context
        )
    }
}
