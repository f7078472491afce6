/*
 * Fills a Postcard with extras for a media picker. It caps selection at maxPhoto items, allows
 * select types 1 and 2, and sets a duration range of 11 to 60 with trimming enabled. It hides the
 * text and bottom tip.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.Postcard


class EditMyFirstDateIdeaActivityJumpAddPhotoConfig(
    private val maxPhoto: Int,
) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withBoolean("text_show", false)
        postcard.withBoolean("show_bottom_tip", false)
        postcard.withInt("max_selected_size", maxPhoto.toInt())
        postcard.withIntegerArrayList("select_type",
            arrayListOf(1, 2))
        postcard.withInt("min_duration",
            11)
        postcard.withInt("max_duration",
            60)
        postcard.withBoolean("trimmable", true)
    }
}
