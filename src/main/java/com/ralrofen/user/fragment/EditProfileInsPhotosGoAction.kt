/*
 * Fills an ARouter Postcard with three extras: the photo list and the fragment's user info, both
 * serialized to JSON, and the tapped photo's overall index.
 */
package com.ralrofen.user.fragment

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.libs.utils.json.JsonUtil

/**
 * The index is pageCount * 6 + position, so pageCount 2 and position 3 give 15.
 */
internal fun editProfileInsPhotosGoAction(
    list: ArrayList<PhotoEntity>,
    pageCount: Int,
    position: Int,
    fragment: EditProfileFragment
): (Postcard) -> Unit = {
    it.withString("photos", JsonUtil.toJson(list))
    it.withInt("index", pageCount * 6 + position)
    it.withString(
        "user_entity",
        JsonUtil.toJson(fragment.userInfo)
    )
}
