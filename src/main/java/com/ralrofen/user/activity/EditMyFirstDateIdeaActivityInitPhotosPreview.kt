/*
 * Fills an ARouter Postcard with extras for a photo preview screen. The photo list and the current
 * user are serialized to JSON. A start index is clamped to be non-negative. A preview flag and a
 * fixed origin marker are added.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.json.JsonUtil

import java.util.ArrayList


class EditMyFirstDateIdeaActivityInitPhotosPreview(
    private val preList: ArrayList<PhotoEntity>,
    private val position: Int,
) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withString(
            "photos",
            JsonUtil.toJson(preList)
        )
        // Any negative position is sent as 0, so -1 opens at the first photo. Other positions pass
        // through unchanged, even past the list's end.
        postcard.withInt(
            "index",
            if (position < 0) 0 else position
        )
        // The user is read when invoke runs, not when this object is built.
        postcard.withString(
            "user_entity",
            JsonUtil.toJson(UserManager.instance.getUser())
        )
        postcard.withBoolean(
            "is_preview",
            true
        )
        postcard.withString(
            "OPEN_FROM",
            "open_from_more_info_edit"
        )
    }
}
