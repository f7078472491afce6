/*
 * Fills a router postcard with the extras a photo preview screen reads: the photos and user as
 * JSON, the starting index, three boolean flags and a content id.
 */
package com.ralrofen.module_center.morestory

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.libs.utils.json.JsonUtil

internal class PreviewRouteInit(
    private val photos: ArrayList<PhotoEntity>,
    private val position: Int,
    private val user: UserEntity,
    private val activity: DetailMoreInfoActivity
) : (Postcard) -> Unit {

    override fun invoke(postcard: Postcard) {
        // Lists and entities travel as JSON strings, so the receiving screen must parse them back
        // into matching types.
        postcard.withString("photos", JsonUtil.toJson(photos))
        postcard.withInt("index", position)
        postcard.withString("user_entity", JsonUtil.toJson(user))
        postcard.withBoolean("is_preview", false)
        postcard.withBoolean("IS_BLOCK_FINISH_PAGE", true)
        postcard.withBoolean("IS_SHOW_REPORT", true)
        // The content id comes from the story's categoryId when the route is built and is passed
        // as a string.
        postcard.withString("content_id", activity.moreInfoStoryEntity.categoryId.toString())
    }
}
