/*
 * Fills a navigation Postcard for a photo viewer with the photo list and user as JSON, the
 * starting index, and fixed values for the preview, page-finish blocking and report flags.
 */
package com.ralrofen.module_center.morestory

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.libs.utils.json.JsonUtil

import java.util.ArrayList

class PhotoPostcardConfig(
    private val photos: ArrayList<PhotoEntity>,
    private val position: Int,
    private val user: UserEntity,
    private val item: MoreInfoStoryEntity
) : (Postcard) -> Unit {

    override fun invoke(postcard: Postcard) {
        postcard.withString(
            "photos", JsonUtil.toJson(photos)
        )

        postcard.withInt(
            "index", position
        )

        postcard.withString(
            "user_entity", JsonUtil.toJson(user)
        )

        // is_preview is false while the block-finish and report flags are true, and none of the
        // three depend on constructor arguments.
        postcard.withBoolean(
            "is_preview", false
        )

        postcard.withBoolean(
            "IS_BLOCK_FINISH_PAGE", true
        )

        postcard.withBoolean(
            "IS_SHOW_REPORT", true
        )
        // The story is used only for its categoryId, which is sent as a string.
        postcard.withString(
            "content_id", item.categoryId.toString()
        )
    }
}
