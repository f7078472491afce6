/*
 * Fills a postcard for a companion photo viewer with the photo list and the user as JSON, a start
 * index, the current user's id and the companion id.
 */
package com.ralrofen.moment.ui.companion

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.CompanionEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.json.JsonUtil

internal class CompanionPhotosParam(
    private val preList: ArrayList<PhotoEntity>,
    private val position: Int,
    private val user: UserEntity,
    private val item: CompanionEntity
) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withString("photos", JsonUtil.toJson(preList))
        // A negative position is clamped to 0, so -1 opens the first photo. Positions past the end
        // of the list pass through unchanged.
        postcard.withInt("index", if (position < 0) 0 else position)
        // With no signed-in user, this extra is stored as null.
        postcard.withString("PARAM_USER_ID", UserManager.getInstance().user?.userId)
        postcard.withString("user_entity", JsonUtil.toJson(user))
        postcard.withString("companionId", item.companionId)
    }
}
